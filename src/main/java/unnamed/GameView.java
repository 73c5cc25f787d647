/*
 * Forwards each canvas callback to BaseCanvas.currentScreen and paints every frame in layers: an
 * optional colour fill, the screen's background, the screen itself, then BaseCanvas.overlay on
 * top. Key presses and releases are also recorded in pressedKeys and releasedKeys as bits indexed
 * by game action. Show and hide notifications put BaseCanvas into state 1 or state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
{
    /**
     * Bit n is set when a key mapped to game action n is pressed; this class only ORs bits in.
     */
    public int pressedKeys;
    public int releasedKeys;
    public static String lastMessage;
    public static String lastTitle;
    
    public void paint(final Graphics graphics) {
        // Any exception while painting is swallowed, so a failing layer only skips the rest of
        // that frame.
        try {
            // A backgroundColor of -1 means no fill; otherwise the clip is reset and the fill
            // overhangs each edge by 2 pixels.
            if (BaseCanvas.currentScreen.backgroundColor != -1) {
                graphics.setClip(-2, -2, BaseCanvas.canvas.getWidth() + 4, BaseCanvas.canvas.getHeight() + 4);
                graphics.setColor(BaseCanvas.currentScreen.backgroundColor);
                graphics.fillRect(-2, -2, BaseCanvas.canvas.getWidth() + 4, BaseCanvas.canvas.getHeight() + 4);
            }
            graphics.setFont(BaseCanvas.defaultFont);
            if (BaseCanvas.currentScreen.background != null) {
                BaseCanvas.currentScreen.background.paint(graphics);
            }
            BaseCanvas.currentScreen.paint(graphics);
            if (BaseCanvas.overlay != null) {
                BaseCanvas.overlay.paint(graphics);
            }
        }
        catch (Exception ex) {}
    }
    
    public void keyPressed(final int keyCode) {
        int gameAction;
        try {
            // getGameAction may throw for codes that are not valid keys; such keys count as action
            // 0, so bit 0 records them.
            gameAction = getGameAction(keyCode);
        }
        catch (Exception ex) {
            gameAction = 0;
        }
        this.pressedKeys |= 1 << gameAction;
        BaseCanvas.currentScreen.keyPressed(keyCode, gameAction);
    }
    
    public void keyReleased(final int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        }
        catch (Exception ex) {
            gameAction = 0;
        }
        this.releasedKeys |= 1 << gameAction;
        BaseCanvas.currentScreen.keyReleased(keyCode, gameAction);
    }
    
    public void pointerDragged(final int x, final int y) {
        BaseCanvas.currentScreen.pointerDragged(x, y);
    }
    
    public void pointerPressed(final int x, final int y) {
        BaseCanvas.currentScreen.pointerPressed(x, y);
    }
    
    public void pointerReleased(final int x, final int y) {
        BaseCanvas.currentScreen.pointerReleased(x, y);
    }
    
    /**
     * Only reports hiding when this canvas is the one the active screen uses and is no longer
     * shown: the host may deliver a hide after this canvas was set current again.
     */
    public void hideNotify() {
        if (BaseCanvas.currentScreen.getCanvas() == this && !isShown()) {
            BaseCanvas.setState(2);
        }
    }
    
    public void showNotify() {
        BaseCanvas.setState(1);
    }
    
    public void sizeChanged(final int width, final int height) {
        BaseCanvas.currentScreen.sizeChanged(width, height);
    }
    
    public GameView() {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        setFullScreenMode(true);
    }
    
    static {
        GameView.lastMessage = "";
        GameView.lastTitle = "";
    }
}
