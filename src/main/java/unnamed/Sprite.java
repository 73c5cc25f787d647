package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable items. The constructor binds each instance to the current GameCanvas2.drawer
 * and the shared GameData instance, so create sprites only after those exist.
 */
public abstract class Sprite implements ScreenMetrics {
   public int posX;
   public int posY;
   public int boundsWidth;
   public int boundsHeight;
   /**
    * Sixteen-step offset cycle swinging between -2 and 2, usable as a small bobbing displacement.
    */
   public int[] waveTable = new int[]{0, -1, -2, -1, 0, 1, 2, 1, 0, -1, -2, -1, 0, 1, 2, 1};
   public GameData resources = null;
   public GraphicsHelper owner = null;

   public Sprite() {
      this.owner = GameCanvas2.drawer;
      this.resources = GameData.getInstance();
   }

   public abstract void paint(Graphics g);

   public abstract int getFrame(int index);

   /**
    * Drops both references. The sprite must not be painted after this call.
    */
   public void release() {
      this.owner = null;
      this.resources = null;
   }

   public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public void setSize(int w, int h) {
      this.boundsWidth = w;
      this.boundsHeight = h;
   }

   public void setBounds(int x, int y, int w, int h) {
      this.setPosition(x, y);
      this.setSize(w, h);
   }
}
