/*
 * Shows a paged list of text rows, three per page, over a bordered panel that also shows a farmer
 * picture and a dog picture chosen from the saved game. On the page that starts at row 3 it also
 * shows a three-line summary column. setItems and setSummary supply the text before painting.
 * getFrame passes keys to handleKey in mode 1 and calls advance in mode 2. handleKey moves forward
 * one page per confirm key and returns 1 when pressed on the last page, and release frees the
 * images the constructor loaded and drops both text arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckInPanel extends ScoreScreen implements MenuLabels,Updatable
{
    /**
     * Index of the first row on the current page; it moves in steps of 3 and setItems resets it to
     * 0.
     */
    private int offset;
    private String[] summaries;
    /**
     * Row count given to setItems; handleKey compares offset with total - 3 to find the last page.
     */
    private int total;
    private String[] items;
    
    public CheckInPanel() {
        this.items = null;
        this.summaries = null;
        this.offset = 0;
        this.total = 0;
        // Images 70 to 73 stay loaded while the panel exists, and release frees the same range.
        GameData.loadImageRange(70, 73);
        // There are exactly three summary slots, matching the three rows drawn on each page.
        this.summaries = new String[3];
    }
    
    @Override
    public void release() {
        super.release();
        GameData.releaseImageRange(70, 73);
        this.items = null;
        this.summaries = null;
    }
    
    public int getFrame(final int key) {
        // Modes other than 1 and 2 do nothing and return 0.
        int result = 0;
        switch (this.mode) {
            case 1: {
                result = this.handleKey(key);
                break;
            }
            case 2: {
                result = this.advance();
                break;
            }
        }
        return result;
    }
    
    public void paint(final Graphics graphics) {
        final int x = this.posX + this.slideX;
        final int y = this.posY + this.slideY;
        if (this.visible == 0) {
            return;
        }
        this.drawBackground(graphics, x, y);
        this.drawRows(graphics, x, y);
    }
    
    public int handleKey(final int key) {
        int result = 0;
        // Keys 16 and 18 both act as confirm. With total 6, the first press moves offset from 0 to
        // 3, and the second returns 1 because 3 is not below 6 - 3; the sound plays in both cases.
        if (key == 16 || key == 18) {
            if (this.offset < this.total - 3) {
                this.offset += 3;
            }
            else {
                result = 1;
            }
            GameData.playMusic(10);
        }
        return result;
    }
    
    @Override
    public void setBounds(final int x, final int y, final int w, final int h) {
        // tab is set to -1 before the base class applies the new bounds.
        this.tab = -1;
        super.setBounds(x, y, w, h);
    }
    
    public void drawBackground(final Graphics graphics, final int x, final int y) {
        this.drawBorder(graphics, x, y);
        final Image image = GameData.getImage(70);
        final int dogX = 88;
        this.owner.drawImage(graphics, image, x + 16, y + 42, this.anchor);
        Image dogImage;
        int dogY;
        // The dog and farmer pictures each have two variants, and each variant carries its own
        // drawing offset.
        if (SaveData.getDog() == 0) {
            dogImage = GameData.getImage(73);
            dogY = 122;
        }
        else {
            dogImage = GameData.getImage(74);
            dogY = 120;
        }
        this.owner.drawImage(graphics, dogImage, x + dogX, y + dogY, this.anchor);
        Image characterImage;
        int characterX;
        int characterY;
        if (SaveData.getFarmer() == 0) {
            characterImage = GameData.getImage(71);
            characterX = 106;
            characterY = 43;
        }
        else {
            characterImage = GameData.getImage(72);
            characterX = 112;
            characterY = 42;
        }
        this.owner.drawImage(graphics, characterImage, x + characterX, y + characterY, this.anchor);
    }
    
    public void setItems(final int total, final String[] items) {
        // Resets to the first page. items must hold at least offset + 3 strings for every page
        // handleKey can reach, because drawRows reads three entries without a length check.
        this.offset = 0;
        this.total = total;
        this.items = items;
    }
    
    /**
     * Builds the three right-aligned summary strings. The first gets the 日 suffix, the second is
     * the bare number, and the third is unitName followed by unlockName.
     */
    public void setSummary(final int days, final int points, final String unitName, final String unlockName) {
        // summaries is null after release, so this works only between construction and release.
        final StringBuffer daysBuffer = new StringBuffer();
        daysBuffer.append(days);
        daysBuffer.append("日");
        this.summaries[0] = daysBuffer.toString();
        final StringBuffer pointsBuffer = new StringBuffer();
        pointsBuffer.append(points);
        this.summaries[1] = pointsBuffer.toString();
        final StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append(unitName);
        nameBuffer.append(unlockName);
        this.summaries[2] = nameBuffer.toString();
    }
    
    private void drawRows(final Graphics graphics, final int x, final int y) {
        // Rows are spaced font height plus 6 pixels apart, starting 150 pixels below the panel
        // top; with a 16-pixel font the rows sit at 150, 172 and 194.
        final int rowHeight = this.font.getHeight() + 6;
        GraphicsHelper.setColor(graphics, 10564352);
        for (int i = 0; i < 3; ++i) {
            this.owner.drawString(graphics, this.items[this.offset + i], x + 18, y + (rowHeight * i + 150), this.anchor);
        }
        // the summary column is shown only on the second page
        if (this.offset == 3) {
            GraphicsHelper.setColor(graphics, 16724787);
            for (int j = 0; j < 3; ++j) {
                // Each summary is right-aligned so that it ends 16 pixels inside the right edge of
                // the panel.
                this.owner.drawString(graphics, this.summaries[j], x + this.boundsWidth - (this.font.stringWidth(this.summaries[j]) + 16), y + (rowHeight * j + 150), this.anchor);
            }
        }
    }
    
    private void drawBorder(final Graphics graphics, final int x, final int y) {
        final Image image = GameData.getImage(26);
        GraphicsHelper.setColor(graphics, 16777163);
        this.owner.fillRect(graphics, x, y, this.boundsWidth, this.boundsHeight);
        // The top and bottom edges are tiled from a 16 by 32 region of image 26; a width of 100
        // gives six whole tiles and a 4-pixel partial tile at x + 96.
        final int tileCount = this.boundsWidth / 16;
        final int remainder = this.boundsWidth % 16;
        int k;
        for (k = 0; k < tileCount; ++k) {
            final int tileX = x + 16 * k;
            final int bottomY = y + this.boundsHeight - 32;
            // The top copy is drawn with transform 3 and the bottom copy with transform 0, both
            // from the same region.
            this.owner.drawImageRegion(graphics, image, 0, 0, 16, 32, 3, tileX, y, this.anchor);
            this.owner.drawImageRegion(graphics, image, 0, 0, 16, 32, 0, tileX, bottomY, this.anchor);
        }
        if (remainder > 0) {
            final int tileX = x + 16 * k;
            final int bottomY = y + this.boundsHeight - 32;
            this.owner.drawImageRegion(graphics, image, 0, 0, remainder, 32, 3, tileX, y, this.anchor);
            this.owner.drawImageRegion(graphics, image, 0, 0, remainder, 32, 0, tileX, bottomY, this.anchor);
        }
    }
}
