/*
 * Callback interface for key press and release events, plus a reset.
 */
package unnamed;

public interface KeyHandler {
   void keyPressed(int keyCode);

   void keyReleased(int keyCode);

   void reset();
}
