/*
 * Runs a loading screen as a short step machine driven by getValue: init reads the archive header
 * and builds the progress bar, loadResources loads music, strings and images, and finish releases
 * the scene. Each step pushes the next step onto the stack, and the shared static counters
 * loadedCount and totalCount give the bar its percentage.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class LoadingScene extends ValueTable implements ScreenMetrics {
    /**
     * Image ids loaded one by one in loadResources, each counted by one tick.
     */
    public static final int[] frameIds = new int[]{7, 8, 9, 10, 11, 13, 15, 16, 18, 19, 22,
            24, 25, 27, 37, 38};
    private ProgressPanel progressBar;
    public static int loadedCount;
    public static int totalCount;
    private int baseCount;
    public static boolean preloadAssets = true;

    public LoadingScene(int id, GameCanvas2 canvas) {
        super(id, canvas);
    }

    /**
     * Counts one finished load and asks the owner to repaint so the bar moves.
     */
    public void tick() {
        ++loadedCount;
        owner.refresh();
    }

    /**
     * Runs the step on top of the stack. It returns -1 until finish, then returns what finish left
     * on top, which is the 256 it pushed.
     */
    public int getValue(int trigger) {
        int result = -1;
        // Draw entries are rebuilt on every step, so each step re-inserts value 1 to keep the bar
        // visible.
        clearAll();
        switch (stack.pop()) {
            case 0:
                init();
                break;
            case 1:
                loadResources(trigger);
                break;
            case 2:
                finish();
                result = stack.pop();
        }

        sortAll();
        return result;
    }

    public void draw(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            paintLayer(i, graphics);
        }
    }

    /**
     * Value 1 is the only entry that paints anything: the progress bar, at
     * loadedCount*100/totalCount percent.
     */
    public void paintLayer(int layer, Graphics graphics) {
        for (int i = 0; i < counts[layer]; i++) {
            switch (values[layer][i]) {
                case 1:
                    progressBar.draw(graphics, loadedCount * 100 / totalCount);
            }
        }
    }

    public void init() {
        try {
            GameData.readHeader(Messenger.openArchiveStream(0));
            Messenger.closeStreams();
        } catch (Exception e) {
        }

        progressBar = new ProgressPanel(ScreenMetrics.width, ScreenMetrics.height, "读取中",
                "(C)Sample Soft");
        progressBar.setColor(0, 11853149);
        progressBar.setColor(1, 16763648);
        progressBar.setColor(2, 10564352);
        progressBar.setColor(3, 36352);
        progressBar.setColor(4, 16417856);
        progressBar.setColor(5, 10564352);
        baseCount = 0;
        loadedCount = 0;
        if (preloadAssets) {
            // The 249 is added only when preloadAssets is set, the same case in which each loaded
            // string calls tick.
            totalCount = frameIds.length + MainMenuScreen.menuImageIds.length + 249;
        } else {
            totalCount = frameIds.length + MainMenuScreen.menuImageIds.length + baseCount;
        }

        // Shows the bar, then queues loadResources as the next step.
        insertValue(0, 1);
        stack.push(1);
    }

    public void loadResources(int trigger) {
        DataInputStream stream = null;

        try {
            GameData.loadMusic();

            insertValue(0, 1);
            // tickFrame after each load lets the updated bar be painted while loading goes on.
            owner.tickFrame();
            GameData.loadMusicTable();

            String[] items = ResourceStore.readStringArray("str", null);

            for (int i = 0; i < items.length; i++) {
                GameData.strings[i] = items[i];
                items[i] = null;
                if (preloadAssets) {
                    tick();
                }
            }

            stream = GameData.openStream(151);
            GameData.readStrings(stream);
            stream.close();
            stream = null;

            for (int i = 0; i < frameIds.length; i++) {
                GameData.loadImage(frameIds[i]);
                tick();
                insertValue(0, 1);
                owner.tickFrame();
            }

            for (int i = 0; i < MainMenuScreen.menuImageIds.length; ++i) {
                GameData.loadImage(MainMenuScreen.menuImageIds[i]);
                tick();
                insertValue(0, 1);
                owner.tickFrame();
            }
        } catch (Exception ignored) {
        }

        // Pushed even after an exception, so loading always moves on to finish.
        stack.push(2);
    }

    public void finish() {
        release();
        stack.push(256);
    }
}
