/*
 * Lists the items whose stored value is above zero, grouped into four tabs by a category stat, and
 * lets the player move between tabs and rows and pick one. getFrame runs a state machine: state 1
 * indexes the items and starts the panel's expand animation, state 3 handles keys, states 4 and 5
 * run hold ticks after a pick, and states 6–7 shrink and hide the panel. setItemSource and
 * setItemValues must both be called before state 1, because buildCategoryIndex reads both. paint
 * always draws the tab strip, but draws the list, the selection box and the scroll bar only once
 * the expand has finished and detailVisible is 1.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item catalogue screen: four category tabs, a scrollable item list with
 * counts, a scroll bar and open/close animations.
 */
public class CategoryListScreen extends BorderedPanel implements ScreenMetrics, Updatable {

    /**
     * Category stat values in tab order; slot i lists items whose unit stat 2 equals
     * categoryIds[i], and the value also picks the icon column (value × 24) in paint.
     */
    private int[] categoryIds = {0, 1, 3, 4};
    /**
     * Index into categoryIds; it stays -1 until the expand finishes, so no tab is highlighted and
     * no arrows are drawn before then.
     */
    private int selectedTab;
    /**
     * Index into itemsByCategory[selectedTab]; handleNavigation keeps scrollOffset <= selectedRow
     * < scrollOffset + 5 for a non-empty tab.
     */
    private int selectedRow;
    private int scrollOffset;
    /**
     * Item id picked with key 16; -1 after the expand finishes or after key 17. Read through
     * getChosenItem.
     */
    private int chosenItem;
    private int detailVisible;
    /**
     * Thumb movement per scrolled row, in hundredths of a pixel; a value <= 0 hides the scroll
     * bar.
     */
    private int scrollStep;
    private int scrollThumbHeight;
    /**
     * Per-item counts indexed by item id; an id is listed only when its entry is above zero, and
     * the entry is printed beside the item's name.
     */
    private int[] itemValues = null;
    private int[][] itemsByCategory = null;
    private ItemData itemSource = null;

    public CategoryListScreen() {
        this.selectedTab = -1;
        this.selectedRow = 0;
        this.scrollOffset = 0;
        this.scrollStep = -1;
        this.scrollThumbHeight = -1;
        this.detailVisible = 0;
    }

    /**
     * Drops the data references, so both setters must be called again before the next open.
     */
    public void release() {
        super.release();
        this.itemValues = null;
        this.itemsByCategory = null;
        this.itemSource = null;
    }

    public int getFrame(int key) {
        int frame = 0;
        // Case 1 falls through into case 2, so the first expand step runs in the same call that
        // indexes the items; case 6 likewise falls into case 7.
        switch (this.state) {
            case 1:
                startOpen();
                buildCategoryIndex();
                this.detailVisible = 0;
            case 2:
                frame = stepExpand();
                // stepExpand returns 1 on the frame the expand ends; only then are the selection,
                // timers and scroll metrics reset and key handling enabled.
                if (frame == 1) {
                    this.openMode = 0;
                    this.selectedTab = 0;
                    this.selectedRow = 0;
                    this.scrollOffset = 0;
                    this.cursorTick = 0;
                    this.holdTimer = 0;
                    this.holdTimerB = 0;
                    this.chosenItem = -1;
                    this.detailVisible = 1;
                    computeScrollMetrics();
                    this.state = 3;
                }
                break;
            case 3:
                handleNavigation(key);
                break;
            case 4:
                tickHoldA();
                break;
            case 5:
                tickHoldB();
                break;
            case 6:
                this.openMode = 1;
                this.detailVisible = 0;
                this.state = 7;
            case 7:
                frame = stepShrink();
                // When the shrink ends the screen is hidden, and getFrame returns 1 on that call.
                if (frame == 1) {
                    this.visible = 0;
                    this.openMode = 0;
                    this.selectedTab = 0;
                    this.selectedRow = 0;
                }
                break;
            default:
                break;
        }
        return frame;
    }

