/*
 * Shows a full-screen statistics view with a title bar, a page counter and one of four pages of
 * totals and counters read from GameState, with animated panels on pages 1 to 3. getFrame
 * dispatches on mode: 0 ignores input, 1 handles keys, and 2 steps the slide started by a page
 * change. A page change first renders the old page into the shared offscreen buffer of
 * GameCanvas2. paint then draws the new page at slideX and that snapshot at trailX, and both move
 * by stepX each frame. loadPanels must create both panels before pages 1 to 3 are drawn, and
 * setFormatter must be called before page 0, because those paths dereference them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Four-tab score screen that slides between tabs; getFrame returns 1 only on exit (key 17), as
 * its caller closes the screen on 1. The end of a slide goes back to taking keys.
 */
public class ScoreScreen extends Sprite implements ScreenMetrics, Updatable
{
    /**
     * Input mode read by getFrame: 0 idle, 1 keys, 2 slide in progress; advance moves 2 back to 1.
     */
    public int mode;
    /**
     * paint draws nothing while this is 0, and the constructor starts it at 0, so the caller has
     * to set it.
     */
    public int visible;
    /**
     * Anchor passed to every draw call; in MIDP, 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
     */
    public int anchor;
    /**
     * Page index 0 to 3; startSlide sets it to the target page only after snapshotting the old
     * one.
     */
    public int tab;
    /**
     * Set by startSlide; while nonzero, paint also draws the offscreen snapshot at the trail
     * offset.
     */
    public int animating;
    /**
     * drawPageCounter returns early when this is 0.
     */
    public int active;
    /**
     * Slide steps left; startSlide sets 4, and advance ends the slide once this drops below 0.
     */
    public int frames;
    /**
     * Offset of the current page from posX/posY; stepX and stepY are added to it on each slide
     * step.
     */
    public int slideX;
    public int slideY;
    public int stepX;
    public int stepY;
    public SaveData save = null;
    public GameState stats = null;
    /**
     * Offset of the old-page snapshot, moved by the same step as slideX so both pages travel
     * together.
     */
    public int trailX;
    public int trailY;
    public Font font = null;
    /**
     * Supplies the skill name in drawScore; set through setFormatter.
     */
    public ItemData formatter = null;
    /**
     * Animated panels drawn on pages 1 to 3; null until loadPanels creates them.
     */
    public AnimatedSprite leftPanel = null;
    public AnimatedSprite rightPanel = null;

    public ScoreScreen()
    {
        this.save = SaveData.getInstance();
        this.stats = GameState.getInstance();
        this.anchor = 20;
        this.frames = 0;
        this.slideX = 0;
        this.slideY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.mode = 0;
        this.visible = 0;
        this.animating = 0;
        this.active = 1;
        this.font = GraphicsHelper.createFont(1);
    }

    /**
     * Each panel is released before it is dropped so its own resources go too; the null checks
     * cover a panel that loadPanels skipped or never created.
     */
    public void release()
    {
        super.release();
        this.save = null;
        this.stats = null;
        this.font = null;
        if (this.leftPanel != null)
        {
            this.leftPanel.release();
            this.leftPanel = null;
        }
        if (this.rightPanel != null)
        {
            this.rightPanel.release();
            this.rightPanel = null;
        }
    }

    /**
     * In mode 2 keys are ignored and each call moves the slide one step, so a new page change
     * cannot start in the middle of a slide.
     */
    public int getFrame(int key)
    {
        int action = 0;
        switch (this.mode)
        {
            case 0:
                break;
            case 1:
                action = handleKey(key);
                break;
            case 2:
                advance();
                break;
        }
        return action;
    }

