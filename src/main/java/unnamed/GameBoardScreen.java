/*
 * Shows a group of item ids as pages of up to 20 cells in rows of five, with a cursor, a message
 * box line describing the item under it, and a detail panel for items whose status has bit 2 set.
 * getFrame drives a phase machine. Phases 1–2 slide the board in from the right, 3 reads keys, 4–5
 * blink and pause after a pick, 6 slides the board left to reveal the detail panel, 7 runs the
 * panel until it reports done, 8 slides the board back, 9 slides between pages, and 10–11 slide
 * the board out to the right. Every slide shares offsetX, stepsLeft and stepDelta, which
 * advanceStep moves. setBounds must come before setNameProvider because it creates the detail
 * panel, and setGroup and setMessageBox must be called before phase 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paged grid of items with a cursor. Pages slide in horizontally; selecting
 * an unlocked item slides over to a detail panel and back.
 */
public class GameBoardScreen extends Sprite implements ScreenMetrics, Updatable {

    /**
     * Each row holds the {x, y, width, height} of one of the three slot marks in image 18;
     * paintSlots reads rows 0..2.
     */
    private int[][] slotOffsets = Updatable.buttonRects;

    private int anchor;
    private int phase;
    private int visible;
    private int cursorActive;
    private int moveActive;
    private int infoVisible;
    private int animFrame;
    /**
     * Set to 6 by a pick and counted down in phase 4; while it is odd the picked cell's item is
     * not drawn, which makes it blink.
     */
    private int pauseTicks;
    private int waitTicks;
    /**
     * Cycles 0..7 in phase 3; paintSlots lifts one slot mark for each pair of ticks.
     */
    private int blinkPhase;
    /**
     * Calls left in the current slide; advanceStep moves offsetX by stepDelta until this reaches
     * zero, then snaps offsetX to 0.
     */
    private int stepsLeft;
    private int stepDelta;
    private int offsetX;
    private int offsetY;
    /**
     * Position of the buffered outgoing page during a page slide; it moves by the same stepDelta
     * as offsetX.
     */
    private int shiftX;
    private int shiftY;
    private int groupId;
    /**
     * Page shown; -1 until startEntry sets it to 0.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * 0 when the new content enters from the right, 1 when it enters from the left; startSlide
     * uses it to put the cursor on the first or last column.
     */
    private int direction;
    private int[] cursorPos = null;
    /**
     * itemPages[page][row][col] holds item ids; only the last row of a page can have fewer than
     * five.
     */
    private int[][][] itemPages = null;
    private ItemPanel messageBox = null;
    private ItemData nameProvider = null;
    private CardPanel detailPanel = null;

    public GameBoardScreen() {
        this.anchor = 20;
        this.phase = 0;
        this.visible = 0;
        this.cursorActive = 0;
        this.moveActive = 0;
        this.infoVisible = 0;
        this.animFrame = 0;
        this.pauseTicks = 0;
        this.waitTicks = 0;
        this.blinkPhase = 0;
        this.stepsLeft = 0;
        this.stepDelta = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.shiftX = 0;
        this.shiftY = 0;
        this.pageIndex = -1;
        this.pageCount = -1;
        this.direction = 0;
        this.cursorPos = new int[2];
    }

    /**
     * The detail panel is released too, so setBounds must have run before release.
     */
    public void release() {
        super.release();
        this.detailPanel.release();
        this.detailPanel = null;
        this.cursorPos = null;
        this.itemPages = null;
        this.messageBox = null;
        this.nameProvider = null;
    }

