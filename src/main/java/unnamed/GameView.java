package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
{
    public int pressedKeys;
    public int releasedKeys;
    public static String lastMessage;
    public static String lastTitle;
    
    /**
     * Painting goes background color, then background, then screen, then overlay, in that order.
     * Any exception drops the rest of the frame instead of reaching the platform.
     */
    public void paint(final Graphics graphics) {
        try {
            if (BaseCanvas.currentScreen.backgroundColor != -1) {
                // The clip and fill extend 2 pixels past every edge, so no border strip is left
                // unpainted.
                graphics.setClip(-2, -2, ((Displayable)BaseCanvas.canvas).getWidth() + 4, ((Displayable)BaseCanvas.canvas).getHeight() + 4);
                graphics.setColor(BaseCanvas.currentScreen.backgroundColor);
                graphics.fillRect(-2, -2, ((Displayable)BaseCanvas.canvas).getWidth() + 4, ((Displayable)BaseCanvas.canvas).getHeight() + 4);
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
    
    /**
     * Each press is recorded as a bit at the game action index. Keys without a game action fall
     * back to bit 0.
     */
    public void keyPressed(final int n) {
        int gameAction;
        try {
            gameAction = ((Canvas)this).getGameAction(n);
        }
        catch (Exception ex) {
            gameAction = 0;
        }
        this.pressedKeys |= 1 << gameAction;
        BaseCanvas.currentScreen.keyPressed(n, gameAction);
    }
    
    public void keyReleased(final int n) {
        int gameAction;
        try {
            gameAction = ((Canvas)this).getGameAction(n);
        }
        catch (Exception ex) {
            gameAction = 0;
        }
        this.releasedKeys |= 1 << gameAction;
        BaseCanvas.currentScreen.keyReleased(n, gameAction);
    }
    
    public void pointerDragged(final int n, final int n2) {
        BaseCanvas.currentScreen.pointerDragged(n, n2);
    }
    
    public void pointerPressed(final int n, final int n2) {
        BaseCanvas.currentScreen.pointerPressed(n, n2);
    }
    
    public void pointerReleased(final int n, final int n2) {
        BaseCanvas.currentScreen.pointerReleased(n, n2);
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
    
    public void sizeChanged(final int n, final int n2) {
        BaseCanvas.currentScreen.sizeChanged(n, n2);
    }
    
    public GameView() {
        // Passing false keeps normal key events delivered to keyPressed and keyReleased.
        super(false);
        ((Canvas)this).setFullScreenMode(true);
    }
    
    static {
        GameView.lastMessage = "";
        GameView.lastTitle = "";
    }
}