    /**
     * Draw order matters: the new page at its slide offset goes first, then the old-page snapshot
     * over it, then the header and page counter, which stay fixed because they ignore the slide
     * offsets.
     */
    public void paint(Graphics g)
    {
        if (this.visible != 0)
        {
            int px = this.posX + this.slideX;
            int py = this.posY + this.slideY;
            drawTab(g, this.tab, px, py);
            if (this.animating != 0)
            {
                int sx = this.posX + this.trailX;
                int sy = this.posY + this.trailY;
                this.owner.drawImage(g, GameCanvas2.buffer, sx, sy, this.anchor);
            }
            Image headerImage = GameData.getImage(10);
            this.owner.drawImage(g, headerImage, 0, 0, this.anchor);
            this.owner.drawImageAligned(g, headerImage, 120, 0, 2, this.anchor);
            GraphicsHelper.setColor(g, 10564352);
            String title = GameData.getString(157);
            // Centres the title across boundsWidth; for example, a width of 240 and a 100 px title
            // give x = 70.
            int tx = (this.boundsWidth - this.font.stringWidth(title)) / 2;
            this.owner.drawString(g, title, tx, 5, this.anchor);
            drawPageCounter(g, this.tab, 4);
            if (this.tab != 0)
            {
                // Panels sit 200,200 from the sliding page origin, the left one 10 px right of
                // that and the right one 10 px left, the same spots drawSummary uses for the
                // snapshot.
                int panelX = this.posX + this.slideX + 200;
                int panelY = this.posY + this.slideY + 200;
                this.leftPanel.setOrigin(panelX + 10, panelY);
                this.leftPanel.draw(g, this.owner);
                this.rightPanel.setOrigin(panelX - 10, panelY);
                this.rightPanel.draw(g, this.owner);
            }
        }
    }

    /**
     * Panels advance one animation frame on every call, whether or not a key was pressed. Key 14
     * moves to the next page and key 13 to the previous one, wrapping between 3 and 0; key 17
     * returns 1.
     */
    public int handleKey(int key)
    {
        int oldTab = this.tab;
        int action = 0;
        if (this.leftPanel != null)
        {
            this.leftPanel.advanceFrame();
        }
        if (this.rightPanel != null)
        {
            this.rightPanel.advanceFrame();
        }
        if (key == 14)
        {
            this.tab++;
            if (this.tab >= 4)
            {
                this.tab = 0;
            }
            GameData.playMusic(9);
            // Direction 0 makes the new page enter from the right, including on the wrap from page
            // 3 to page 0.
            startSlide(oldTab, this.tab, 0);
        }
        if (key == 13)
        {
            this.tab--;
            if (this.tab < 0)
            {
                this.tab = 3;
            }
            GameData.playMusic(9);
            startSlide(oldTab, this.tab, 1);
        }
        if (key == 17)
        {
            GameData.playMusic(11);
            action = 1;
        }
        return action;
    }

    /**
     * Clears the page area first so nothing from an earlier page or slide position remains. Pages
     * 1 to 3 also pick the panel sequences: left 25 for totals, 26 for both counter pages, right
     * 0. Because this also runs when the snapshot is drawn, the sequence follows whichever page
     * was drawn last.
     */
    public void drawTab(Graphics g, int tab, int x, int y)
    {
        GraphicsHelper.setColor(g, 16777163);
        this.owner.fillRect(g, x, y, this.boundsWidth, this.boundsHeight);
        switch (tab)
        {
            case 0:
                drawScore(g, x, y);
                break;
            case 1:
                drawTotals(g, x, y);
                this.leftPanel.selectSequence(25);
                this.rightPanel.selectSequence(0);
                break;
            case 2:
                drawTopScores(g, x, y);
                this.leftPanel.selectSequence(26);
                this.rightPanel.selectSequence(0);
                break;
            case 3:
                drawBottomScores(g, x, y);
                this.leftPanel.selectSequence(26);
                this.rightPanel.selectSequence(0);
                break;
        }
    }

    /**
     * With frames at 4 from startSlide, the first four calls leave 3, 2, 1, 0 and move each time,
     * and the fifth reaches -1 and returns to mode 1. For a width of 240 entering from the right,
     * slideX goes 240, 180, 120, 60, 0 while trailX goes from 0 to -240.
     */
    public int advance()
    {
        int action = 0;
        this.frames--;
        if (this.frames < 0)
        {
            action = 1;
            this.mode = 1;
        }
        else
        {
            this.slideX += this.stepX;
            this.slideY += this.stepY;
            this.trailX += this.stepX;
            this.trailY += this.stepY;
        }
        return action;
    }

