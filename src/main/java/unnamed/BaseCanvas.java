/*
 * Runs a sequence of screens on one shared canvas. init sets up the display, the canvas, the size
 * and a main screen. runScreens then either starts a thread on the main screen's run, or, when
 * called from a nested screen, follows the nextScreen chain on the calling thread and then
 * restores the caller. tick handles one frame: it honours the state value, turns a held pointer
 * into an action through hitTest, applies a pending size, repaints, and sleeps out the rest of the
 * frame. Key presses, soft commands and pointer hits all write the static actionArg and actionCode
 * slot, which clearAction empties.
 */
package unnamed;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

/**
 * Screen base class for the game loop. Apart from labels, background, backgroundColor,
 * selectedIndex and the pointer fields, all state is static, so every screen shares one canvas,
 * one run state and one action slot.
 */
public class BaseCanvas implements Runnable, CommandListener, ItemStateListener
{
    public static int currentKey;

    public static boolean fatalError;

    public static Font defaultFont;

    public static boolean enabled;

    /**
     * Time at the end of the previous tick; the next tick sleeps only for the part of its frame
     * not yet used since then.
     */
    private static volatile long lastFrameTime;

    private static boolean initialized;

    public static Display display;

    public static MIDlet midlet;

    public static Canvas canvas;

    public static int screenWidth;
    public static int screenHeight;
    public static int pendingWidth;
    public static int pendingHeight;
    public static boolean sizeChanged;

    public static BaseCanvas currentScreen;

    public static BaseCanvas mainScreen;

    public static BaseCanvas overlay;

    /**
     * 0 makes tick return false and stops the screen chains, run sets 1, and while it is 2 tick
     * waits in a polling loop.
     */
    public static volatile int state;
    public static Command leftCommand;
    public static Command rightCommand;

    public String leftLabel;
    public String rightLabel;

    public static Object lock;

    /**
     * Set by beginBusy and cleared by endBusy around tick's state-2 wait; resumeTime records when
     * that wait ended.
     */
    private static volatile boolean busy;

    private static volatile long resumeTime;

    public BaseCanvas background;
    public int backgroundColor = -1;
    public int selectedIndex;

    /**
     * One shared action slot, and the newest write wins: -6 or -7 in actionArg mean the left or
     * right command, and a pointer hit writes a rect's code and arg.
     */
    public static volatile int actionArg;
    public static volatile int actionCode;
    private volatile boolean keyDown;

    /**
     * When true, keyReleased also clears the action slot; each keyPressed sets it back to false.
     */
    private static volatile boolean resetPending;

    private static Random random;
    
    static
    {
    	currentKey = -1;
    	fatalError = false;
    	defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	enabled = true;
    	initialized = true;
        lock = new int[0];
        actionArg = 0;
        actionCode = 0;
        random = new Random(System.currentTimeMillis());
    }
    /**
     * Rows of {x, y, w, h, code, arg} for hitTest; while null, tick ignores pointer presses for
     * this screen.
     */
    private int[][] cells = null;
    private volatile boolean pointerHeld = false;
    private int pointerX;
    private int pointerY;
    private int hitIndex;

    public void keyPressed(int arg, int code)
    {
    	keyDown = true;
    	resetPending = false;
    	actionArg = arg;
    	actionCode = code;
    }
    public void keyReleased(int arg, int code)
    {
    	keyDown = false;
    	if (resetPending)
        {
            clearAction();
        }
    }

    public void clearAction()
    {
    	actionCode = 0;
    	actionArg = 0;
    }

	public void pointerDragged(int x, int y) {}
	