    /**
     * Draws the background, the centred title and the tab strip, and then, while detailVisible is
     * 1, up to five rows starting at scrollOffset.
     */
    public void paint(Graphics gl) {
        if (this.visible == 0) return;
        Image listCloth = GameData.getImage(8);
        GraphicsHelper.setColor(gl, 48085);
        owner.fillRect(gl, 0, 0, width, height);
        owner.drawImage(gl, listCloth, 0, 0, this.anchor);
        owner.drawImageAligned(gl, listCloth, 120, 0, 2, this.anchor);
        GraphicsHelper.setColor(gl, 10564352);
        Font font = GraphicsHelper.createFont(1);
        String title = GameData.getString(155);
        int titleX = (width - font.stringWidth(title)) / 2;
        owner.drawString(gl, title, titleX, 6, this.anchor);

        super.paint(gl);

        for (int slot = 0; slot < 4; slot++) {
            int cat = this.categoryIds[slot];
            int slotX = slot * 48 + 36;
            int slotY = 40;
            int srcX = cat * 24;
            int srcY = 0;
            Image slotImage;
            if (slot == this.selectedTab) {
                slotImage = GameData.getImage(30);
                // The selected icon bobs by waveTable[cursorTick], and handleNavigation cycles
                // cursorTick through 0..7.
                slotY += this.waveTable[this.cursorTick];
            } else {
                slotImage = GameData.getImage(31);
            }
            owner.drawImageSection(gl, slotImage, slotX, slotY, srcX, srcY, 24, 24, this.anchor);
        }
        Image arrow = GameData.getImage(27);
        if (this.selectedTab >= 0) {
            // The arrow halves sit 8 px left of the icon (36 − 8 = 28) and just past its 24 px
            // width (36 + 24 = 60).
            int arrowLeftX = this.selectedTab * 48 + 28;
            int arrowRightX = this.selectedTab * 48 + 60;
            int arrowY = 44;
            owner.drawImageSection(gl, arrow, arrowLeftX, arrowY, 0, 0, 8, 16, this.anchor);
            owner.drawImageSection(gl, arrow, arrowRightX, arrowY, 8, 0, 8, 16, this.anchor);
        }

        if (this.detailVisible == 0) return;
        paintScrollbar(gl);
        GraphicsHelper.setColor(gl, 10564352);
        Font listFont = GraphicsHelper.createFont(1);
        int lineHeight = listFont.getHeight();
        // At most five rows show. With more than five items scrollOffset never exceeds length − 5,
        // so scrollOffset + row stays inside the array.
        int count = Math.min(this.itemsByCategory[this.selectedTab].length, 5);
        if (count <= 0) {
            String emptyText = GameData.getString(162);
            int textX = (this.boundsWidth - listFont.stringWidth(emptyText)) / 2 + this.posX;
            int textY = (this.boundsHeight - lineHeight) / 2 + this.posY;
            owner.drawString(gl, emptyText, textX, textY, this.anchor);
        } else {
            int boxX = 32 + this.posX;
            // Rows are lineHeight + 3 apart; the box sits 4 px above the row text (6 versus 10),
            // at the selected row's place in the visible window.
            int boxY = 6 + this.posY + (lineHeight + 3) * (this.selectedRow - this.scrollOffset);
            Image boxImage = GameData.getImage(13);
            owner.drawImageSection(gl, boxImage, boxX, boxY, 0, 0, 150, 20, this.anchor);
            Image scrollArrow = GameData.getImage(27);
            owner.drawImageSection(gl, scrollArrow, boxX - 16, boxY + 8, 32, 0, 12, 16, this.anchor);
            for (int row = 0; row < count; row++) {
                int rowX = 32 + this.posX;
                int rowY = 10 + this.posY + (lineHeight + 3) * row;
                int itemId = this.itemsByCategory[this.selectedTab][this.scrollOffset + row];
                // The chosen row blinks: its text is skipped whenever holdTimer is odd.
                if (this.scrollOffset + row != this.selectedRow || (this.holdTimer & 1) == 0) {
                    StringBuffer buffer = new StringBuffer();
                    // When status bit 1 is clear, placeholder string 163 is shown instead of the
                    // item's name.
                    if ((GameState.getStatus(itemId) & 1) == 0) {
                        buffer.append(GameData.getString(163));
                    } else {
                        buffer.append(itemSource.getName(itemId));
                    }
                    buffer.append(GameData.getString(11));
                    String label = buffer.toString();
                    owner.drawString(gl, label, rowX, rowY + 0, this.anchor);
                    StringBuffer countBuffer = new StringBuffer();
                    countBuffer.append(this.itemValues[itemId]);
                    countBuffer.append("\u4e2a");
                    String countText = countBuffer.toString();
                    // The count text is right-aligned so that it ends 48 px short of the panel's
                    // right edge.
                    int countX = this.posX + this.boundsWidth - 48 - listFont.stringWidth(countText) + 0;
                    owner.drawString(gl, countText, countX, rowY + 0, this.anchor);
                }
            }
        }
    }