    /**
     * Draws a nine-slice box from a 48×48 sheet (image 6 + type): 16 px corners from the sheet's
     * corners, edges tiled from its middle row and column, and a partial tile for any leftover
     * length. Example: w 182 leaves 150 inner px, which gives nine 16 px top and bottom tiles plus
     * a 6 px piece; h 46 leaves 14 px, which gives no full side tiles and one 14 px piece.
     */
    public void drawFrame(Graphics g, int type, int x, int y, int w, int h)
    {
        Image section = GameData.getImage(6 + type);
        GraphicsHelper.setColor(g, 16777215);
        this.owner.fillRect(g, x + 16, y + 16, w - 32, h - 32);
        int hTiles = (w - 32) / 16;
        int hRemain = (w - 32) % 16;
        int tx = x + 16;
        int bottomY = y + h - 16;
        for (int i = 0; i < hTiles; i++)
        {
            this.owner.drawImageSection(g, section, tx, y, 16, 0, 16, 16, this.anchor);
            this.owner.drawImageSection(g, section, tx, bottomY, 16, 32, 16, 16, this.anchor);
            tx += 16;
        }
        if (hRemain > 0)
        {
            this.owner.drawImageSection(g, section, tx, y, 16, 0, hRemain, 16, this.anchor);
            this.owner.drawImageSection(g, section, tx, bottomY, 16, 32, hRemain, 16, this.anchor);
        }
        int vTiles = (h - 32) / 16;
        int vRemain = (h - 32) % 16;
        int rightX = x + w - 16;
        int ty = y + 16;
        for (int j = 0; j < vTiles; j++)
        {
            this.owner.drawImageSection(g, section, x, ty, 0, 16, 16, 16, this.anchor);
            this.owner.drawImageSection(g, section, rightX, ty, 32, 16, 16, 16, this.anchor);
            ty += 16;
        }
        if (vRemain > 0)
        {
            this.owner.drawImageSection(g, section, x, ty, 0, 16, 16, vRemain, this.anchor);
            this.owner.drawImageSection(g, section, rightX, ty, 32, 16, 16, vRemain, this.anchor);
        }
        // Corners are drawn last so they cover the ends of the edge tiles.
        this.owner.drawImageSection(g, section, x, y, 0, 0, 16, 16, this.anchor);
        this.owner.drawImageSection(g, section, rightX, y, 32, 0, 16, 16, this.anchor);
        this.owner.drawImageSection(g, section, x, bottomY, 0, 32, 16, 16, this.anchor);
        this.owner.drawImageSection(g, section, rightX, bottomY, 32, 32, 16, 16, this.anchor);
    }

    public void setFrames(int frames)
    {
        this.frames = frames;
    }

    public void setOffset(int offset, int step)
    {
        // Sets the vertical slide offset and step.
        this.slideY = offset;
        this.stepY = step;
    }

    public void setFormatter(ItemData formatter)
    {
        this.formatter = formatter;
    }

    public void drawSummary(Graphics g, int tab, int posX, int posY)
    {
        drawTab(g, tab, 0, 0);
        if (tab != 0)
        {
            this.leftPanel.setOrigin(210, 200);
            this.leftPanel.draw(g, this.owner);
            this.rightPanel.setOrigin(190, 200);
            this.rightPanel.draw(g, this.owner);
        }
    }

    /**
     * The snapshot of oldTab has to be drawn before tab changes, because paint draws tab fresh and
     * relies on the buffer for the outgoing page. The new page starts one full width off screen on
     * the side it enters from and moves a quarter width per step, and trailX restarts at 0 so the
     * snapshot begins where the old page was.
     */
    public void startSlide(int oldTab, int newTab, int dir)
    {
        this.animating = 1;
        this.trailX = 0;
        this.mode = 2;
        drawSummary(GameCanvas2.bufferGraphics, oldTab, 0, 0);
        this.frames = 4;
        if (dir == 0)
        {
            this.slideX = 0 + this.boundsWidth;
            this.stepX = (this.boundsWidth / 4) * -1;
        }
        else
        {
            this.slideX = 0 - this.boundsWidth;
            this.stepX = this.boundsWidth / 4;
        }
        this.tab = newTab;
    }