    /**
     * Each call replaces the detail panel with a new full-screen one, so bounds must be set before
     * setNameProvider hands the item data to that panel.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.detailPanel = new CardPanel();
        this.detailPanel.setExpanded(0);
        this.detailPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    public int getFrame(int key) {
        int frame = 0;
        // Case 1 falls into 2 and case 10 into 11, so the first slide step runs in the same call
        // as its setup. A 1 is returned when slideIn or slideOut finishes or when key 17 is
        // pressed in phase 3.
        switch (this.phase) {
            case 1:
                startEntry();
            case 2:
                frame = slideIn();
                break;
            case 3:
                frame = handleInput(key);
                break;
            case 4:
                countDownPause();
                break;
            case 5:
                frame = endPause();
                break;
            case 6:
                slideToDetail();
                break;
            case 7:
                runDetail(key);
                break;
            case 8:
                slideBack();
                break;
            case 9:
                slidePage();
                break;
            case 10:
                startExit();
            case 11:
                frame = slideOut();
                break;
            default:
                break;
        }
        return frame;
    }

    public void paint(Graphics gl) {
        int drawX = this.posX + this.offsetX;
        int drawY = this.posY + this.offsetY;
        int pageIndex = this.pageIndex;
        if (this.visible == 0) return;
        // The detail panel is painted first and the board over it; the board's background fills
        // its whole bounds, so the panel shows only where the board has slid aside.
        this.detailPanel.paint(gl);
        paintBoard(gl, pageIndex, drawX, drawY);
        // During a page slide, the snapshot of the outgoing page made by startSlide is drawn at
        // shiftX while the new page is drawn at offsetX.
        if (this.moveActive == 1) {
            owner.drawImage(gl, GameCanvas2.buffer, this.posX + this.shiftX, this.posY + this.shiftY, this.anchor);
        }
        if (this.infoVisible == 1) {
            paintHud(gl, groupId, pageIndex);
        }
    }

    public void setMode(int mode) {
        this.phase = mode;
    }

    public void setMessageBox(ItemPanel panel) {
        this.messageBox = panel;
    }

    public void setNameProvider(ItemData items) {
        this.nameProvider = items;
        this.detailPanel.setDataSource(items);
    }

    /**
     * Fills the bounds, then tiles 16 × 32 strips along the top and bottom edges. A final partial
     * strip covers boundsWidth % 16; for example, width 250 gives 15 tiles and a 10 px piece at x
     * 240.
     */
    private void paintBackground(Graphics gl, int x, int y) {
        Image image = GameData.getImage(29);
        GraphicsHelper.setColor(gl, 16777163);
        owner.fillRect(gl, x, y, this.boundsWidth, this.boundsHeight);
        int tileCount = this.boundsWidth / 16;
        int rest = this.boundsWidth % 16;
        int col;
        for (col = 0; col < tileCount; col++) {
            int dx = 16 * col;
            int dy = this.boundsHeight - 32;
            owner.drawImageRegion(gl, image, 0, 0, 16, 32, 3, x + dx, y + 0, this.anchor);
            owner.drawImageRegion(gl, image, 0, 0, 16, 32, 0, x + dx, y + dy, this.anchor);
        }
        if (rest > 0) {
            int dx = 16 * col;
            int dy = this.boundsHeight - 32;
            owner.drawImageRegion(gl, image, 0, 0, rest, 32, 3, x + dx, y + 0, this.anchor);
            owner.drawImageRegion(gl, image, 0, 0, rest, 32, 0, x + dx, y + dy, this.anchor);
        }
    }

