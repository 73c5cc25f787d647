/*
 * Wraps the game MIDlet so an advertising screen, advSlip, can be shown before the game starts.
 * startApp shows that screen on first start when it reports being a start screen, and otherwise
 * starts the game. startOriginApp is the way back into the game: it starts the game if that hasn't
 * happened and restores the displayable remembered in originCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends JoyMaster {

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        // Before the game has started there is no loop to pause; state 2 would keep startApp
        // from building the game.
        if (BaseCanvas.currentScreen != BaseCanvas.mainScreen)
            super.pauseApp();
    }

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);   //广告类展示小蝌蚪
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public void startApp() {

        Displayable displayable = Display.getDisplay(this).getCurrent();
        // originCanvas equal to advSlip means the ad screen is already recorded as current, so
        // this start goes straight to the game.
        if (originCanvas == advSlip) {
            super.startApp();   //第二次为游戏启动
            return;
        } else if (displayable != null && originCanvas == null) {
            originCanvas = displayable;
        }
        if (advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(advSlip);   //第一次展示小蝌蚪
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() { //游戏的的应用开始
        if (this.originCanvas == null || this.originCanvas == advSlip) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // Spins until the display stops reporting the ad screen, so originCanvas ends up
            // holding the game's displayable.
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }

        }
        Display.getDisplay(this).setCurrent(originCanvas);
        // If the restored displayable is not actually on screen, the game start is run again.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {   //游戏的应用结束
        destroyApp(true);
    }
}
