/*
 * Draws a card panel that describes one selected unit and runs a small state machine for it. In
 * state 1, each getFrame call slides the panel by a fixed step until its tick counter runs out. In
 * state 2 it waits for key 16 or 17, and only 16 when expanded, and reports the press. paint fills
 * a background and draws a header and portrait; when a unit index is set it adds text and stats
 * taken from the ItemData source and from the layout table loaded at construction. Expanded mode
 * skips the lower half and draws two horizontal bars instead. setDataSource must come before
 * painting with a non-negative selected index.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardPanel extends Sprite implements ScreenMetrics, MenuLabels,
        Updatable {
    /**
     * 0 does nothing in getFrame, 1 runs the slide animation, and 2 waits for a confirm key;
     * advance switches from 1 to 2 by itself.
     */
    public int state;

    /**
     * While 0, paint returns before drawing anything.
     */
    public int visible;

    private int anchor;

    /**
     * 1 selects the compact layout with bars above and below, and limits handleKey to key 16.
     */
    private int expanded;

    /**
     * -1 means no unit: all text, portrait content, stats and the border box are skipped.
     */
    private int selectedIndex;

    /**
     * Slide steps left; with a value of N the panel moves N times and the next call ends the
     * slide.
     */
    private int timer;

    private int offsetX;

    private int offsetY;

    private int stepX;

    private int stepY;

    /**
     * Each row holds a label string id, label x and label y, then the right edge x and y of a
     * value; drawStats needs four rows, and the first three need all five columns.
     */
    private int dataTable[][] = null;

    private ItemData dataSource = null;

    public CardPanel() {
        this.state = 0;
        this.visible = 0;
        this.expanded = 0;
        this.selectedIndex = -1;
        this.timer = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.anchor = 20;
        // Loaded once here; if the entry fails to load, readIntTable yields null and drawStats
        // would fail on first use.
        this.dataTable = GameData.readIntTable(112);
    }

    public void release() {
        super.release();
        this.dataSource = null;
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    /**
     * Returns 1 when the slide ends in state 1 or a key is accepted in state 2, otherwise 0; state
     * 0 always returns 0.
     */
    public int getFrame(int keyCode) {
        int done = 0;
        switch (this.state) {
        case 1:
            done = this.advance();
            break;
        case 2:
            done = this.handleKey(keyCode);
            break;
        default:
            break;
        }
        return done;
    }

    public void paint(Graphics g) {
        int x;
        int y;
        if (this.visible == 0) {
            return;
        }
        x = this.posX + this.offsetX;
        y = this.posY + this.offsetY;
        this.drawFrame(g, x, y);
        // The bars are 2 px high and span the full screen width, one just above the panel and one
        // just below its height.
        if (this.expanded != 1) {
            return;
        }
        GraphicsHelper.setColor(g, 0xC6FF);
        owner.fillRect(g, x, y - 2, ScreenMetrics.width, 2);
        owner.fillRect(g, x, y + this.boundsHeight, ScreenMetrics.width, 2);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVisible(int on) {
        this.visible = on;
    }

    public void setExpanded(int v) {
        this.expanded = v;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setDataSource(ItemData source) {
        this.dataSource = source;
    }

    public void setTimer(int ticks) {
        this.timer = ticks;
    }

    /**
     * Only the horizontal start and step are set; offsetY and stepY keep their values.
     */
    public void setStartAndStep(int offset, int step) {
        this.offsetX = offset;
        this.stepX = step;
    }

    /**
     * Decrements before testing, so with timer 2 the first two calls move the panel and the third
     * sets state 2 and returns 1 without moving.
     */
    private int advance() {
        int done = 0;
        this.timer--;
        if (this.timer < 0) {
            this.state = 2;
            done = 1;
        } else {
            this.offsetX += this.stepX;
            this.offsetY += this.stepY;
        }
        return done;
    }

    /**
     * Both accepted cases pass track 11 to GameData.playMusic and return 1; any other key returns
     * 0 and leaves the state unchanged.
     */
    private int handleKey(int keyCode) {
        int handled = 0;
        if (this.expanded == 1) {
            if (keyCode == 16) {
                GameData.playMusic(11);
                handled = 1;
            }
        } else if (keyCode == 16 || keyCode == 17) {
            GameData.playMusic(11);
            handled = 1;
        }
        return handled;
    }

    private void drawFrame(Graphics g, int x, int y) {
        int xCount;
        int leftover;
        int tileX;
        int tileY;
        int i;
        Image panelImage;
        // The background is filled first so the images drawn on top are laid over the panel
        // colour.
        GraphicsHelper.setColor(g, 0xFFFFCB);
        owner.fillRect(g, x, y, this.boundsWidth, this.boundsHeight);
        Image headerImage = GameData.getImage(9);
        owner.drawImage(g, headerImage, x, y, this.anchor);
        owner.drawImageAligned(g, headerImage, x + 120, y + 0, 2,
                this.anchor);
        Image portraitBg = GameData.getImage(32);
        owner.drawImage(g, portraitBg, x + 10, y + 46, this.anchor);
        // Every drawing step here calls dataSource, so a non-negative index needs a source set.
        if (this.selectedIndex >= 0) {
            this.dataSource.drawFrame(g, this.selectedIndex, 1, x + 12,
                    y + 47);
            this.drawItemInfo(g, this.selectedIndex, x, y);
            this.drawTextPair(g, this.selectedIndex, 0, x + 52, y + 49);
        }
        // The compact layout stops after the top section, so the bars drawn in paint frame only
        // that part.
        if (this.expanded == 1) {
            return;
        }
        Image dividerImage = GameData.getImage(28);
        owner.drawImage(g, dividerImage, x + 2, y + 79 + 3, this.anchor);
        panelImage = GameData.getImage(29);
        // Tiles the 16x16 footer across boundsWidth and fills the remainder with a narrower slice; for
        // example a width of 240 gives 15 full tiles and no remainder.
        xCount = this.boundsWidth / 16;
        leftover = this.boundsWidth % 16;
        for (i = 0; i < xCount; i++) {
            tileX = x + 16 * i;
            tileY = y + this.boundsHeight - 32;
            owner.drawImageRegion(g, panelImage, 0, 0, 16, 16, 0, tileX,
                    tileY, this.anchor);
        }
        // After the loop i equals xCount, so the narrow slice starts right where the full tiles
        // ended.
        if (leftover > 0) {
            tileX = x + 16 * i;
            tileY = y + this.boundsHeight - 32;
            owner.drawImageRegion(g, panelImage, 0, 0, leftover, 16, 0,
                    tileX, tileY, this.anchor);
        }
        if (this.selectedIndex >= 0) {
            this.drawStats(g, this.selectedIndex, x, y);
            this.drawBorder(g, this.selectedIndex, x, y);
        }
    }

    /**
     * Draws the top row at y + 5: a label with a three-digit unit number on the left, a type and
     * level text right-aligned 12 px from the screen edge, and the unit name centred in red.
     */
    private void drawItemInfo(Graphics g, int unit, int x, int y) {
        StringBuffer buf;
        StringBuffer numBuf;
        Font font;
        String text;
        int infoX;
        int infoY;
        String typeStr;
        String nameText;
        StringBuffer infoBuf;
        String infoText;
        int kind;
        int level;
        int nameX;
        font = GraphicsHelper.createFont(1);
        buf = new StringBuffer();
        numBuf = new StringBuffer();
        // adding 1001 and dropping the first digit gives a zero-padded three-digit number
        numBuf.append(unit + 1001);
        GraphicsHelper.setColor(g, 0xA13300);
        buf.append(GameData.getString(10));
        // For unit 4 the buffer holds "1005" and substring(1) gives "005"; units 0 to 998 give
        // exactly three digits, and larger ones give more.
        buf.append(numBuf.toString().substring(1));
        text = buf.toString();
        owner.drawString(g, text, x + 12, y + 5, this.anchor);
        infoBuf = new StringBuffer();
        typeStr = GameData.getString(0);
        kind = this.dataSource.getUnitStat(unit, 1);
        level = this.dataSource.getUnitStat(unit, 2);
        // Kind 4 takes string 0 from its fifth character on; any other kind takes the single
        // character at its own index, so that index must lie inside the string.
        if (kind == 4) {
            infoBuf.append(typeStr.substring(4));
        } else {
            infoBuf.append(typeStr.substring(kind, kind + 1));
        }
        infoBuf.append("的");
        infoBuf.append(GameData.getString(1 + level));
        infoText = infoBuf.toString();
        // Right-aligned by measuring with font 1, against the screen width rather than
        // boundsWidth.
        infoX = x + ScreenMetrics.width - (font.stringWidth(infoText) + 12);
        infoY = y + 5;
        owner.drawString(g, infoText, infoX, infoY, this.anchor);
        GraphicsHelper.setColor(g, 0xFF0000);
        nameText = this.dataSource.getName(unit);
        // Centred across the full screen width, not the panel width.
        nameX = x + (ScreenMetrics.width - font.stringWidth(nameText)) / 2;
        owner.drawString(g, nameText, nameX, y + 5, this.anchor);
    }

    /**
     * Draws the first two strings of the returned group, the second 18 px below the first, so the
     * array must hold at least two entries.
     */
    private void drawTextPair(Graphics g, int unit, int group, int x, int y) {
        String texts[] = this.dataSource.getUnitNameParts(unit, group);
        GraphicsHelper.setColor(g, 0xA13300);
        owner.drawString(g, texts[0], x, y, this.anchor);
        owner.drawString(g, texts[1], x, y + 18, this.anchor);
    }

    /**
     * Shows three values: the score capped at 9999, unit info 2, and a cost that is -1 when unit
     * stat 2 equals 5; -1 is printed as "-".
     */
    private void drawStats(Graphics g, int unit, int x, int y) {
        String text;
        int rightX;
        int useY;
        int i;
        int j;
        int k;
        int value[] = new int[3];
        Font font = GraphicsHelper.createFont(1);
        value[0] = Math.min(GameState.getScore(unit), 9999);
        value[1] = this.dataSource.getUnitInfo(unit, 2);
        if (this.dataSource.getUnitStat(unit, 2) == 5) {
            value[2] = -1;
        } else {
            // take the first non-negative cost, searching from slot 3 down
            k = 3;
            do {
                // With costs {5, 8, 40, -1} in slots 0 to 3, slot 3 is skipped and 40 is kept; if
                // every slot is negative, the slot 0 value remains and prints as "-".
                value[2] = this.dataSource.getUnitCost(unit, k);
            } while (--k >= 0 && value[2] < 0);
        }
        GraphicsHelper.setColor(g, 0xA13300);
        // Four labels but only three values; labels and values from the third row on are drawn 1
        // px lower.
        for ( i = 0; i < 4; i++) {
            text = GameData.getString(dataTable[ i][0]);
            rightX = x + dataTable[ i][1];
            useY = y + dataTable[ i][2];
            if (i >= 2) {
                ++useY;
            }
            owner.drawString(g, text, rightX, useY, this.anchor);
        }
        GraphicsHelper.setColor(g, 0xFF0000);
        for ( j = 0; j < 3; j++) {
            StringBuffer buf = new StringBuffer();
            if (value[j] < 0) {
                buf.append("-");
            } else {
                buf.append(value[j]);
            }
            text = buf.toString();
            // Values are right-aligned so they end at the x given in column 3 of the row.
            rightX = x + dataTable[j][3] - font.stringWidth(text);
            useY = y + dataTable[j][4];
            if (j >= 2) {
                ++useY;
            }
            owner.drawString(g, text, rightX, useY, this.anchor);
        }
    }

    /**
     * Draws a framed box below the card from pieces of image 25. A 200 x 64 white interior sits at
     * (x + 20, y + 154). Top and bottom edges are tiled in 12 px strips, and the left and right
     * sides in 13 px strips. Four 16 px corners go over the ends, then a decoration from image 19
     * and two text pairs inside.
     */
    private void drawBorder(Graphics g, int unit, int x, int y) {
        int stepY;
        int restY;
        Image borderImage;
        int startX;
        int startY;
        int i;
        int count;
        int stepX;
        int restX;
        borderImage = GameData.getImage(25);
        GraphicsHelper.setColor(g, 0xFFFFFF);
        owner.fillRect(g, x + 8 + 12, y + 140 + 14, 200, 64);
        stepX = 12;
        // 200 / 12 gives 16 strips, covering 192 px from x + 24.
        count = 200 / 12;
        restX = 0;
        startX = x + 8 + 16;
        startY = y + 140;
        for (i = 0; i < count; i++) {
            owner.drawImageSection(g, borderImage, startX, startY, 11, 0,
                    stepX, 14, this.anchor);
            owner.drawImageSection(g, borderImage, startX, startY + 78, 11,
                    19, stepX, 13, this.anchor);
            startX += stepX;
        }
        if (restX > 0) {
            owner.drawImageSection(g, borderImage, startX, startY, 10, 0,
                    restX, 14, this.anchor);
            owner.drawImageSection(g, borderImage, startX, startY + 78, 11,
                    19, restX, 13, this.anchor);
        }
        stepY = 13;
        // 64 / 13 gives 4 full strips of 52 px, and restY of 12 covers the rest of the 64 px
        // height.
        count = 64 / 13;
        restY = 64 % 13;
        startX = x + 8;
        startY = y + 140 + 14;
        for (i = 0; i < count; i++) {
            owner.drawImageSection(g, borderImage, startX, startY, 0, 11,
                    12, stepY, this.anchor);
            owner.drawImageSection(g, borderImage, startX + 212, startY, 20,
                    11, 12, stepY, this.anchor);
            startY += stepY;
        }
        if (restY > 0) {
            owner.drawImageSection(g, borderImage, startX, startY, 0, 11,
                    12, restY, this.anchor);
            owner.drawImageSection(g, borderImage, startX + 212, startY, 20,
                    11, 12, restY, this.anchor);
        }
        // Corners come after the tiled edges so they overlap the strip ends.
        owner.drawImageSection(g, borderImage, x + 8, y + 140, 0, 0, 16,
                14, this.anchor);
        owner.drawImageSection(g, borderImage, x + 216, y + 140, 16, 0,
                16, 14, this.anchor);
        owner.drawImageSection(g, borderImage, x + 8, y + 218, 0, 19, 16,
                13, this.anchor);
        owner.drawImageSection(g, borderImage, x + 216, y + 218, 16, 19,
                16, 13, this.anchor);
        Image diamondImage = GameData.getImage(19);
        owner.drawImageSection(g, diamondImage, x + 18, y + 134, 0,
                15 * 1, 34, 12, this.anchor);
        // Text groups 1 and 2 are placed at y + 147 and y + 188, inside the box.
        this.drawTextPair(g, unit, 1, x + 22, y + 152 - 5);
        this.drawTextPair(g, unit, 2, x + 22, y + 193 - 5);
    }
}