    /**
     * Draws the bottom strip: a floor tiled in 12 px columns across ScreenMetrics.width (240 gives
     * 20 columns and no remainder), an icon, two arrow pieces, label string 58 and the page/total
     * text. With DeviceInfo.fontSize 1 the arrows sit 5 px further left, and the text is not
     * lifted by the 3 px used for other sizes.
     */
    public void drawPageCounter(Graphics g, int page, int total)
    {
        StringBuffer buff = new StringBuffer();
        if (this.active == 0)
        {
            return;
        }
        int tiles = ScreenMetrics.width / 12;
        int remain = ScreenMetrics.width % 12;
        Image floor = GameData.getImage(7);
        int i;
        for (i = 0; i < tiles; i++)
        {
            this.owner.drawImageSection(g, floor, i * 12, 216, 24, 2, 12, 19, this.anchor);
            this.owner.drawImageSection(g, floor, i * 12, 211, 24, 2, 12, 14, this.anchor);
        }
        if (remain > 0)
        {
            this.owner.drawImageSection(g, floor, i * 12, 216, 24, 2, remain, 19, this.anchor);
        }
        this.owner.drawImageSection(g, floor, 6, 212, 36, 0, 24, 24, this.anchor);
        Image arrowImage = GameData.getImage(27);
        switch (DeviceInfo.fontSize)
        {
            default:
                this.owner.drawImageSection(g, arrowImage, 167, 216, 0, 0, 7, 16, this.anchor);
                this.owner.drawImageSection(g, arrowImage, 228, 216, 9, 0, 7, 16, this.anchor);
                break;
            case 1:
                this.owner.drawImageSection(g, arrowImage, 162, 216, 0, 0, 7, 16, this.anchor);
                this.owner.drawImageSection(g, arrowImage, 223, 216, 9, 0, 7, 16, this.anchor);
                break;
        }
        GraphicsHelper.setColor(g, 10564352);
        // Centres text vertically in the 24 px band that starts at y 214; a 16 px font gives 218.
        int textY = ((24 - this.font.getHeight()) / 2) + 214;
        String counter = GameData.getString(58);
        switch (DeviceInfo.fontSize)
        {
            default:
                this.owner.drawString(g, counter, 32, textY + -3, this.anchor);
                break;
            case 1:
                this.owner.drawString(g, counter, 32, textY + 0, this.anchor);
                break;
        }
        // Any number below 10 gets string 19 in front of it, so page 0 of 4 builds string 19,
        // "1/", string 19, "4".
        if (page + 1 < 10)
        {
            buff.append(GameData.getString(19));
        }
        buff.append(page + 1);
        buff.append('/');
        if (total < 10)
        {
            buff.append(GameData.getString(19));
        }
        buff.append(total);
        String text = buff.toString();
        switch (DeviceInfo.fontSize)
        {
            default:
                this.owner.drawString(g, text, 180, textY + -3, this.anchor);
                break;
            case 1:
                this.owner.drawString(g, text, 180, textY + 0, this.anchor);
                break;
        }
    }

