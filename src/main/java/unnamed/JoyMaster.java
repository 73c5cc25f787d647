/*
 * MIDlet entry point: it loads the resource store, initialises BaseCanvas, and drives BaseCanvas's
 * state. startApp builds the game screens only while the state is 0 and then sets it to 1.
 * pauseApp sets 2 and destroyApp sets 0.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * MIDlet接口实现类
 */

public class JoyMaster extends MIDlet {

    public JoyMaster() {
        try {
            ResourceStore.loadStore(200, "wonderFarm2", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BaseCanvas.init(this);
    }

    // 系统事件接口
    public void startApp() {
        // 首次运行
        if (BaseCanvas.getState() == 0) {
            // Only state 0 builds screens, so resuming from pause (state 2) just moves the state
            // back to 1.
            try {
                BaseCanvas.runScreens(new GameCanvas3(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BaseCanvas.setState(1);
    }

    public void pauseApp() {
        BaseCanvas.setState(2);
    }

    public void destroyApp(boolean unconditional) {
        BaseCanvas.setState(0);
    }

    public void handleError(Throwable t) {
        t.printStackTrace();
    }
}