    /**
     * Draws one page at the given origin in cells 48 × 42 starting at (6, 39). The highlight is
     * (-1, -1) while the cursor is inactive, so no cell matches and no item bobs or blinks.
     */
    private void paintBoard(Graphics gl, int page, int originX, int originY) {
        int[] highlight = new int[2];
        paintBackground(gl, originX, originY);
        if (this.cursorActive == 1) {
            highlight[0] = this.cursorPos[0];
            highlight[1] = this.cursorPos[1];
        } else {
            highlight[0] = -1;
            highlight[1] = -1;
        }
        for (int row = 0; row < this.itemPages[page].length; row++) {
            for (int col = 0; col < this.itemPages[page][row].length; col++) {
                int itemId = this.itemPages[page][row][col];
                int cellX = col * 48 + 6 + originX;
                int cellY = row * 42 + 39 + originY;
                Image image;
                if (col == highlight[0] && row == highlight[1]) {
                    image = GameData.getImage(33);
                } else {
                    image = GameData.getImage(32);
                }
                owner.drawImage(gl, image, cellX, cellY, this.anchor);
                int status = GameState.getStatus(itemId);
                // Status bit 2 decides whether the item is drawn at all. While bit 4 is clear the
                // animated slot marks are added, and runDetail sets bit 4 when the item's detail
                // panel closes.
                if ((status & 2) != 0) {
                    int bobOffset;
                    if (col == highlight[0] && row == highlight[1]) {
                        bobOffset = this.waveTable[this.animFrame];
                    } else {
                        bobOffset = 0;
                    }
                    // The highlighted item is skipped on odd pauseTicks, which are nonzero only
                    // during the phase 4 countdown.
                    if ((this.pauseTicks & 1) == 0 || col != highlight[0] || row != highlight[1]) {
                        this.nameProvider.drawFrame(gl, itemId, 1, cellX + 2, cellY + 1 + bobOffset);
                    }
                    if ((status & 4) == 0) {
                        paintSlots(gl, cellX, cellY);
                    }
                }
            }
        }
        if (this.cursorActive == 1) {
            Image arrowImage = GameData.getImage(27);
            int arrowX = this.cursorPos[0] * 48 + 2 + originX;
            int arrowY = this.cursorPos[1] * 42 + 68 + originY;
            owner.drawImageSection(gl, arrowImage, arrowX, arrowY, 32, 0, 12, 16, this.anchor);
        }
    }

    /**
     * Shows the page number and page count as 14 px cells picked by value × 14, with the cell at x
     * 140 between them. It then draws the group's icon and label picked by group × 24, and the
     * page arrows only when there is more than one page.
     */
    private void paintHud(Graphics gl, int group, int page) {
        int pageSlot = page + 1;
        Image image = GameData.getImage(20);
        owner.drawImageSection(gl, image, 196, 4, 140, 0, 14, 24, this.anchor);
        owner.drawImageSection(gl, image, 182, 4, pageSlot * 14, 0, 14, 24, this.anchor);
        int countOffset = pageCount * 14;
        owner.drawImageSection(gl, image, 210, 4, countOffset, 0, 14, 24, this.anchor);
        Image tabImage = GameData.getImage(31);
        owner.drawImageSection(gl, tabImage, 4, 4, group * 24, 0, 24, 24, this.anchor);
        Image groupImage = GameData.getImage(34);
        owner.drawImageSection(gl, groupImage, 28, 4, 0, group * 24, 70, 24, this.anchor);
        if (pageCount <= 1) return;
        Image arrow = GameData.getImage(27);
        owner.drawImageSection(gl, arrow, 171, 8, 0, 0, 7, 16, this.anchor);
        owner.drawImageSection(gl, arrow, 228, 8, 9, 0, 7, 16, this.anchor);
    }

    private void paintSlots(Graphics gl, int x, int y) {
        // blinkPhase 0..7 shifted right and masked gives 0..3. Values 0–2 lift that slot by 1 px
        // and 3 lifts none, so the marks ripple with one resting step.
        int blink = this.blinkPhase >> 1 & 3;
        Image slotImage = GameData.getImage(18);
        for (int slot = 0; slot < 3; slot++) {
            int dy;
            if (blink == slot) {
                dy = -1;
            } else {
                dy = 0;
            }
            int sx = this.slotOffsets[slot][0];
            int sy = this.slotOffsets[slot][1];
            int sw = this.slotOffsets[slot][2];
            int sh = this.slotOffsets[slot][3];
            owner.drawImageSection(gl, slotImage, x + sx + 12, y + sy + dy, sx, sy, sw, sh, this.anchor);
        }
    }

    /**
     * The page count is items.length / 20 rounded up; for example, 43 items give 3 pages, the last
     * holding one row of 3.
     */
    public void setGroup(int group, int[] items) {
        this.groupId = group;
        int pages = items.length / 20;
        if (items.length % 20 == 0) {
            this.pageCount = pages;
        } else {
            this.pageCount = pages + 1;
        }
        this.itemPages = new int[this.pageCount][][];
        for (int page = 0; page < this.pageCount; page++) {
            this.itemPages[page] = splitPage(page, items);
        }
    }