    /**
     * Page 0 shows a framed title box with the formatter's name for the selected skill followed by
     * the title string for the farmer's world. Below it come either the next-level labels with the
     * points needed (level below 21) or string 117, plus an icon chosen by the same test.
     */
    public void drawScore(Graphics g, int x, int y)
    {
        drawFrame(g, 18, x + 29, y + 93, 182, 46);
        GraphicsHelper.setColor(g, 39168);
        int skill = GameState.getSelected();
        int world = SaveData.getFarmer();
        StringBuffer name = new StringBuffer();
        name.append(this.formatter.getName(skill));
        name.append(GameData.getString(83 + GameState.getTitle(world)));
        String title = name.toString();
        int sw = this.font.stringWidth(title);
        int sh = this.font.getHeight();
        // Centres the title inside the 182×46 frame drawn at offset 29,93.
        int sx = x + ((182 - sw) / 2) + 29;
        int sy = y + ((46 - sh) / 2) + 93;
        this.owner.drawString(g, title, sx, sy, this.anchor);
        GraphicsHelper.setColor(g, 10564352);
        int imageOffset;
        if (GameState.getLevel() < 21)
        {
            StringBuffer nextBuffer = new StringBuffer();
            nextBuffer.append(GameData.getString(165));
            String nextMessage = nextBuffer.toString();
            int labelWidth = this.font.stringWidth(nextMessage);
            // labelX comes from the first label's width and is reused for the second label, so
            // both lines start at the same x.
            int labelX = x + ((this.boundsWidth - labelWidth) / 2);
            this.owner.drawString(g, nextMessage, labelX, y + 160, this.anchor);
            StringBuffer pointsBuffer = new StringBuffer();
            pointsBuffer.append(GameData.getString(166));
            String pointsMessage = pointsBuffer.toString();
            labelWidth = this.font.stringWidth(pointsMessage);
            this.owner.drawString(g, pointsMessage, labelX, y + 184, this.anchor);
            GraphicsHelper.setColor(g, 16724787);
            StringBuffer neededBuffer = new StringBuffer();
            neededBuffer.append(GameState.getPointsNeeded());
            String pointsNeeded = neededBuffer.toString();
            // The needed-points number is drawn straight after the second label, using that
            // label's width.
            this.owner.drawString(g, pointsNeeded, labelX + labelWidth, y + 184, this.anchor);
            imageOffset = 33;
        }
        else
        {
            String gameOverMessage = GameData.getString(117);
            int gameOverWidth = this.font.stringWidth(gameOverMessage);
            int gameOverX = x + ((this.boundsWidth - gameOverWidth) / 2);
            this.owner.drawString(g, gameOverMessage, gameOverX, y + 172, this.anchor);
            imageOffset = 30;
        }
        // imageOffset 33 selects image 39 before the final level, and 30 selects image 36 after
        // it.
        Image icon = GameData.getImage(6 + imageOffset);
        this.owner.drawImage(g, icon, x + 96, y + 38, this.anchor);
    }

    /**
     * Page 1 caps its values at nine digits for the first two and seven for the rest, and
     * right-aligns them so their right edge sits at x + 152. The second row shows total score 3,
     * and the three rows below show totals 0, 1 and 2 in that order.
     */
    public void drawTotals(Graphics g, int x, int y)
    {
        int[] counters = new int[5];
        counters[0] = Math.min(GameState.getPoints(), 999999999);
        counters[1] = Math.min(GameState.getTotalScore(3), 999999999);
        counters[2] = Math.min(GameState.getTotalScore(0), 9999999);
        counters[3] = Math.min(GameState.getTotalScore(1), 9999999);
        counters[4] = Math.min(GameState.getTotalScore(2), 9999999);
        int h = this.font.getHeight();
        GraphicsHelper.setColor(g, 10564352);
        this.owner.drawString(g, GameData.getString(183), x + 18, y + 64, this.anchor);
        this.owner.drawString(g, GameData.getString(184), x + 18, y + 106, this.anchor);
        int iy = y + 128;
        for (int i = 0; i < 3; i++)
        {
            this.owner.drawString(g, GameData.getString(185 + i), x + 30, iy, this.anchor);
            iy += h + 10;
        }
        GraphicsHelper.setColor(g, 16724787);
        StringBuffer pointsBuffer = new StringBuffer();
        pointsBuffer.append(counters[0]);
        String pointsText = pointsBuffer.toString();
        int pointsX = x + 152 - this.font.stringWidth(pointsText);
        this.owner.drawString(g, pointsText, pointsX, y + 64, this.anchor);
        StringBuffer totalBuffer = new StringBuffer();
        totalBuffer.append(counters[1]);
        String totalText = totalBuffer.toString();
        int valueX = x + 152 - this.font.stringWidth(totalText);
        this.owner.drawString(g, totalText, valueX, y + 106, this.anchor);
        // Value rows start at y + 128 and advance by h + 10, the same as the label loop, so each
        // value lines up with labels 185 to 187.
        for (int valueY = y + 128, row = 0; row < 3; row++)
        {
            StringBuffer valueBuffer = new StringBuffer();
            valueBuffer.append(counters[row + 2]);
            String value = valueBuffer.toString();
            valueX = x + 152 - this.font.stringWidth(value);
            this.owner.drawString(g, value, valueX, valueY, this.anchor);
            valueY += h + 10;
        }
    }

