/*
 * Runs the game loop: a host canvas drives update() and paint(), and the loop swaps between scene
 * objects chosen by a numeric id. show() runs init() once, which loads save data, builds the key
 * repeater and opens scene 0. After that, each update() turns the next queued key into a game key
 * through the profile's key map and passes it to the current scene. The scene's reply is kept as
 * the pending id, and the next update builds that scene. paint() draws the scene centred inside
 * the device screen, then the soft-key overlay, and, when device info is loaded, a column of
 * memory and timing figures.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas2：游戏主控类，实现 ScreenMetrics/Updatable/MenuLabels 接口。
// 职责：持有宿主/绘制句柄、管理场景切换、键映射表维护、帧率监控（调试用）。
// update() 处理按键并推进当前场景，paint(Graphics) 绘制当前场景与调试信息。
public class GameCanvas2 implements ScreenMetrics, Updatable, MenuLabels {
    /**
     * One row per key profile, indexed by raw key number; mapKey reads a row as the key map and
     * keyMask reads it in reverse. Row 0 has 13 entries and rows 1 and 2 have 12.
     */
    private int[][] keyMaps = new int[][] {
        new int[] { 0, 17, 12, 18, 13, 16, 14, 7, 15, 9, 9, -1, -1 },
        new int[] { 0, 17, 12, 18, 13, 16, 14, 7, 15, 9, -1, 11 },
        new int[] { 0, 17, 12, 18, 13, 16, 14, 7, 15, 9, 11, -1 }
    };
    /**
     * Bit for each key-map column, so keyMask can OR a bit for every column that maps to a given
     * game key.
     */
    private int[] keyBits = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 0, 0 };
    private boolean initialized;
    private ValueTable currentScreen;
    public static GraphicsHelper drawer = null;
    public boolean needsRedraw;
    public int centerX;
    public int centerY;
    /**
     * Next scene id returned by the current scene; any negative value means stay on the same
     * scene.
     */
    private int pendingIndex;
    public static KeyRepeater keyRepeater = null;
    private int profile;
    private int keyCode;
    private Runtime runtime;
    private long baseMemory;
    private long memoryPeak;
    private long memorySample;
    public static Image buffer = null;
    public static Graphics bufferGraphics = null;
    public final GameCanvas3 host;
    private KeyHandler listener;
    public Image softkeyImage;
    
    // ====== DEBUG：帧率/调用率监控 ======
    public static int fps;
    public static int frameCount;
    public static long fpsWindowStart;
    public static long frameTime;
    public static int cps;
    public static int callCount;
    public static long cpsWindowStart;
    public static long callTime;
    public static long calcTotal;
    public static long calcBase;
    public static boolean debugFlag = false;
    public static long lastTime = 0L;
    public static long timeNow = 0L;
    public static long timerElapsed = 0L;
    public static long checkTime = 0L;
    public static long limitTime = 0L;
    public static long clampTime = 0L;
    public static long alignXTime = 0L;
    public static long alignYTime = 0L;
    public static long drawTime = 0L;

    public GameCanvas2(GameCanvas3 host) {
        initialized = false;
        currentScreen = null;
        needsRedraw = true;
        pendingIndex = -1;
        runtime = null;
        baseMemory = 0L;
        memoryPeak = 0L;
        memorySample = 0L;
        listener = new DefaultListener();
        this.host = host;
        // Letterbox offset: if the device is 240 wide and ScreenMetrics.width is 176, the scene is
        // drawn from x = 32.
        centerX = (getWidth() - ScreenMetrics.width) / 2;
        try {
            softkeyImage = Image.createImage("/stringsoftkey.png");
        } catch (IOException e) {
            // On failure softkeyImage stays null and construction carries on.
            e.printStackTrace();
        }
        // Same centring as centerX, but the fourth element of softKeyBarRect is taken off first so
        // the scene is centred in the space above that bar.
        centerY = (getHeight() - ScreenMetrics.height - Updatable.softKeyBarRect[3]) / 2;
        pendingIndex = -1;
        // Shared off-screen image the size of the logical screen, with its font set once here.
        buffer = Image.createImage(ScreenMetrics.width, ScreenMetrics.height);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(GraphicsHelper.createFont(1));
    }

    public void show() {
        // The host switches screens on every call, but the initialized flag makes init() run only
        // on the first call.
        host.switchScreen(this);
        if (!initialized) {
            initialized = true;
            init();
        }
    }

    public void update() {
        // currentScreen is first set at the end of init(), after keyRepeater exists, so this block
        // never runs before the repeater is built.
        if (currentScreen != null) {
            if (pendingIndex >= 0) {
                currentScreen = null;
                // The id came from the previous update, so a scene change shows up one update
                // after the scene asks for it.
                currentScreen = createScreen(pendingIndex);
            }
            keyRepeater.update();
            keyCode = mapKey(keyRepeater.dequeue());
            keyRepeater.unlock();
            // The mapped key goes to the scene, and its answer becomes pendingIndex for the next
            // call.
            pendingIndex = currentScreen.getValue(keyCode);
            updatePause();
            System.gc();
        }
        // Runs even when no scene exists yet, so the host keeps scheduling updates.
        requestUpdate();
    }

    // ======== updatePause：暂停期间计数，满 10 次且状态不为 2 时恢复音乐并解除暂停 ========
    public void updatePause() {
        if (GameCanvas3.paused) {
            GameData.startCount++;
            // While state is 2, the pause holds indefinitely and startCount keeps climbing.
            // Otherwise the pause lifts on the 10th call.
            if (BaseCanvas.getState() != 2) {
                if (GameData.startCount < 10) {
                    return;
                }
                // Cleared so the next pause counts from zero again.
                GameData.startCount = 0;
                GameData.resumeMusic();
                GameCanvas3.paused = false;
            }
        }
    }

    public void paint(Graphics gc) {
        if (drawer != null) {
            // needsRedraw starts true, so the first paint fills the whole device with colour 0
            // before any scene is drawn.
            if (needsRedraw) {
                needsRedraw = false;
                drawer.setOffset(0, 0);
                drawer.setClip(gc, 0, 0, getWidth(), getHeight());
                GraphicsHelper.setColor(gc, 0);
                drawer.fillRect(gc, 0, 0, getWidth(), getHeight());
            }
            if (currentScreen != null) {
                // The scene draws in logical coordinates; the offset shifts it to the centred
                // area, and the clip stops it at the logical size.
                drawer.setOffset(centerX, centerY);
                drawer.setClip(gc, 0, 0, ScreenMetrics.width, ScreenMetrics.height);
                drawer.setFont(gc, GraphicsHelper.createFont(1));
                currentScreen.draw(gc);
                drawer.setOffset(0, 0);
                // The offset is restored and the clip widened to the full screen size so the soft
                // keys can draw outside the scene area.
                drawer.setClip(gc, 0, 0, Updatable.screenWidth, Updatable.screenHeight);
                paintOverlay(gc);
            }
        }
        // Runs whether or not drawer exists. Both rate counters are fed from here, so fps and cps
        // both count paints.
        if (DeviceInfo.isLoaded) {
            gc.setColor(16711680);
            gc.drawString("" + DeviceInfo.freeMemory, 20, 50, 0);
            gc.drawString("" + DeviceInfo.totalMemory, 20, 90, 0);
            gc.drawString("" + DeviceInfo.maxMemory, 20, 130, 0);
            gc.drawString("" + DeviceInfo.runtime.freeMemory(), 20, 170, 0);
            gc.drawString(DeviceInfo.locale, 20, 210, 0);
            updateFps();
            gc.drawString("fps:" + fps, 150, 50, 0);
            updateCps();
            gc.drawString("cps:" + cps, 150, 70, 0);
            gc.drawString("calc:" + timerElapsed, 150, 90, 0);
            gc.drawString("calc2:" + checkTime, 150, 110, 0);
            gc.drawString("calc3:" + limitTime, 150, 130, 0);
            gc.drawString("calc4:" + clampTime, 150, 150, 0);
            gc.drawString("calc5:" + alignXTime, 150, 170, 0);
            gc.drawString("calc6:" + alignYTime, 150, 190, 0);
            gc.drawString("calc7:" + drawTime, 150, 210, 0);
        }
    }

    public void updateFps() {
        frameTime = System.currentTimeMillis();
        // The first call opens the window with a count of 1. After that, each call adds one until
        // more than 1000 ms have passed; then the count becomes fps and a new window starts at
        // zero.
        if (fpsWindowStart == 0L) {
            fpsWindowStart = frameTime;
            frameCount = 1;
        } else {
            frameCount++;
            if (frameTime - fpsWindowStart > 1000L) {
                fpsWindowStart = frameTime;
                fps = frameCount;
                frameCount = 0;
            }
        }
    }

    public void updateCps() {
        callTime = System.currentTimeMillis();
        // Same windowed count as updateFps, kept in separate fields.
        if (cpsWindowStart == 0L) {
            cpsWindowStart = callTime;
            callCount = 1;
        } else {
            callCount++;
            if (callTime - cpsWindowStart > 1000L) {
                cpsWindowStart = callTime;
                cps = callCount;
                callCount = 0;
            }
        }
    }

    /**
     * Lap timer: startStep marks the time and always returns 0. Each stepElapsed returns the
     * milliseconds since the previous mark and moves the mark forward.
     */
    public static long startStep() {
        timeNow = System.currentTimeMillis();
        lastTime = timeNow;
        return 0L;
    }

    public static long stepElapsed() {
        timeNow = System.currentTimeMillis();
        long elapsed = timeNow - lastTime;
        lastTime = timeNow;
        return elapsed;
    }

    /**
     * startTimer and stopTimer must be called as a pair; stopTimer stores the gap in timerElapsed,
     * which the debug overlay shows as "calc:". Both return 0.
     */
    public static long startTimer() {
        calcBase = System.currentTimeMillis();
        return 0L;
    }

    public static long stopTimer() {
        timerElapsed = System.currentTimeMillis() - calcBase;
        return 0L;
    }

    public void init() {
        drawer = new GraphicsHelper();
        // GameData is set up and ticked four times before the archive and save data are read.
        GameData.onInit();
        for(int i=0;i<4;i++)
        GameData.onTick(i);
        Messenger.loadArchive();
        SaveData.setScreen(this);
        // The save is read and its streams closed before resetDefaults opens the output stream and
        // saves.
        SaveData.load(Messenger.openStream(0, 0));
        Messenger.closeStreams();
        
        SaveData.resetDefaults(Messenger.openOutputStream(0, 0));
        Messenger.flushAndSave();
        // The key profile read from the save data selects the key-map row. It must be 0, 1 or 2.
        setProfile(SaveData.getKeyLayout());
        keyRepeater = new KeyRepeater();
        setKeyFlags();
        keyRepeater.setHoldEnabled(true);
        setRepeatDelays(0, 0);
        // From here on, key events from onCommand go to the repeater instead of the default
        // listener.
        setListener(keyRepeater);
        runtime = Runtime.getRuntime();
        baseMemory = runtime.totalMemory();
        // Id 0 picks the LoadingScene branch of createScreen.
        currentScreen = createScreen(0);
    }

    public ValueTable createScreen(int id) {
        ValueTable screen;
        // Only bits 8 to 15 of the id pick the scene class; the full id goes to the scene's
        // constructor. For example, 261 masks to 256 and builds a MainMenuScreen. Ids that mask to
        // anything other than 0, 256 or 768 give null.
        switch (id & 65280) {
            case 0:
                screen = new LoadingScene(id, this);
                break;
	    case 256:
                screen = new MainMenuScreen(id, this);
                break;
	    case 768:
                screen = new GameScreen(id, this);
                 break;
	    default:
                 screen = null;
		 break;
	}
        // The repeater is reset on every scene switch, including when the result is null.
        keyRepeater.reset();
        System.gc();
        return screen;
    }

    public void refresh() {
        System.gc();
        requestUpdate();
    }

    public void tickFrame() {
        System.gc();
        host.tickFrame();
    }

    public void setSoftKeys(int leftId, int rightId) {
        if (1 != 0) {
            // Right id 249 gets a literal label instead of a GameData string.
            if (rightId == 249) {
                setSoftKeyLabels(GameData.getString(leftId), "秘笈");
            } else {
                setSoftKeyLabels(GameData.getString(leftId), GameData.getString(rightId));
            }
        } else if (rightId == 249) {
            setSoftKeyLabels(GameData.getString(leftId), "秘笈");
        } else {
            setSoftKeyLabels(GameData.getString(leftId), GameData.getString(rightId));
        }
        System.out.println(leftId + "|||" + rightId);
        System.out.println(GameData.getString(leftId) + ";;;;" + GameData.getString(rightId));
    }

    public void exit() {
        BaseCanvas.exit();
    }

    public void setRepeatDelays(int delay, int repeat) {
        keyRepeater.setHoldDelay(delay);
        keyRepeater.setRepeatDelay(repeat);
    }

    public void setKeyFlags() {
        // For profile 0, game keys 14, 13, 12 and 15 sit in columns 6, 4, 2 and 8. The mask is
        // therefore 64|16384, 16|8192, 4|4096 and 256|32768 all ORed together, and it is passed to
        // the repeater as its hold mask.
        int mask = keyMask(14) | 16384 | (keyMask(13) | 8192) | (keyMask(12) | 4096) | (keyMask(15) | 32768);
        keyRepeater.setHoldMask(mask);
    }

    public static void resetKeyRepeater() {
        keyRepeater.reset();
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int mapKey(int key) {
        int mapped = key;
        // Only raw keys 0 to 11 are translated; every other code, including negatives, passes
        // through unchanged. For example, under profile 0, key 1 becomes 17.
        if (key >= 0 && key <= 11) {
            mapped = keyMaps[profile][key];
        }
        return mapped;
    }

    public int keyMask(int key) {
        int mask = 0;
        // Scans the whole row, so a game key that appears in several columns collects several
        // bits; a key found in no column gives 0.
        for (int n = 0; n < keyMaps[profile].length; ++n) {
            if (keyMaps[profile][n] == key) {
                mask |= keyBits[n];
            }
        }
        return mask;
    }

    public final JoyMaster getJoyMaster() {
        return host.joyMaster;
    }

    public void setListener(KeyHandler handler) {
        // Null is ignored, so listener is never null and the synchronized blocks in onCommand
        // always have a monitor.
        if (handler != null) {
            listener = handler;
        }
    }

    public final int getWidth() {
        return BaseCanvas.getScreenWidth();
    }

    public final int getHeight() {
        return BaseCanvas.getScreenHeight();
    }

    public final void notifyVisibility(boolean visible) {
        // The flag is not read; hiding (513) and showing (512) both reset the listener.
        listener.reset();
    }

    public void setSoftKeyLabels(String left, String right) {
        host.setSoftKeyLabels(left, right);
    }

    public void render(Graphics gc) {
        paint(gc);
    }

    public void requestUpdate() {
        host.requestUpdate();
    }

    public void onCommand(int cmd, int param, String target) {
        // 1 is a key press and 2 a key release; param is the raw key code. Other command codes are
        // ignored.
        switch (cmd) {
            case 1:
                // Key delivery holds the listener's monitor, so presses and releases are handed
                // over one at a time.
                synchronized (listener) {
                    listener.keyPressed(param);
                }
                break;
            case 2:
                synchronized (listener) {
                    listener.keyReleased(param);
                }
                break;
            case 512:
                notifyVisibility(true);
                break;
            case 513:
                notifyVisibility(false);
                break;
        }
    }

    public void paintOverlay(Graphics g) {
        // Draws through the static GameCanvas3 instance, not through host.
        GameCanvas3.instance.paintSoftKeys(g);
    }
}