    /**
     * Cuts up to 20 ids, starting at page × 20, into full rows of five plus one shorter row for
     * the rest; for example, 13 ids give rows of 5, 5 and 3. start walks through items across both
     * loops, and row is left at fullRows for the partial row.
     */
    public int[][] splitPage(int page, int[] items) {
        int start = page * 20;
        int count = Math.min(items.length - start, 20);
        int fullRows = count / 5;
        int remainder = count % 5;
        int rows;
        if (remainder == 0) {
            rows = fullRows;
        } else {
            rows = fullRows + 1;
        }
        int[][] result = new int[rows][];
        int row;
        for (row = 0; row < fullRows; row++) {
            int[] rowData = new int[5];
            for (int col = 0; col < 5; col++) {
                rowData[col] = items[start];
                start++;
            }
            result[row] = rowData;
        }
        if (remainder > 0) {
            int[] rowData = new int[remainder];
            for (int col = 0; col < remainder; col++) {
                rowData[col] = items[start];
                start++;
            }
            result[row] = rowData;
        }
        return result;
    }

    /**
     * Places the board one full width to the right, with four steps of −boundsWidth / 4, and
     * resets the cursor to the first cell of page 0. The cursor, HUD and page snapshot stay off
     * until slideIn completes.
     */
    private void startEntry() {
        this.stepsLeft = 4;
        this.offsetX = 0 + this.boundsWidth;
        this.stepDelta = this.boundsWidth / 4 * -1;
        this.direction = 0;
        this.pageIndex = 0;
        this.cursorPos[0] = 0;
        this.cursorPos[1] = 0;
        this.visible = 1;
        this.cursorActive = 0;
        this.moveActive = 0;
        this.infoVisible = 0;
    }

