package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paged list that shows three rows of items at a time, with a summary column on the second page.
 */
public class CheckInPanel extends ScoreScreen implements MenuLabels,Updatable
{
    private int offset;
    private String[] summaries;
    private int total;
    private String[] items;
    
    public CheckInPanel() {
        this.items = null;
        this.summaries = null;
        this.offset = 0;
        this.total = 0;
        // Images 70 to 73 are loaded here and released in release(); drawBackground also asks for
        // image 74, which this range does not cover.
        GameData.loadImageRange(70, 73);
        this.summaries = new String[3];
    }
    
    @Override
    public void release() {
        super.release();
        GameData.releaseImageRange(70, 73);
        this.items = null;
        this.summaries = null;
    }
    
    public int getFrame(final int frameAction) {
        int n = 0;
        switch (this.mode) {
            case 1: {
                n = this.handleKey(frameAction);
                break;
            }
            case 2: {
                n = this.advance();
                break;
            }
        }
        return n;
    }
    
    public void paint(final Graphics graphics) {
        final int n = this.posX + this.slideX;
        final int n2 = this.posY + this.slideY;
        if (this.visible == 0) {
            return;
        }
        this.drawBackground(graphics, n, n2);
        this.drawRows(graphics, n, n2);
    }
    
    /**
     * Keys 16 and 18 step forward one page of three rows. The method returns 1 once the last page
     * has already been reached, and the sound plays on every press.
     */
    public int handleKey(final int n) {
        int n2 = 0;
        if (n == 16 || n == 18) {
            // With total 6, offset goes 0 then 3, and the next press returns 1. A total that is
            // not a multiple of three still lets drawRows read three rows from the last offset.
            if (this.offset < this.total - 3) {
                this.offset += 3;
            }
            else {
                n2 = 1;
            }
            GameData.playMusic(10);
        }
        return n2;
    }
    
    @Override
    public void setBounds(final int n, final int n2, final int n3, final int n4) {
        // The tab is cleared before super.setBounds runs.
        this.tab = -1;
        super.setBounds(n, n2, n3, n4);
    }
    
    public void drawBackground(final Graphics graphics, final int n, final int n2) {
        this.drawBorder(graphics, n, n2);
        final Image image = GameData.getImage(70);
        final int n3 = 88;
        this.owner.drawImage(graphics, image, n + 16, n2 + 42, this.alpha);
        Image image2;
        int n4;
        int n5;
        // Each icon state has its own image and a slightly different y offset, so the two images
        // line up.
        if (SaveData.getDog() == 0) {
            image2 = GameData.getImage(73);
            n4 = n3;
            n5 = 122;
        }
        else {
            image2 = GameData.getImage(74);
            n4 = n3;
            n5 = 120;
        }
        this.owner.drawImage(graphics, image2, n + n4, n2 + n5, this.alpha);
        Image image3;
        int n6;
        int n7;
        if (SaveData.getFarmer() == 0) {
            image3 = GameData.getImage(71);
            n6 = 106;
            n7 = 43;
        }
        else {
            image3 = GameData.getImage(72);
            n6 = 112;
            n7 = 42;
        }
        this.owner.drawImage(graphics, image3, n + n6, n2 + n7, this.alpha);
    }
    
    /**
     * Paging restarts at the first page. items must hold at least total entries, because drawRows
     * reads offset + 0..2.
     */
    public void setItems(final int total, final String[] items) {
        this.offset = 0;
        this.total = total;
        this.items = items;
    }
    
    /**
     * Builds the three right-aligned summary strings. The first gets the 日 suffix, the second is
     * the bare number, and the third is s followed by s2.
     */
    public void setSummary(final int n, final int n2, final String s, final String s2) {
        final StringBuffer s3 = new StringBuffer();
        s3.append(n);
        s3.append("日");
        this.summaries[0] = s3.toString();
        final StringBuffer s4 = new StringBuffer();
        s4.append(n2);
        this.summaries[1] = s4.toString();
        final StringBuffer s5 = new StringBuffer();
        s5.append(s);
        s5.append(s2);
        this.summaries[2] = s5.toString();
    }
    
    private void drawRows(final Graphics graphics, final int n, final int n2) {
        // Row pitch is the font height plus 6 pixels. With a 16-pixel font, the rows sit at 150,
        // 172 and 194 below the panel top.
        final int n3 = this.font.getHeight() + 6;
        GraphicsHelper.setColor(graphics, 10564352);
        for (int i = 0; i < 3; ++i) {
            this.owner.drawString(graphics, this.items[this.offset + i], n + 18, n2 + (n3 * i + 150), this.alpha);
        }
        // the summary column is shown only on the second page
        if (this.offset == 3) {
            GraphicsHelper.setColor(graphics, 16724787);
            for (int j = 0; j < 3; ++j) {
                // Each summary is right-aligned so that it ends 16 pixels inside the panel's right
                // edge.
                this.owner.drawString(graphics, this.summaries[j], n + this.width2 - (this.font.stringWidth(this.summaries[j]) + 16), n2 + (n3 * j + 150), this.alpha);
            }
        }
    }
    
    private void drawBorder(final Graphics graphics, final int n, final int n2) {
        final Image image = GameData.getImage(26);
        GraphicsHelper.setColor(graphics, 16777163);
        this.owner.fillRect(graphics, n, n2, this.width2, this.height2);
        // The 16-pixel-wide border tile is repeated across the width. With width 240 that is 15
        // tiles and no remainder, and a partial tile covers any leftover.
        final int n3 = this.width2 / 16;
        final int n4 = this.width2 % 16;
        int k;
        for (k = 0; k < n3; ++k) {
            final int n5 = n + 16 * k;
            final int n6 = n2 + this.height2 - 32;
            // Transform 3 flips the same tile for the top edge, and transform 0 draws it as-is
            // along the bottom 32 pixels.
            this.owner.drawImageRegion(graphics, image, 0, 0, 16, 32, 3, n5, n2, this.alpha);
            this.owner.drawImageRegion(graphics, image, 0, 0, 16, 32, 0, n5, n6, this.alpha);
        }
        if (n4 > 0) {
            final int n7 = n + 16 * k;
            final int n8 = n2 + this.height2 - 32;
            this.owner.drawImageRegion(graphics, image, 0, 0, n4, 32, 3, n7, n2, this.alpha);
            this.owner.drawImageRegion(graphics, image, 0, 0, n4, 32, 0, n7, n8, this.alpha);
        }
    }
}
