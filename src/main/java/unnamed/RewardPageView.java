package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pages through reward records loaded from resource 150. The step id of each page is passed to the
 * message box.
 */
public class RewardPageView extends ScoreScreen implements Updatable
{
    public int[] stepIds;
    public String[][] rows;
    public int selectedIndex;
    public int count;
    
    public RewardPageView() {
        this.stepIds = null;
        this.rows = null;
    }
    
    public void release() {
        super.release();
        this.stepIds = null;
        this.rows = null;
    }
    
    public int getFrame(final int frameAction) {
        int n = 0;
        switch (this.mode) {
            case 1: {
                n = this.handleKey(frameAction);
                break;
            }
            case 2: {
                this.advance();
                break;
            }
        }
        return n;
    }
    
    public void paint(final Graphics graphics) {
        if (this.visible == 0) {
            return;
        }
        final int n = this.posX + this.slideX;
        final int n2 = this.posY + this.slideY;
        this.drawTab(graphics, this.selectedIndex, n, n2);
        if (this.animating != 0) {
            final int n3 = this.posX + this.trailX;
            final int n4 = this.posY + this.trailY;
            this.owner.drawImage(graphics, GameCanvas2.buffer, n3, n4, this.anchor);
        }
        final Image image = GameData.getImage(9);
        this.owner.drawImage(graphics, image, 0, 0, this.anchor);
        this.owner.drawImageAligned(graphics, image, 120, 0, 2, this.anchor);
        GraphicsHelper.setColor(graphics, 10564352);
        final String string = GameData.getString(159);
        this.owner.drawString(graphics, string, (this.width2 - this.font.stringWidth(string)) / 2, 5, this.anchor);
        if (this.leftPanel != null) {
            final int n5 = this.slideX + this.posX + 45;
            final int n6 = this.slideY + this.posY + 160;
            this.leftPanel.setOrigin(n5, n6);
            this.leftPanel.draw(graphics, this.owner);
        }
        this.drawPageCounter(graphics, this.selectedIndex, this.count);
    }
    
    /**
     * Keys 14 and 13 move forward and back with wrap-around and start a slide animation from the
     * previous page. Key 17 returns 1 to close the view.
     */
    public int handleKey(final int n) {
        final int selectedIndex = this.selectedIndex;
        int n2 = 0;
        if (this.leftPanel != null) {
            this.leftPanel.advanceFrame();
        }
        if (n == 14) {
            // Moving forward from the last page wraps to 0. count must be nonzero, or the index
            // ends up at -1.
            if (++this.selectedIndex >= this.count) {
                this.selectedIndex = 0;
            }
            GameData.playMusic(9);
            this.startSlide(selectedIndex, this.selectedIndex, 0);
        }
        if (n == 13) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.count - 1;
            }
            GameData.playMusic(9);
            this.startSlide(selectedIndex, this.selectedIndex, 1);
        }
        if (n == 17) {
            GameData.playMusic(11);
            n2 = 1;
        }
        return n2;
    }
    
    public void drawTab(final Graphics graphics, final int n, final int n2, final int n3) {
        GraphicsHelper.setColor(graphics, 48085);
        this.owner.fillRect(graphics, n2, n3, this.width2, this.height2);
        this.drawFrame(graphics, 18, n2 + 10, n3 + 44, 220, 160);
        GraphicsHelper.setColor(graphics, 10564352);
        final int height = this.font.getHeight();
        // the first line carries a one-character prefix that is not shown
        this.owner.drawString(graphics, this.rows[n][0].substring(1), n2 + 21, n3 + 54, this.anchor);
        int i = 1;
        int n11 = n3 + 75;
        while (i < 7) {
            this.owner.drawString(graphics, this.rows[n][i], n2 + 55 + 19, n11, this.anchor);
            n11 += height + 2;
            ++i;
        }
    }
    
    /**
     * Loads all records before super.setBounds runs. Any read error skips the rest, including the
     * bounds setup.
     */
    @Override
    public void setBounds(final int n, final int n2, final int n3, final int n4) {
        try {
            final DataInputStream stream = GameData.openStream(150);
            // Two ints and two bytes of header follow the count; they are read but not used.
            this.count = stream.readInt();
            stream.readInt();
            stream.readByte();
            stream.readByte();
            this.stepIds = new int[this.count];
            this.rows = new String[this.count][7];
            for (int i = 0; i < this.count; ++i) {
                int n5 = 0;
                final String utf = stream.readUTF();
                // each record is seven newline-separated lines
                for (int j = 0; j < 7; ++j) {
                    int length = utf.indexOf("\n", n5);
                    if (length < 0) {
                        // A record with fewer than seven lines leaves the remaining rows empty
                        // instead of failing.
                        length = utf.length();
                    }
                    this.rows[i][j] = utf.substring(Math.min(n5, length), length);
                    n5 = length + 1;
                }
                this.stepIds[i] = stream.readInt();
            }
            stream.close();
            this.tab = -1;
            super.setBounds(n, n2, n3, n4);
        }
        catch (Exception ex) {}
    }
    
    public void refresh() {
        if (this.leftPanel != null) {
            this.leftPanel.playSequence(this.stepIds[this.selectedIndex]);
        }
    }
    
    public void drawSummary(final Graphics graphics, final int n, final int n2, final int n3) {
        this.drawTab(graphics, n, 0, 0);
        if (this.leftPanel != null) {
            this.leftPanel.setOrigin(45, 160);
            this.leftPanel.draw(graphics, this.owner);
        }
    }
    
    /**
     * The outgoing page is first drawn into the shared buffer, which paint() draws at the trail
     * offset. The new page then slides in over 4 frames of a quarter panel width each.
     */
    public void startSlide(final int n, final int selectedIndex, final int n2) {
        this.animating = 1;
        this.trailX = 0;
        this.mode = 2;
        this.drawSummary(GameCanvas2.bufferGraphics, n, 0, 0);
        this.frames = 4;
        // Direction 0 brings the new page in from the right, and any other value brings it in from
        // the left.
        if (n2 == 0) {
            this.slideX = 0 + this.width2;
            this.stepX = this.width2 / 4 * -1;
        }
        else {
            this.slideX = 0 - this.width2;
            this.stepX = this.width2 / 4;
        }
        this.selectedIndex = selectedIndex;
        if (this.leftPanel != null) {
            this.leftPanel.playSequence(this.stepIds[selectedIndex]);
        }
    }
}
