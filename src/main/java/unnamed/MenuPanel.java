/*
 * Runs a five-row menu that slides down from above its bounds, lets the player move a cursor and
 * confirm a row, then hands that row's item list to a GameBoardScreen sub-panel until the
 * sub-panel reports it has finished. getFrame is called once per tick and dispatches on state, and
 * each helper advances state. paint draws the menu at the slide offset and draws the sub-panel
 * over it. buildItemLists sorts item ids into five groups and marks fully flagged groups; it needs
 * setTextRenderer first. setBounds creates the sub-panel, so it must come before release, paint,
 * setBackdrop or setTextRenderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel extends Sprite
        implements ScreenMetrics, Updatable {
    /**
     * Read by getFrame: 1-2 opening, 3 cursor input, 4-5 confirm blink, 6-8 sub-panel, 9-10
     * closing, 0 idle.
     */
    public int state;
    public int visible;
    private int anchor;
    /**
     * Set to 1 once the menu is fully open; it enables the highlight bar and the item names in
     * paint.
     */
    private int menuOpen;
    /**
     * Cycles 0..15 during input and indexes waveTable, which must therefore hold at least 16
     * entries.
     */
    private int cursorTick;
    /**
     * Counts down from 6 after a confirm; the highlighted row is hidden while the value is odd, so
     * it blinks.
     */
    private int blinkTimer;
    /**
     * Extra ticks after the blink before the sub-panel opens.
     */
    private int counter;
    private int selectedIndex;
    /**
     * Bit i is set when every item in group i has status bit 2, which draws a check mark on row i.
     */
    private int unlockedMask;
    /**
     * Steps remaining and pixels per step for the open and close slides.
     */
    private int stepsLeft;
    private int stepSize;
    /**
     * Offset added to the panel position in paint; only slideY is assigned in this class.
     */
    private int slideX;
    private int slideY;
    /**
     * Item ids for each menu row, filled by buildItemLists.
     */
    private int[][] itemLists;
    private GameScreen gameScreen;
    private ItemPanel backdrop;
    private ItemData textRenderer;
    private GameBoardScreen subPanel;

    public MenuPanel(GameScreen screen) {
        super();
        itemLists = null;
        gameScreen = null;
        backdrop = null;
        textRenderer = null;
        subPanel = null;
        anchor = 20;
        state = 0;
        visible = 0;
        menuOpen = 0;
        cursorTick = 0;
        blinkTimer = 0;
        counter = 0;
        gameScreen = screen;
        selectedIndex = 0;
    }

    public void release() {
        super.release();
        subPanel.release();
        subPanel = null;
        itemLists = null;
        textRenderer = null;
        backdrop = null;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        subPanel = new GameBoardScreen();
        subPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    /**
     * Returns 1 on the tick opening completes, on the tick input 17 starts closing, and on the
     * tick closing ends; other steps return 0.
     */
    public int getFrame(int key) {
        int done = 0;
        switch (state) {
            // No break: state 1 sets up the slide and runs the first opening step in the same
            // call.
            case 1: {
                startOpening();
            }

            case 2: {
                done = stepOpening();
                break;
            }
            case 3: {
                done = handleInput(key);
                break;
            }
            case 4: {
                tickFlash();
                break;
            }
            case 5: {
                done = stepFlash();
                break;
            }
            case 6: {
                waitSubPanel();
                break;
            }
            case 7: {
                handleSubPanelInput(key);
                break;
            }
            case 8: {
                waitSubPanelClosed();
                break;
            }
            case 9: {
                // Falls through the same way, so the first closing step runs together with the
                // setup.
                startSlide();
            }

            case 10: {
                done = stepClosing();
            }
        }
        return done;
    }

    public void paint(Graphics graphics) {
        int savedCursor = selectedIndex;
        int x = posX + slideX;
        int y = posY + slideY;
        if (visible == 0) {
            return;
        }
        Image bg = GameData.getImage(35);
        owner.drawImage(graphics, bg, x, y, anchor);
        // The highlight follows the cursor only while menuOpen is 1; otherwise it is -1, so no row
        // is highlighted and no item names are drawn.
        int highlightIndex;
        if (menuOpen == 1) {
            highlightIndex = savedCursor;
            Image barImg = GameData.getImage(13);
            // Rows sit 26 px apart starting at y + 66; the bar is drawn 6 px and the cursor 12 px
            // below a row's top.
            owner.drawImageSection(graphics, barImg, x + 40, (highlightIndex * 26) + 72 + y, 0, 0, 156, 20, anchor);
            Image borderImg = GameData.getImage(27);
            owner.drawImageSection(graphics, borderImg, x + 42, (savedCursor * 26) + 78 + y, 32, 0, 12, 16, anchor);
        } else {
            highlightIndex = -1;
        }
        for (int i = 0; i < 5; i++) {
            int iconX = x + 62;
            int iconY = (i * 26) + 66 + y;
            // Icon frames sit side by side in their sheet, 24 px apart for each row index.
            int srcX = i * 24;
            int srcY = 0;
            Image useImg;
            if (i == highlightIndex) {
                useImg = GameData.getImage(30);
                // The highlighted icon and its label move in opposite directions by the same
                // waveTable value.
                iconY += super.waveTable[cursorTick];
            } else {
                useImg = GameData.getImage(31);
            }
            // During a confirm, blinkTimer counts down from 6, so the highlighted row is skipped
            // at 5, 3 and 1.
            if (i != highlightIndex || (blinkTimer & 1) == 0) {
                owner.drawImageSection(graphics, useImg, iconX, iconY, srcX, srcY, 24, 24, anchor);
            }
        }
        Image labelImg = GameData.getImage(34);
        for (int i = 0; i < 5; i++) {
            int iconX = x + 96;
            int iconY = (i * 26) + 66 + y;
            Image useImg = labelImg;
            int srcX = 0;
            // Label frames are stacked vertically, 24 px apart for each row index.
            int srcY = i * 24;
            if (i == highlightIndex) {
                iconY -= super.waveTable[cursorTick];
            }
            if (i != highlightIndex || (blinkTimer & 1) == 0) {
                owner.drawImageSection(graphics, useImg, iconX, iconY, srcX, srcY, 70, 24, anchor);
            }
        }
        Image checkImg = GameData.getImage(40);
        for (int i = 0; i < 5; i++) {
            int checkX = x + 170;
            int checkY = (i * 26) + 66 + y;
            // Check marks come from unlockedMask, so they reflect the most recent buildItemLists
            // call.
            if ((unlockedMask & (1 << i)) != 0) {
                owner.drawImage(graphics, checkImg, checkX, checkY, anchor);
            }
        }
        paintItemNames(graphics, highlightIndex);
        // The sub-panel is painted after the menu on every frame, so it appears on top.
        subPanel.paint(graphics);
    }

    public void setBackdrop(ItemPanel panel) {
        backdrop = panel;
        subPanel.setMessageBox(backdrop);
    }

    public void setTextRenderer(ItemData renderer) {
        textRenderer = renderer;
        subPanel.setNameProvider(textRenderer);
    }

    // Lays out the highlighted group's items in rows of 20, drawing only those with status bit 2.
    private void paintItemNames(Graphics graphics, int highlightIndex) {
        int lines;
        if (highlightIndex < 0) {
            return;
        }
        int count = itemLists[highlightIndex].length;
        // The line count is the ceiling of count / 20, so 27 items give 2 lines.
        if (count % 20 == 0) {
            lines = count / 20;
        } else {
            lines = (count / 20) + 1;
        }
        // The block is centered across the screen and within a 35 px band that starts at y 202,
        // with no slide offset applied. With 27 items, totalW is 180, totalH is 18 and baseY is
        // 202 + 8 = 210.
        int totalW = Math.min(20, count) * 9;
        int totalH = lines * 9;
        int baseX = (ScreenMetrics.width - totalW) / 2;
        int baseY = ((35 - totalH) / 2) + 202;
        int index = 0;
        int drawX = baseX;
        int drawY = baseY;
        while (index < count) {
            // Items without status bit 2 are skipped but still use their 9 px cell, leaving a gap
            // at their position.
            if ((GameState.getStatus(itemLists[highlightIndex][index]) & 2) != 0) {
                textRenderer.drawFrameOutline(graphics, itemLists[highlightIndex][index], 1, drawX, drawY);
            }
            index++;
            drawX += 9;
            // Wraps to the start of the next line after every 20th item.
            if (index % 20 == 0) {
                drawY += 9;
                drawX = baseX;
            }
        }
    }

    /**
     * Scans item ids 0..129 and puts each id in the group given by textRenderer.getUnitStat(item,
     * 2); group 3 also takes items whose value is 5. Each list keeps ascending id order.
     */
    public void buildItemLists() {
        int mask = 1;
        int total = 0;
        // Each group pass adds an item at most once, so tmp never holds more than 130 ids.
        int[] tmp = new int[256];
        unlockedMask = 0;
        itemLists = new int[5][];
        for (int group = 0; group < 5; group++) {
            // Starts at 1 and is ANDed with each member's status bit, so a group with no members
            // still counts as fully marked.
            int allUnlocked = 1;
            total = 0;
            for (int item = 0; item < 130; item++) {
                int itemGroup = textRenderer.getUnitStat(item, 2);
                if (itemGroup == group) {
                    tmp[total] = item;
                    total++;
                    allUnlocked &= (GameState.getStatus(item) & 2) != 0 ? 1 : 0;
                }
                if (group == 3 && itemGroup == 5) {
                    tmp[total] = item;
                    total++;
                    allUnlocked &= (GameState.getStatus(item) & 2) != 0 ? 1 : 0;
                }
            }
            itemLists[group] = new int[total];
            System.arraycopy(tmp, 0, itemLists[group], 0, total);
            if (allUnlocked != 0) {
                unlockedMask |= mask;
            }
            // mask is the bit for the current group: 1, 2, 4, 8, then 16.
            mask <<= 1;
        }
    }

    private void startOpening() {
        stepsLeft = 4;
        // Starts a full panel height above the resting position; with boundsHeight 200, slideY
        // goes -200, -150, -100, -50, then snaps to 0 on the fourth stepOpening call.
        stepSize = boundsHeight / 4;
        slideY = 0 - boundsHeight;
        visible = 1;
        menuOpen = 0;
    }

    private int stepOpening() {
        int done = 0;
        stepsLeft--;
        // Setting state 2 here moves a call that began in state 1 on to the stepping state.
        state = 2;
        if (stepsLeft > 0) {
            slideY += stepSize;
        } else {
            // The final snap to 0 absorbs any remainder lost in boundsHeight / 4.
            slideY = 0;
            visible = 1;
            menuOpen = 1;
            state = 3;
            // Cleared once the menu is fully shown; input 17 sets it back to 1.
            gameScreen.drawMapBehind = 0;
            done = 1;
        }
        return done;
    }

    private void startSlide() {
        stepsLeft = 4;
        stepSize = boundsHeight / 4;
        // Closing starts from the resting position and moves up, for example 0, -50, -100, -150
        // with boundsHeight 200, then hides the panel on the fourth step.
        slideY = 0;
        visible = 1;
        menuOpen = 0;
    }

    private int stepClosing() {
        int done = 0;
        stepsLeft--;
        state = 10;
        if (stepsLeft > 0) {
            slideY -= stepSize;
        } else {
            // On the last step the panel is hidden and its timers and offset are reset, so a later
            // state 1 starts from clean values.
            slideY = 0;
            cursorTick = 0;
            blinkTimer = 0;
            counter = 0;
            visible = 0;
            menuOpen = 0;
            state = 0;
            done = 1;
        }
        return done;
    }

    private int handleInput(int input) {
        int done = 0;
        // Inputs 15 and 12 move to the next or previous row, wrapping between 0 and 4; 16 starts
        // the confirm blink; 17 starts closing and returns 1. Each of these resets cursorTick so
        // the wave restarts.
        cursorTick = (cursorTick + 1) % 16;
        if (input == 15) {
            cursorTick = 0;
            selectedIndex++;
            if (selectedIndex >= 5) {
                selectedIndex = 0;
            }
            GameData.playMusic(9);
        }
        if (input == 12) {
            cursorTick = 0;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 4;
            }
            GameData.playMusic(9);
        }
        if (input == 16) {
            cursorTick = 0;
            blinkTimer = 6;
            counter = 2;
            state = 4;
            GameData.playMusic(10);
        }
        if (input == 17) {
            cursorTick = 0;
            state = 9;
            menuOpen = 0;
            gameScreen.drawMapBehind = 1;
            done = 1;
            GameData.playMusic(11);
        }
        return done;
    }

    /**
     * Six calls bring blinkTimer from 6 to 0 and then move to state 5.
     */
    private void tickFlash() {
        blinkTimer--;
        if (blinkTimer <= 0) {
            state = 5;
        }
    }

    /**
     * Returns 0 even on the switch; on the second call the sub-panel gets the selected row's item
     * list in mode 1.
     */
    private int stepFlash() {
        int done = 0;
        counter--;
        if (counter <= 0) {
            subPanel.setGroup(selectedIndex, itemLists[selectedIndex]);
            subPanel.setMode(1);
            state = 6;
        }
        return done;
    }

    /**
     * Waits, passing input -1, until the sub-panel reports 1, then moves on to forwarding input to
     * it.
     */
    private void waitSubPanel() {
        if (subPanel.getFrame(-1) == 1) {
            state = 7;
        }
    }

    /**
     * Input goes to the sub-panel only in this state; its return of 1 starts the wait for it to
     * close.
     */
    private void handleSubPanelInput(int input) {
        if (subPanel.getFrame(input) == 1) {
            state = 8;
        }
    }

    /**
     * Once the sub-panel finishes closing, control goes back to cursor input in state 3.
     */
    private void waitSubPanelClosed() {
        if (subPanel.getFrame(-1) == 1) {
            state = 3;
        }
    }
}
