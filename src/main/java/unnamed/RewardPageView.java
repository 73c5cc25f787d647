/*
 * Shows a set of pages loaded from resource 150, each made of seven text lines and a step id that
 * drives leftPanel's animation. setBounds must run first, because it reads the resource and sizes
 * stepIds and rows from the record count. In mode 1, keys 14 and 13 move to the next or previous
 * page with wrap-around and start a four-frame slide, and key 17 returns 1; in mode 2 getFrame
 * only advances the slide. During a slide, drawSummary pre-renders the outgoing page into
 * GameCanvas2.buffer, and paint shows it at the trail position beside the incoming page.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RewardPageView extends ScoreScreen implements Updatable
{
    public int[] stepIds;
    public String[][] rows;
    /**
     * Index of the page on show, kept between 0 and count - 1 by handleKey's wrap-around.
     */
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
    
    public int getFrame(final int key) {
        int result = 0;
        switch (this.mode) {
            case 1: {
                result = this.handleKey(key);
                break;
            }
            case 2: {
                // The slide's return value is not passed on, so mode 2 returns 0.
                this.advance();
                break;
            }
        }
        return result;
    }
    
    public void paint(final Graphics graphics) {
        if (this.visible == 0) {
            return;
        }
        final int x = this.posX + this.slideX;
        final int y = this.posY + this.slideY;
        this.drawTab(graphics, this.selectedIndex, x, y);
        // While a slide runs, the snapshot of the previous page is drawn at the trail position.
        if (this.animating != 0) {
            final int trailDrawX = this.posX + this.trailX;
            final int trailDrawY = this.posY + this.trailY;
            this.owner.drawImage(graphics, GameCanvas2.buffer, trailDrawX, trailDrawY, this.anchor);
        }
        final Image headerImage = GameData.getImage(9);
        // Header image 9 is drawn at the left edge and again at x 120 with alignment 2; title
        // string 159 is then centred across the width at y 5.
        this.owner.drawImage(graphics, headerImage, 0, 0, this.anchor);
        this.owner.drawImageAligned(graphics, headerImage, 120, 0, 2, this.anchor);
        GraphicsHelper.setColor(graphics, 10564352);
        final String title = GameData.getString(159);
        this.owner.drawString(graphics, title, (this.boundsWidth - this.font.stringWidth(title)) / 2, 5, this.anchor);
        if (this.leftPanel != null) {
            final int panelX = this.slideX + this.posX + 45;
            final int panelY = this.slideY + this.posY + 160;
            this.leftPanel.setOrigin(panelX, panelY);
            this.leftPanel.draw(graphics, this.owner);
        }
        this.drawPageCounter(graphics, this.selectedIndex, this.count);
    }
    
    public int handleKey(final int key) {
        final int oldIndex = this.selectedIndex;
        int result = 0;
        if (this.leftPanel != null) {
            // leftPanel steps one frame on every handleKey call, whether or not a key matched.
            this.leftPanel.advanceFrame();
        }
        if (key == 14) {
            // Next page, wrapping past the end: with count 5, index 4 goes to 0.
            if (++this.selectedIndex >= this.count) {
                this.selectedIndex = 0;
            }
            GameData.playMusic(9);
            this.startSlide(oldIndex, this.selectedIndex, 0);
        }
        if (key == 13) {
            // Previous page, wrapping below 0: with count 5, index 0 goes to 4.
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.count - 1;
            }
            GameData.playMusic(9);
            this.startSlide(oldIndex, this.selectedIndex, 1);
        }
        if (key == 17) {
            GameData.playMusic(11);
            result = 1;
        }
        return result;
    }
    
    public void drawTab(final Graphics graphics, final int page, final int x, final int y) {
        GraphicsHelper.setColor(graphics, 48085);
        this.owner.fillRect(graphics, x, y, this.boundsWidth, this.boundsHeight);
        this.drawFrame(graphics, 18, x + 10, y + 44, 220, 160);
        GraphicsHelper.setColor(graphics, 10564352);
        final int lineHeight = this.font.getHeight();
        // the first line carries a one-character prefix that is not shown
        this.owner.drawString(graphics, this.rows[page][0].substring(1), x + 21, y + 54, this.anchor);
        int i = 1;
        int lineY = y + 75;
        while (i < 7) {
            this.owner.drawString(graphics, this.rows[page][i], x + 55 + 19, lineY, this.anchor);
            lineY += lineHeight + 2;
            ++i;
        }
    }
    
    @Override
    public void setBounds(final int x, final int y, final int w, final int h) {
        try {
            // The header holds the page count, then an int and two bytes that are read and ignored
            // here.
            final DataInputStream stream = GameData.openStream(150);
            this.count = stream.readInt();
            stream.readInt();
            stream.readByte();
            stream.readByte();
            this.stepIds = new int[this.count];
            this.rows = new String[this.count][7];
            for (int i = 0; i < this.count; ++i) {
                int start = 0;
                final String utf = stream.readUTF();
                // each record is seven newline-separated lines
                for (int j = 0; j < 7; ++j) {
                    // Missing lines come out empty. For "a\nb" the lines are "a" and "b"; start is
                    // then 4 against a length of 3, so Math.min clamps it and every further line
                    // is "".
                    int end = utf.indexOf("\n", start);
                    if (end < 0) {
                        end = utf.length();
                    }
                    this.rows[i][j] = utf.substring(Math.min(start, end), end);
                    start = end + 1;
                }
                this.stepIds[i] = stream.readInt();
            }
            stream.close();
            this.tab = -1;
            // A read error jumps past this call, so the base bounds are then not applied and the
            // arrays may be only partly filled.
            super.setBounds(x, y, w, h);
        }
        catch (Exception ex) {}
    }
    
    public void refresh() {
        if (this.leftPanel != null) {
            // Restarts leftPanel's sequence for the current page, so stepIds must already be
            // loaded.
            this.leftPanel.playSequence(this.stepIds[this.selectedIndex]);
        }
    }
    
    public void drawSummary(final Graphics graphics, final int page, final int posX, final int posY) {
        // Draws the page at origin 0,0, as needed when the target is an off-screen image such as
        // GameCanvas2.buffer.
        this.drawTab(graphics, page, 0, 0);
        if (this.leftPanel != null) {
            this.leftPanel.setOrigin(45, 160);
            this.leftPanel.draw(graphics, this.owner);
        }
    }
    
    public void startSlide(final int oldIndex, final int newIndex, final int dir) {
        this.animating = 1;
        this.trailX = 0;
        this.mode = 2;
        // The outgoing page is captured into GameCanvas2.buffer before selectedIndex moves to the
        // new page.
        this.drawSummary(GameCanvas2.bufferGraphics, oldIndex, 0, 0);
        this.frames = 4;
        // dir 0 brings the new page in from the right: with width 240, slideX starts at 240 and
        // stepX is -60 for 4 frames. dir 1 mirrors this from the left.
        if (dir == 0) {
            this.slideX = 0 + this.boundsWidth;
            this.stepX = this.boundsWidth / 4 * -1;
        }
        else {
            this.slideX = 0 - this.boundsWidth;
            this.stepX = this.boundsWidth / 4;
        }
        this.selectedIndex = newIndex;
        if (this.leftPanel != null) {
            this.leftPanel.playSequence(this.stepIds[newIndex]);
        }
    }
}