    /**
     * The item under the cursor is read before stepping, so the message box describes cell (0, 0)
     * of page 0 once the board arrives.
     */
    private int slideIn() {
        int frame = 0;
        int itemId = this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]];
        this.phase = 2;
        frame = advanceStep();
        if (frame == 1) {
            this.visible = 1;
            this.cursorActive = 1;
            this.infoVisible = 1;
            this.messageBox.clearItems();
            String text = describeItem(itemId);
            this.messageBox.setLabelId(0, -1);
            this.messageBox.setLabelId(1, 52);
            this.messageBox.setLabelText(4, text);
            this.phase = 3;
        }
        return frame;
    }

    private void startExit() {
        this.stepsLeft = 4;
        this.offsetX = 0;
        this.stepDelta = this.boundsWidth / 4;
        this.visible = 1;
        this.cursorActive = 0;
        this.moveActive = 0;
        this.infoVisible = 0;
        this.messageBox.clearItems();
    }

    private int slideOut() {
        int frame = 0;
        this.phase = 11;
        frame = advanceStep();
        if (frame == 1) {
            this.visible = 0;
            this.cursorActive = 0;
            this.phase = 0;
        }
        return frame;
    }

    private void slidePage() {
        this.phase = 9;
        if (advanceStep() == 1) {
            this.cursorActive = 1;
            this.phase = 3;
        }
    }

    /**
     * Each call uses one of four steps. For example, with boundsWidth 240 and offsetX 240 the
     * offset goes to 180, 120 and 60, and the fourth call snaps it to 0, clears the timers and the
     * page-snapshot flag, and returns 1. The snap also absorbs any remainder when boundsWidth is
     * not a multiple of 4.
     */
    private int advanceStep() {
        int frame = 0;
        this.stepsLeft--;
        if (this.stepsLeft > 0) {
            this.offsetX += this.stepDelta;
            this.shiftX += this.stepDelta;
        } else {
            this.offsetX = 0;
            this.animFrame = 0;
            this.pauseTicks = 0;
            this.waitTicks = 0;
            this.moveActive = 0;
            frame = 1;
        }
        return frame;
    }

    /**
     * previousItem lets the message box be rewritten only when the cursor lands on a different
     * item id.
     */
    private int handleInput(int key) {
        int frame = 0;
        int previousItem = this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]];
        this.phase = 3;
        this.animFrame = (this.animFrame + 1) % 16;
        this.blinkPhase = (this.blinkPhase + 1) % 8;
        if (key == 15) {
            this.cursorPos[1]++;
            if (this.cursorPos[1] >= this.itemPages[this.pageIndex].length) {
                this.cursorPos[1] = 0;
            }
            GameData.playMusic(9);
            this.animFrame = 0;
        }
        if (key == 12) {
            this.cursorPos[1]--;
            if (this.cursorPos[1] < 0) {
                this.cursorPos[1] = this.itemPages[this.pageIndex].length - 1;
            }
            GameData.playMusic(9);
            this.animFrame = 0;
        }
        // Up or down onto the short last row keeps the column within that row.
        if (this.cursorPos[0] >= this.itemPages[this.pageIndex][this.cursorPos[1]].length) {
            this.cursorPos[0] = this.itemPages[this.pageIndex][this.cursorPos[1]].length - 1;
        }
        if (key == 14) {
            this.cursorPos[0]++;
            // Moving right past the row end has three outcomes. It slides to the next page, or
            // wraps from the last page to page 0 when there are several pages, or wraps to column
            // 0 when there is only one page. startSlide runs before pageIndex changes, so it
            // snapshots the page being left.
            if (this.cursorPos[0] >= this.itemPages[this.pageIndex][this.cursorPos[1]].length) {
                if (this.pageIndex < this.pageCount - 1) {
                    startSlide(this.pageIndex, this.pageIndex + 1, 0);
                    this.pageIndex++;
                } else if (this.pageIndex > 0) {
                    startSlide(this.pageIndex, 0, 0);
                    this.pageIndex = 0;
                } else {
                    this.cursorPos[0] = 0;
                }
            }
            GameData.playMusic(9);
            this.animFrame = 0;
        }
        if (key == 13) {
            this.cursorPos[0]--;
            if (this.cursorPos[0] < 0) {
                // Mirrors the right move: previous page, a wrap from page 0 to the last page, or a
                // wrap to the row's last column when there is only one page.
                if (this.pageIndex > 0) {
                    startSlide(this.pageIndex, this.pageIndex - 1, 1);
                    this.pageIndex--;
                } else if (this.pageIndex < this.pageCount - 1) {
                    startSlide(this.pageIndex, this.pageCount - 1, 1);
                    this.pageIndex = this.pageCount - 1;
                } else {
                    this.cursorPos[0] = this.itemPages[this.pageIndex][this.cursorPos[1]].length - 1;
                }
            }
            GameData.playMusic(9);
            this.animFrame = 0;
        }
        // Only items with status bit 2 can be picked; on any other item key 16 does nothing and
        // plays no sound.
        if (key == 16 && (GameState.getStatus(this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]]) & 2) != 0) {
            this.animFrame = 0;
            this.pauseTicks = 6;
            this.waitTicks = 2;
            GameData.playMusic(10);
            this.phase = 4;
        }
        if (key == 17) {
            this.animFrame = 0;
            this.phase = 10;
            GameData.playMusic(11);
            // Returns 1 at once; the slide out is set up on the next call, in phase 10.
            frame = 1;
        }
        // Read after any page change, because startSlide has already placed the cursor on the new
        // page.
        int currentItem = this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]];
        if (previousItem != currentItem) {
            String text = describeItem(currentItem);
            this.messageBox.setLabelText(4, text);
        }
        return frame;
    }

    /**
     * Six ticks of blinking, then phase 5.
     */
    private void countDownPause() {
        this.pauseTicks--;
        if (this.pauseTicks <= 0) {
            this.phase = 5;
        }
    }

    /**
     * After two more ticks, sets up a leftward slide of the board and opens the detail panel on
     * the picked item; always returns 0.
     */
    private int endPause() {
        int frame = 0;
        this.waitTicks--;
        if (this.waitTicks <= 0) {
            this.stepsLeft = 4;
            this.stepDelta = this.boundsWidth / 4 * -1;
            this.direction = 0;
            this.offsetX = 0;
            this.animFrame = 0;
            this.pauseTicks = 0;
            this.waitTicks = 0;
            this.moveActive = 0;
            this.cursorActive = 0;
            this.infoVisible = 0;
            this.detailPanel.setVisible(1);
            this.detailPanel.setState(0);
            this.detailPanel.setSelectedIndex(this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]]);
            this.messageBox.clearItems();
            this.phase = 6;
        }
        return frame;
    }

    private void slideToDetail() {
        this.phase = 6;
        // Once the board is off to the left it is parked at −boundsWidth for phase 7, and the
        // panel moves to state 2.
        if (advanceStep() == 1) {
            this.detailPanel.setState(2);
            this.offsetX = 0 - this.boundsWidth;
            this.phase = 7;
        }
    }

    /**
     * Passes keys to the detail panel. When its getFrame returns 1, the board is set to slide back
     * in from the left, the item gets status bit 4, and flag 0x40 is set for any item other than
     * id 0.
     */
    private void runDetail(int key) {
        int itemId = this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]];
        if (this.detailPanel.getFrame(key) == 1) {
            this.stepsLeft = 4;
            this.stepDelta = this.boundsWidth / 4;
            this.direction = 1;
            this.offsetX = 0 - this.boundsWidth;
            this.animFrame = 0;
            this.pauseTicks = 0;
            this.waitTicks = 0;
            this.moveActive = 0;
            this.cursorActive = 0;
            this.infoVisible = 0;
            GameState.setStatus(itemId, GameState.getStatus(itemId) | 4);
            if (itemId != 0) {
                GameState.setFlags(GameState.getFlags() | 0x40);
            }
            this.detailPanel.setState(0);
            this.phase = 8;
        }
    }

    /**
     * Once the board is back, the message box lines are restored as in slideIn and the detail
     * panel is hidden.
     */
    private void slideBack() {
        int itemId = this.itemPages[this.pageIndex][this.cursorPos[1]][this.cursorPos[0]];
        this.phase = 8;
        if (advanceStep() == 1) {
            this.cursorActive = 1;
            this.infoVisible = 1;
            String text = describeItem(itemId);
            this.messageBox.setLabelId(0, -1);
            this.messageBox.setLabelId(1, 52);
            this.messageBox.setLabelText(4, text);
            this.detailPanel.setVisible(0);
            this.phase = 3;
        }
    }

    /**
     * Paints fromPage into the shared back buffer, then sets the new page to enter from the right
     * (dir 0) or the left (dir 1) in four steps. The cursor row is clamped to the new page's row
     * count. The column goes to the first cell for dir 0, or to the last cell of that row for dir
     * 1.
     */
    private void startSlide(int fromPage, int toPage, int dir) {
        this.direction = dir;
        this.moveActive = 1;
        this.shiftX = 0;
        this.cursorActive = 0;
        this.phase = 9;
        // snapshot the outgoing page into the back buffer so it can slide away
        paintBoard(GameCanvas2.bufferGraphics, fromPage, 0, 0);
        this.stepsLeft = 4;
        if (dir == 0) {
            this.offsetX = 0 + this.boundsWidth;
            this.stepDelta = this.boundsWidth / 4 * -1;
        } else {
            this.offsetX = 0 - this.boundsWidth;
            this.stepDelta = this.boundsWidth / 4;
        }
        if (this.cursorPos[1] >= this.itemPages[toPage].length) {
            this.cursorPos[1] = this.itemPages[toPage].length - 1;
        }
        if (this.direction == 0) {
            this.cursorPos[0] = 0;
        } else {
            this.cursorPos[0] = this.itemPages[toPage][this.cursorPos[1]].length - 1;
        }
    }

    /**
     * Puts string 18 before the item's name when status bit 2 is set, or before placeholder string
     * 163 when it is not.
     */
    private String describeItem(int itemId) {
        int status = GameState.getStatus(itemId);
        String name = this.nameProvider.getName(itemId);
        StringBuffer buffer = new StringBuffer();
        buffer.append(GameData.getString(18));
        if ((status & 2) != 0) {
            buffer.append(name);
        } else {
            buffer.append(GameData.getString(163));
        }
        return buffer.toString();
    }
}