    /**
     * Page 2 shows every counter except the last three, labelled with strings from 188 upward.
     * Values are capped at seven digits and right-aligned at x + 164, with rows h + 9 apart.
     */
    public void drawTopScores(Graphics g, int x, int y)
    {
        int[] counters = GameState.getCounters();
        GraphicsHelper.setColor(g, 10564352);
        int h = this.font.getHeight();
        int iy = y + 53;
        for (int i = 0; i < counters.length - 3; i++)
        {
            this.owner.drawString(g, GameData.getString(188 + i), x + 18, iy, this.anchor);
            iy += h + 9;
        }
        GraphicsHelper.setColor(g, 16724787);
        iy = y + 53;
        for (int i = 0; i < counters.length - 3; i++)
        {
            StringBuffer text = new StringBuffer();
            text.append(Math.min(counters[i], 9999999));
            String label = text.toString();
            int ix = x + 164 - this.font.stringWidth(label);
            this.owner.drawString(g, label, ix, iy, this.anchor);
            iy += h + 9;
        }
    }

    /**
     * Page 3 shows the last three counters. Labels keep the 188 + index numbering, so they carry
     * on from page 2 while the rows restart at y + 53. With 10 counters, page 2 shows indexes 0 to
     * 6 and page 3 shows 7 to 9.
     */
    public void drawBottomScores(Graphics g, int x, int y)
    {
        int[] counters = GameState.getCounters();
        GraphicsHelper.setColor(g, 10564352);
        int h = this.font.getHeight();
        int iy = y + 53;
        for (int i = counters.length - 3; i < counters.length; i++)
        {
            this.owner.drawString(g, GameData.getString(188 + i), x + 18, iy, this.anchor);
            iy += h + 9;
        }
        GraphicsHelper.setColor(g, 16724787);
        iy = y + 53;
        for (int i = counters.length - 3; i < counters.length; i++)
        {
            StringBuffer text = new StringBuffer();
            text.append(Math.min(counters[i], 9999999));
            String label = text.toString();
            int ix = x + 164 - this.font.stringWidth(label);
            this.owner.drawString(g, label, ix, iy, this.anchor);
            iy += h + 9;
        }
    }

    /**
     * A negative index skips that panel. Each panel reads its parts from stream 76 + left or 80 +
     * right and its sequences from the shared stream 78 or 82, then takes getType() consecutive
     * images starting at 2 + left or 4 + right. Any exception ends loading silently, and a panel
     * already assigned stays in place even if its reading did not finish.
     */
    public void loadPanels(int left, int right)
    {
        try
        {
            if (left >= 0)
            {
                this.leftPanel = new AnimatedSprite();
                DataInputStream stream = GameData.openStream(76 + left);
                this.leftPanel.readParts(stream);
                stream.close();
                stream = GameData.openStream(78);
                this.leftPanel.readSequences(stream);
                stream.close();
                int size = this.leftPanel.getType();
                Image[] frames = new Image[size];
                for (int i = 0; i < size; i++)
                {
                    frames[i] = GameData.getImage(2 + left + i);
                }
                this.leftPanel.setFrames(frames);
                this.leftPanel.playSequence(0);
            }
            if (right >= 0)
            {
                this.rightPanel = new AnimatedSprite();
                DataInputStream stream = GameData.openStream(80 + right);
                this.rightPanel.readParts(stream);
                stream.close();
                stream = GameData.openStream(82);
                this.rightPanel.readSequences(stream);
                stream.close();
                int size = this.rightPanel.getType();
                Image[] frames = new Image[size];
                for (int i = 0; i < size; i++)
                {
                    frames[i] = GameData.getImage(4 + right + i);
                }
                this.rightPanel.setFrames(frames);
                this.rightPanel.playSequence(0);
            }
        }
        catch (Exception e)
        {
        }
    }
}