    public int getChosenItem() {
        return this.chosenItem;
    }

    /**
     * Handles one key per call. Keys 14 and 13 cycle the tab with wrap and reset the list to its
     * top. Keys 15 and 12 move the row with wrap and scroll the five-row window. Key 16 picks the
     * selected item if the tab has any, and key 17 cancels and starts the close.
     */
    private void handleNavigation(int key) {
        // cursorTick steps 0..7 and indexes the wave table that bobs the selected tab icon.
        this.cursorTick = (this.cursorTick + 1) % 8;
        if (key == 14) {
            this.selectedTab++;
            if (this.selectedTab >= 4) {
                this.selectedTab = 0;
            }
            this.selectedRow = 0;
            this.scrollOffset = 0;
            this.cursorTick = 0;
            GameData.playMusic(9);
            computeScrollMetrics();
        }
        if (key == 13) {
            this.selectedTab--;
            if (this.selectedTab < 0) {
                this.selectedTab = 3;
            }
            this.selectedRow = 0;
            this.scrollOffset = 0;
            this.cursorTick = 0;
            GameData.playMusic(9);
            computeScrollMetrics();
        }
        if (key == 15) {
            this.selectedRow++;
            // Moving past the last row wraps to the top and resets the window.
            if (this.selectedRow >= this.itemsByCategory[this.selectedTab].length) {
                this.selectedRow = 0;
                this.scrollOffset = 0;
            }
            if (this.selectedRow >= this.scrollOffset + 5) {
                // Scrolls just far enough that the selected row becomes the fifth visible one; for
                // example, selectedRow 7 gives scrollOffset 3.
                this.scrollOffset = Math.max(this.selectedRow - 5 + 1, 0);
            }
            GameData.playMusic(9);
        }
        if (key == 12) {
            this.selectedRow--;
            if (this.selectedRow < 0) {
                // Wrapping up from the first row selects the last row and scrolls so the last five
                // rows show, or from offset 0 if there are fewer.
                this.selectedRow = this.itemsByCategory[this.selectedTab].length - 1;
                this.scrollOffset = Math.max(this.itemsByCategory[this.selectedTab].length - 5, 0);
            }
            if (this.selectedRow < this.scrollOffset) {
                this.scrollOffset = this.selectedRow;
            }
            GameData.playMusic(9);
        }
        if (key == 16) {
            if (this.itemsByCategory[this.selectedTab].length > 0) {
                this.cursorTick = 0;
                // These timers are seeded for the hold ticks of states 4 and 5; paint blinks the
                // chosen row while holdTimer is odd.
                this.holdTimer = 5;
                this.holdTimerB = 2;
                this.chosenItem = this.itemsByCategory[this.selectedTab][this.selectedRow];
                this.state = 4;
                GameData.playMusic(10);
            } else {
                GameData.playMusic(11);
            }
        }
        if (key == 17) {
            this.chosenItem = -1;
            this.state = 6;
            GameData.playMusic(11);
        }
    }

