/*
 * Hosts the game's screens on one canvas and runs the main loop, and also keeps the few settings
 * that survive restarts. The constructor sets up sound and billing helpers, opens the record store
 * and loads settings. nextScreen then runs the splash and loading screens, shows the start screen
 * and loops forever. Key events are turned into internal key ids by mapKey and passed to the
 * current screen as onCommand calls. Drawing happens only when requestUpdate or tickFrame has set
 * a flag that paint later clears. switchScreen decides which GameCanvas2 receives both input and
 * paint calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The instance and most collaborators are static, so other classes reach them without holding a
 * reference; the constructor sets instance to the last one built.
 */
public final class GameCanvas3 extends BaseCanvas implements CommandListener, Updatable, MenuLabels {

    /**
     * The screen that paint and key events are routed to; switchScreen replaces it and clearScreen
     * sets it to null.
     */
    private GameCanvas2 screen;

    // repaint request flags
    private volatile boolean repaintRequested;
    /**
     * These flags are volatile because the game loop sets them while paint reads and clears them,
     * and each thread should see the other's writes.
     */
    private volatile boolean updateRequested;

    public JoyMaster joyMaster;
    public static GameCanvas3 instance = null;
    public static RecordStore recordStore;
    public static BillingCanvas audioPlayer;
    public static CommunityScreen activity;

    /**
     * Set in the constructor from BillingCanvas.getLimit(): 0 gives 0, 1 gives 1, any other value
     * gives 2.
     */
    public static int platformType;
    public static SoundEffects effects;
    /**
     * The bound passed to random.nextInt in tickFrame, so each call has a one in repaintOdds
     * chance (one in five by default) of forcing an immediate repaint.
     */
    public static int repaintOdds = 5;

    public static Random random = new Random();

    public static boolean paused;

    // icon codes of the left soft key label
    private byte leftSoftKeys[];
    // icon codes of the right soft key label
    private byte rightSoftKeys[];

    private Image softKeyImage = null;

    // marker used for the right soft key labelled "秘笈"
    public byte emptyKeys[] = {0, 0};

    /**
     * currentScreen is the screen the game loop updates, and screen is the one that receives paint
     * and keys; switchScreen keeps them equal, but setScreen and clearScreen change only screen.
     */
    private GameCanvas2 currentScreen;  // currently displayed screen
    private GameCanvas2 startScreen = null;