	/**
	 * Only records the point; the next tick hit-tests it against cells and then releases it.
	 */
	public void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerHeld = true;
	}
	
	public void pointerReleased(int x, int y) {}

    public void itemStateChanged(Item item)
    {
        ThreadUtil.selectedIndex = ThreadUtil.choiceGroup.getSelectedIndex();
    }
    
    /**
     * MIN_VALUE fails the px >= rx check for any rect starting above MIN_VALUE, so stale
     * coordinates cannot match.
     */
    public void releasePointer() {
    	pointerHeld = false;
    	pointerX = Integer.MIN_VALUE;
    	pointerY = Integer.MIN_VALUE;
    }
    
    public int[][] getCells() {
    	return cells;
    }
    
    /**
     * The range is half-open. With rx 0 and rw 9, x from 0 to 8 is inside and 9 is not, so
     * adjacent rects never share a pixel.
     */
    public boolean isInRect( int px, int py, int rx, int ry, int rw, int rh )
    {
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }
    
    /**
     * The first matching row wins and sets hitIndex. For the row {9,0,8,10,3,1}, the point (12,5)
     * returns {3,1}; when no row matches, the result is null.
     */
    public int[] hitTest(int x, int y, int[][] rects) {
    	for (int i = 0; i < rects.length; i++) {
            if (isInRect(x, y, rects[i][0], rects[i][1], rects[i][2], rects[i][3])) {
                hitIndex = i;
                return new int[] {rects[i][4], rects[i][5]};
            }
        }
        return null;
	}

    public void onStateChanged()
    {
    }



    /**
     * Records the size only, so that width and height change together on the loop thread.
     */
    public void sizeChanged(int width, int height)
    {
    	pendingWidth = width;
    	pendingHeight = height;
    	sizeChanged = true;
    }

    public void onSizeChanged() {}

    public void onProgress() {}

    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    public void paint(Graphics g) {}

    /**
     * A null result ends the chain in run and runScreens.
     */
    public BaseCanvas nextScreen()
        throws Exception
    {
        return null;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Polls every 100 ms and returns only once the display reports this displayable as current.
     */
    public static void showDisplayable(Displayable displayable)
    {
        display.setCurrent(displayable);
        while (display.getCurrent() != displayable)
            sleep(100L);
    }

    public static void showMessage(String message)
    {
        ThreadUtil.showDialog("讯息", message, "确定", null, display, mainScreen);
    }

    /**
     * When retryOnExit is true, confirm is the first button and maps to code 0. When it is false,
     * both the button order and the codes swap, so confirm still maps to the yes code. Any result
     * other than yes gives false.
     */
    public static boolean showConfirm(String msg, boolean retryOnExit)
    {
        if (retryOnExit)
        {
            DialogResult.setYes(0);
            DialogResult.setNo(1);
            ThreadUtil.showDialog("讯息", msg, "确定", "取消", null, display, mainScreen);
        }
        else
        {
            DialogResult.setNo(0);
            DialogResult.setYes(1);
            ThreadUtil.showDialog("讯息", msg, "取消", "确定", null, display, mainScreen);
        }
        if (ThreadUtil.getDialogResult() == DialogResult.getYes())
            return true;
        else if (ThreadUtil.getDialogResult() == DialogResult.getNo())
            return false;
        return false;
    }

    public static void init(MIDlet app)
    {
        display = Display.getDisplay(app);
        midlet = app;
        canvas = new GameView();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        currentScreen = mainScreen = new BaseCanvas();
    }



    public static int getState()
    {
        return state;
    }

    /**
     * The current screen is notified after state is written, so onStateChanged sees the new value.
     */
    public static void setState(int newState)
    {
        state = newState;
        currentScreen.onStateChanged();
        if (newState == 2)
            ProgressCounter.setEnabled(true);
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * The return value is false only when state is 0, so a frame loop can end on it.
     */
    public static boolean tick(long frameMillis)
    {
        if (state == 0)
            return false;
        if (state == 2)
        {
            beginBusy();
            // The held key is released and the slot emptied before waiting, so no input leaks past
            // the wait.
            currentScreen.keyReleased(currentScreen.actionArg, currentScreen.actionCode);
            currentScreen.clearAction();

            SoundPlayer player = SoundPlayer.current;
            // With no player, loops defaults to 1, so nothing is replayed afterwards; a stored
            // player resumes only when its loops was 0.
            int loops = player == null ? 1 : SoundPlayer.current.loops;
            SoundPlayer.stop();
            while (state == 2)
                sleep(150L);
            if ((player != null) && (loops == 0))
                try
                {
                    player.play(0);
                }
                catch (Exception e)
                {
                }
            endBusy();
        }
        
        if (currentScreen.cells != null) {
            if (currentScreen.pointerHeld) {
            	int[] hitResult = currentScreen.hitTest(currentScreen.pointerX, currentScreen.pointerY, currentScreen.getCells());
					if (hitResult != null) {
					currentScreen.actionCode = hitResult[0];
					currentScreen.actionArg = hitResult[1];
				}
				currentScreen.releasePointer();
            }
        }
        
        // Size from sizeChanged is applied here on the loop thread, before repaint, so
        // onSizeChanged and paint see a matching width and height.
        if (sizeChanged) {
            screenWidth = pendingWidth;
            screenHeight = pendingHeight;
            sizeChanged = false;
            currentScreen.onSizeChanged();
        }
        repaint();
        Thread.yield();
        long remaining;
        // Example: with frameMillis 50 and 20 ms used since lastFrameTime, it sleeps 30 ms; at 50
        // ms or more used, it does not sleep.
        if ((remaining = frameMillis - (System.currentTimeMillis() - lastFrameTime)) > 0L)
            sleep(remaining);
        lastFrameTime = System.currentTimeMillis();
        return true;
    }

    /**
     * serviceRepaints blocks until the paint finishes, so the frame is drawn before tick measures
     * its time.
     */
    public static void repaint()
    {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public Displayable getCanvas()
    {
        return canvas;
    }

    /**
     * Null leaves a label as it is, and an empty string clears it to null; commands refresh only
     * for the current screen.
     */
    public void setLabels(String l, String r)
    {
        if (l != null)
            leftLabel = (l.length() == 0 ? null : l);
        if (r != null)
            rightLabel = (r.length() == 0 ? null : r);
        if (currentScreen == this)
            refreshCommands();
    }

    public void refreshCommands()
    {
        clearAction();
        if ((leftCommand == null ? leftLabel == null : leftCommand.getLabel().equals(leftLabel)) && (rightCommand == null ? rightLabel == null : rightCommand.getLabel().equals(rightLabel)));
        if (display.getCurrent() != canvas)
            showDisplayable(canvas);
    }

    /**
     * From the main screen, the chain runs on a new thread. From any other screen, it runs here on
     * the caller's thread until state is 0 or nextScreen returns null.
     */
    public static void runScreens(BaseCanvas screen)
        throws Exception
    {
        if (currentScreen != mainScreen)
        {
            BaseCanvas caller = currentScreen;
            do
            {
                // Each screen refreshes its commands before it becomes current, so it starts with
                // an empty action slot.
                screen.refreshCommands();
                currentScreen = screen;
                screen = screen.nextScreen();
            }
            while ((state != 0) && (screen != null));
            caller.refreshCommands();
            currentScreen = caller;
        }
        else
        {
            currentScreen = screen;
            // mainScreen is the Runnable; its run starts from the currentScreen set just above.
            new Thread(mainScreen).start();
        }
    }

    /**
     * Loop thread that follows the nextScreen chain from currentScreen. It ends in exit, including
     * after any Throwable, unless the MIDlet was already stopped (state 0 from exit or destroyApp).
     */
    public void run()
    {
        state = 1;
        try
        {
            BaseCanvas next;
            for (BaseCanvas screen = currentScreen; ; screen = next)
            {
                screen.refreshCommands();
                currentScreen = screen;
                next = screen.nextScreen();
                if ((state == 0) || (next == null))
                    break;
            }
            // A chain that ends normally leaves the main screen current.
            currentScreen = mainScreen;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            showMessage("记忆体不足, 无法继续执行程式");
            fatalError = true;
            showMessage("示例游戏公司\n客服电话：\n010-00000000\n服务时间：\nAM9:30~PM6:30");
        }
        if (state != 0)
            exit();
    }



    /**
     * Every command sets dialogClosed, even one that is neither the left nor the right command.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == leftCommand)
            keyPressed(-6, 0);
        else if (command == rightCommand)
            keyPressed(-7, 0);
        ThreadUtil.dialogClosed = true;
    }

    public static void beginBusy()
    {
        busy = true;
    }

    public static void endBusy()
    {
        busy = false;
        resumeTime = System.currentTimeMillis();
    }

    

    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    /**
     * With a message, the request goes out only after the user confirms. If platformRequest
     * returns true, the MIDlet exits. Otherwise the action slot is zeroed and the method waits
     * until a key or command sets a nonzero actionArg.
     */
    public static void openUrl(String url, String message)
    {
        boolean confirmed = false;
        if (message != null)
            confirmed = showConfirm(message, true);
        boolean mustExit = false;
        try
        {
            if ((message == null) || confirmed)
            {
                SoundPlayer.lock();
                mustExit = midlet.platformRequest(url);
            }
        }
        catch (ConnectionNotFoundException e)
        {
            showMessage("无法开启浏览器,请检查您的网际网路连线设定或拨打客服电话:02-00000000\n服务时间:AM10:00~PM7:00");
        }
        catch (SecurityException e)
        {
        }
        catch (Exception e)
        {
            showMessage("无法开启浏览器,请检查您的网际网路连线设定或拨打客服电话:02-00000000\n服务时间:AM10:00~PM7:00");
        }
        fatalError = true;
        if (mustExit)
            exit();
        else
        {
            actionArg = 0;
            actionCode = 0;
            while (actionArg == 0)
                sleep(100L);
            SoundPlayer.unlock();
        }
    }

    public static void exit()
    {
        // state is set to 0 first, so the loops and tick see the stop before the MIDlet is
        // destroyed.
        state = 0;
        SoundPlayer.stop();
        if (!fatalError);
        midlet.notifyDestroyed();
    }

    public static int stringWidth(Font font, String text) {
        return ThreadUtil.stringWidth(font, text);
    }
}