    public void setItemSource(ItemData source) {
        this.itemSource = source;
    }

    public void setItemValues(int[] values) {
        this.itemValues = values;
    }

    /**
     * Rebuilds the per-tab lists by scanning item ids 0..129 in ascending order. An id joins tab i
     * when its unit stat 2 equals categoryIds[i] and its itemValues entry is positive. The
     * 256-slot scratch array holds all 130 candidates, and each tab gets an exact-length copy,
     * which is empty when nothing matches.
     */
    private void buildCategoryIndex() {
        int[] matches = new int[256];
        this.itemsByCategory = new int[this.categoryIds.length][];
        for (int cat = 0; cat < this.categoryIds.length; cat++) {
            int matchCount = 0;
            for (int id = 0; id < 130; id++) {
                if (this.itemSource.getUnitStat(id, 2) == this.categoryIds[cat] && this.itemValues[id] > 0) {
                    matches[matchCount] = id;
                    matchCount++;
                }
            }
            this.itemsByCategory[cat] = new int[matchCount];
            System.arraycopy(matches, 0, this.itemsByCategory[cat], 0, matchCount);
        }
    }

    /**
     * Sizes the scroll bar for the current tab, and only when the tab has more than five items.
     * For example, 10 items give span 5400, scrollStep 1080 and a 54 px thumb, so at the last
     * offset (5) the thumb top is 5 × 1080 / 100 + 84 = 138. The thumb is never shorter than 8 px.
     */
    private void computeScrollMetrics() {
        int length = this.itemsByCategory[this.selectedTab].length;
        if (length > 5) {
            int span = 54000 / length;
            this.scrollStep = span / 5;
            this.scrollThumbHeight = Math.max(8, span / 100);
        } else {
            this.scrollStep = -1;
        }
    }

    /**
     * Draws nine 12 px track pieces from y 86 and the two end caps at y 78 and y 190. It then
     * builds the thumb from a 4 px top cap, whole 12 px middle pieces, a partial piece and a 4 px
     * bottom cap. scrollThumbHeight − 5 is split into the middle pieces; for example, 54 gives
     * four pieces and a 1 px rest.
     */
    private void paintScrollbar(Graphics gl) {
        Image scrollImage = GameData.getImage(22);
        if (this.scrollStep <= 0) return;
        int trackX = 208;
        int trackY = 86;
        for (int seg = 0; seg < 9; seg++) {
            owner.drawImageSection(gl, scrollImage, trackX, trackY, 16, 8, 6, 12, this.anchor);
            trackY += 12;
        }
        owner.drawImageSection(gl, scrollImage, 203, 78, 0, 0, 16, 8, this.anchor);
        owner.drawImageRegion(gl, scrollImage, 0, 0, 16, 8, 3, 203, 190, this.anchor);
        int thumbX = 203;
        int thumbY = this.scrollOffset * this.scrollStep / 100 + 84;
        int thumbSegments = (this.scrollThumbHeight - 5) / 12;
        int thumbRest = (this.scrollThumbHeight - 5) % 12;
        owner.drawImageSection(gl, scrollImage, thumbX, thumbY, 0, 8, 16, 4, this.anchor);
        thumbY += 4;
        for (int j = 0; j < thumbSegments; j++) {
            owner.drawImageSection(gl, scrollImage, thumbX, thumbY, 0, 12, 16, 12, this.anchor);
            thumbY += 12;
        }
        if (thumbRest > 0) {
            owner.drawImageSection(gl, scrollImage, thumbX, thumbY, 0, 12, 16, thumbRest, this.anchor);
            thumbY += thumbRest;
        }
        owner.drawImageSection(gl, scrollImage, thumbX, thumbY, 0, 24, 16, 4, this.anchor);
    }
}