    public GameCanvas3(JoyMaster midletObj) {
        instance = this;
        joyMaster = midletObj;
        audioPlayer = new BillingCanvas(midletObj, 1000);
        effects = new SoundEffects(3, false);

        // getLimit is called up to twice, and the final else covers any other value, so
        // platformType always ends in the range 0..2.
        if (BillingCanvas.getLimit() == 0) {
            platformType = 0;
        } else if (BillingCanvas.getLimit() == 1) {
            platformType = 1;
        } else {
            platformType = 2;
        }

        try {
            // Opening with create set to true makes sure the store exists, so readRecord's
            // listRecordStores check finds at least one store; on a first run, getRecord(1) then
            // fails and loadSettings keeps its defaults.
            recordStore = RecordStore.openRecordStore("joymaster_record", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadSettings();
        ThreadUtil.setMode(0);
    }

    // set current processing screen
    public final void setScreen(GameCanvas2 target) {
        screen = target;
    }

    // clear current screen
    public final void clearScreen() {
        screen = null;
    }

    // pass graphics to the current screen
    public final void paint(Graphics g) {
        // A paint caused by anything other than requestUpdate or tickFrame draws nothing, because
        // it needs repaintRequested. The flag is cleared before render, so a request made during
        // rendering survives for the next paint.
        if (repaintRequested) {
            if (screen != null) {
                repaintRequested = false;
                try {
                    screen.render(g);
                } catch (Throwable t) {
                    // Any Throwable from render goes to the screen's JoyMaster instead of escaping
                    // the paint callback.
                    screen.getJoyMaster().handleError(t);
                }
                updateRequested = false;
            }
        }
    }

    // request a repaint if a screen is set
    public final void requestUpdate() {
        // With no screen set, nothing is requested, because paint could not draw anyway.
        if (screen == null)
            return;
        updateRequested = true;

        repaintRequested = true;
    }

    // request a repaint and sometimes flush it at once
    public final void tickFrame() {
        if (screen == null)
            return;
        updateRequested = true;

        repaintRequested = true;
        // Both branches flush with the same one in repaintOdds chance; any call that does not
        // flush leaves repaintRequested set for a later paint.
        if (LoadingScene.loadedCount < LoadingScene.totalCount - 30) {
            if (random.nextInt(repaintOdds) == 0)
                flushRepaints();
        } else if (random.nextInt(repaintOdds) == 0)
            flushRepaints();
    }

    // flush pending repaints to screen
    public void flushRepaints() {
        repaint();
        // serviceRepaints blocks until pending paint requests are processed, so the frame is drawn
        // before tickFrame returns.
        canvas.serviceRepaints();
    }

    public void setSoftKeyLabels(String leftKey, String rightKey) {
        if (leftKey == null)
            leftKey = "";
        if (rightKey == null)
            rightKey = "";
        // Null labels become empty strings first, so resolveSoftKeys never takes its null branches
        // when called from here.
        super.setLabels(leftKey, rightKey);
        resolveSoftKeys(leftKey, rightKey);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        // The kernel's action slot also takes the key, for the kernel's own waits (openUrl).
        super.keyPressed(keyCode, gameAction);
        int resolvedKey = mapKey(keyCode, gameAction);
        // mapKey returns -1 for a key it does not map, and such a key does not reach the screen.
        if (resolvedKey != -1 && screen != null) {
            // Event type 1 marks a press and type 2 (in keyReleased) marks a release, and both
            // carry the same mapped key id.
            screen.onCommand(1, resolvedKey, null);
        }
    }

    /**
     * Unlike keyPressed, a release is not passed on to the superclass.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        int resolvedKey = mapKey(keyCode, gameAction);
        if (resolvedKey != -1 && screen != null) {
            screen.onCommand(2, resolvedKey, null);
        }
    }

    // map a key code and game action to an internal key id
    public static int mapKey(int keyCode, int gameAction) {
        int result = -1;
        // Key codes -6 and -7 are checked before the game action, so they always give 17 and 18
        // whatever action the device reports for them.
        switch (keyCode) {
            case -7: {
                result = 18;
                break;
            }
            case -6: {
                result = 17;
                break;
            }
            default: {
                // Any key the device reports as UP, LEFT, RIGHT, DOWN or FIRE gets ids 12 to 16,
                // even when it is also a number key; digit ids 0 to 9, star 10 and pound 11 are
                // used only when there is no such action.
                switch (gameAction) {
                    case Canvas.UP: {
                        result = 12;
                        break;
                    }
                    case Canvas.LEFT: {
                        result = 13;
                        break;
                    }
                    case Canvas.RIGHT: {
                        result = 14;
                        break;
                    }
                    case Canvas.DOWN: {
                        result = 15;
                        break;
                    }
                    case Canvas.FIRE: {
                        result = 16;
                        break;
                    }
                    default: {
                        // no game action: fall back to the key code
                        switch (keyCode) {
                            case Canvas.KEY_POUND: {
                                result = 11;
                                break;
                            }
                            case Canvas.KEY_STAR: {
                                result = 10;
                                break;
                            }
                            case Canvas.KEY_NUM0: {
                                result = 0;
                                break;
                            }
                            case Canvas.KEY_NUM1: {
                                result = 1;
                                break;
                            }
                            case Canvas.KEY_NUM2: {
                                result = 2;
                                break;
                            }
                            case Canvas.KEY_NUM3: {
                                result = 3;
                                break;
                            }
                            case Canvas.KEY_NUM4: {
                                result = 4;
                                break;
                            }
                            case Canvas.KEY_NUM5: {
                                result = 5;
                                break;
                            }
                            case Canvas.KEY_NUM6: {
                                result = 6;
                                break;
                            }
                            case Canvas.KEY_NUM7: {
                                result = 7;
                                break;
                            }
                            case Canvas.KEY_NUM8: {
                                result = 8;
                                break;
                            }
                            case Canvas.KEY_NUM9: {
                                result = 9;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Any key not matched above returns -1, which both key handlers drop.
        return result;
    }

    public void onShow() {
    }

    // resolve soft key labels to their byte code combinations
    private void resolveSoftKeys(String left, String right) {

        // A left label with no match in labels leaves leftSoftKeys unchanged from the last call.
        if (left != null) {
            for (int i = 0; i < labels.length; i++) {
                if (left.equals(labels[i])) {
                    leftSoftKeys = labelCodes[i];
                    break;
                }
            }
        } else {
            leftSoftKeys = null;
        }

        if (right == null) {
            rightSoftKeys = null;
        } else if (right.equals("秘笈")) {
            rightSoftKeys = emptyKeys;
        } else {
            for (int i = 0; i < labels.length; i++) {
                if (right.equals(labels[i])) {
                    rightSoftKeys = labelCodes[i];
                    break;
                }
            }
        }
    }

    // draw softkey icons onto screen
    public void paintSoftKeys(Graphics g) {
        g.setColor(0xffffff);
        // The whole soft key bar is cleared to white before icons are drawn over it.
        g.fillRect(softKeyBarRect[0], softKeyBarRect[1], softKeyBarRect[2], softKeyBarRect[3]);

        // The sheet is loaded on first use; if loading fails it stays null, loading is tried again
        // on the next paint, and nothing is drawn.
        if (softKeyImage == null) {
            try {
                softKeyImage = Image.createImage("/stringsoftkey.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (softKeyImage == null)
            return;

        // draw left key icons
        if (leftSoftKeys != null) {
            for (int i = 0; i < leftSoftKeys.length; i++) {
                // Left icons run from leftKeySlot 20 pixels apart, and leftKeySlot[2] is the
                // anchor.
                g.drawRegion(softKeyImage, keyColumn(leftSoftKeys[i]), keyRow(leftSoftKeys[i]),
                        cellSize[0], cellSize[1], 0,
                        leftKeySlot[0] + i * 20, leftKeySlot[1], leftKeySlot[2]);
            }
        }

        if (rightSoftKeys != null) {
            if (rightSoftKeys == emptyKeys) {
                // Both fixed icons are 36x18 cells from row y=54 of the sheet, placed at the
                // bottom-right corner of the screen: x=0 for the emptyKeys marker, x=36 when there
                // are no right codes.
                g.drawRegion(softKeyImage, 0, 54, 36, 18, 0,
                        getScreenWidth() - 36, getScreenHeight() - 18, Graphics.LEFT | Graphics.TOP);
            } else {
                for (int i = 0; i < rightSoftKeys.length; i++) {
                    // Right icons are right-aligned: with three codes, i=0 is drawn at
                    // rightKeySlot[0]-40, i=1 at -20 and i=2 at rightKeySlot[0].
                    g.drawRegion(softKeyImage, keyColumn(rightSoftKeys[i]), keyRow(rightSoftKeys[i]),
                            cellSize[0], cellSize[1], 0,
                            rightKeySlot[0] - (rightSoftKeys.length - 1 - i) * 20, rightKeySlot[1], rightKeySlot[2]);
                }
            }
        } else if (rightSoftKeys == null) {
            System.out.println("right null");
            g.drawRegion(softKeyImage, 36, 54, 36, 18, 0,
                    getScreenWidth() - 36, getScreenHeight() - 18, Graphics.LEFT | Graphics.TOP);
        }
    }

    // compute source X offset for a key icon
    private short keyColumn(byte iconCode) {
        // The icon code selects a cell in a sheet ten columns wide. For example, code 23 gives
        // column 3 and row 2, multiplied by cellSize.
        return (short) ((iconCode % 10) * cellSize[0]);
    }

    // compute source Y offset for a key icon
    private short keyRow(byte iconCode) {
        // Integer division gives the row; for example, code 7 is row 0 and code 15 is row 1.
        return (short) ((iconCode / 10) * cellSize[1]);
    }

    // return current displayed game screen
    public final GameCanvas2 getCurrentScreen() {
        return currentScreen;
    }

    // switch to a new game screen
    public final void switchScreen(GameCanvas2 newScreen) {
        // A null argument is ignored and the current screen stays.
        if (newScreen != null) {
            Display display = Display.getDisplay(joyMaster);
            if (currentScreen != null) {
                // The old screen is detached from input and paint before it is told it is hidden,
                // and only then is the new one attached and told it is visible.
                clearScreen();
                currentScreen.notifyVisibility(false);
            }
            setScreen(newScreen);
            newScreen.notifyVisibility(true);
            // setCurrent is called only when another displayable is showing, which avoids
            // needlessly resetting the display.
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
            currentScreen = newScreen;
        }
    }

    // init all resources, loop forever
    public BaseCanvas nextScreen() throws Exception {
        try {
            // Each runScreens call finishes before the next starts; an exception from either is
            // printed and skips the rest, and the start screen is still shown.
            runScreens(new SplashScreen());
            runScreens(new LoadingScreen((byte) 1));
        } catch (Exception e) {
            System.out.println("Exception : " + e);
        }
        initStartScreen();

        // Runs at about 75 ms per update, and only while a current screen exists, until tick
        // reports the stopped state 0 (exit). Errors are reported and the loop keeps running.
        while (true) {
            try {
                GameCanvas2 screen;
                if ((screen = getCurrentScreen()) != null) {
                    screen.update();
                    if (!tick(75L))
                        return null;
                }
            } catch (Throwable t) {
                joyMaster.handleError(t);
            }
        }
    }

    // create and show the start screen
    public void initStartScreen() {
        startScreen = new GameCanvas2(this);
        // show is expected to make the new screen current (through switchScreen); otherwise
        // getCurrentScreen stays null and the loop below does no work.
        startScreen.show();
    }

    // save game settings to rms
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            Object o = null;
            // The three booleans must be read back in this same order by loadSettings; the record
            // is 3 bytes long.
            dos.writeBoolean(GameScreen.debugMode);
            dos.writeBoolean(GameScreen.soundOn);
            dos.writeBoolean(GameScreen.cheatEnabled);
            writeRecord(bos.toByteArray(), "joymaster_record");
            dos.close();
            bos.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    // read game settings from rms
    public static void loadSettings() {
        try {
            // No store, a missing store or no record 1 all give null here, and the static defaults
            // in GameScreen are then kept.
            byte[] data = readRecord("joymaster_record");
            if (data == null) {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // A record shorter than 3 bytes throws EOFException part-way; fields already read keep
            // their new values and the rest keep their defaults.
            GameScreen.debugMode = dis.readBoolean();
            GameScreen.soundOn = dis.readBoolean();
            GameScreen.cheatEnabled = dis.readBoolean();
            bais.close();
            dis.close();
            Object o = null;
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    // write data to a RMS record
    public static void writeRecord(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // In a newly created store, the first addRecord gets id 1, so later saves overwrite
            // that same record with setRecord(1).
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }

    // read a RMS record by name
    public static byte[] readRecord(String name) {
        byte[] buffer = null;
        try {
            // In MIDP, listRecordStores returns null when the suite owns no stores; this returns
            // early before trying to open one.
            String[] descs = RecordStore.listRecordStores();
            if (descs == null) {
                System.out.println("the stores is null!");
                return null;
            }
            // Opening with create set to false turns a missing store into a RecordStoreException,
            // which the catch turns into a null result.
            RecordStore store = RecordStore.openRecordStore(name, false);
            buffer = store.getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }


}
