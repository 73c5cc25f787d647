/*
 * Shows ten cards from an 11-slot circular list on two levels. The top-level instance (depth 0)
 * builds a child at depth 1 placed 87 px lower. It passes card data, frames, paints and state
 * changes on to that child, and draws the full-screen background and title itself. Each level
 * shows five cards, each with an id image and a count image that bob up and down. getFrame runs an
 * opening animation in states 1 and 2, waits for key 16 or 17 in state 3, then runs a closing
 * animation in states 6 and 7 that hides the panel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HandScreen extends BorderedPanel implements ScreenMetrics,
        Updatable {
    /**
     * Gives, for each card id, the source x of that card in image 23.
     */
    private int[] cardRows = Updatable.panelRect;

    /**
     * Horizontal cursor offset for each cursorTick value from 0 to 7.
     */
    private int cursorXs[] = { 0, 0, 0, 0, 1, 1, 2, 2 };

    private int animating;

    private int depth;

    private int counts[] = null;

    private int cardIds[] = null;

    private HandScreen childScreen = null;

    public HandScreen() {
        this.animating = 0;
        this.counts = new int[5];
        this.cardIds = new int[5];
    }

    public void release() {
        super.release();
        this.counts = null;
        this.cardIds = null;
        if (this.depth == 0) {
            this.childScreen.release();
            this.childScreen = null;
        }
    }

    /**
     * Must come before getFrame, setState or release on the top level, which all dereference the
     * child; the child shares this level's frame image.
     */
    public void initScreen(int depth, int x, int y, int width, int height) {
        this.depth = depth;
        if (this.depth == 0) {
            this.childScreen = new HandScreen();
            this.childScreen.setImage(this.frameImage);
            this.childScreen.initScreen(1, x, y + 87, width, height);
        } else {
            this.childScreen = null;
        }
        super.setBounds(x, y, width, height);
    }

    /**
     * Case 1 falls through to 2, so the first expand step runs in the same frame, and case 6 falls
     * through to 7 the same way. The child is stepped on every call, but only this level's result
     * is returned.
     */
    public int getFrame(int keyCode) {
        int result = 0;
        switch (this.state) {
            case 1: {
                this.startOpen();
            }
            case 2: {
                result = this.stepExpand();
                if (result == 1) {
                    this.openMode = 0;
                    this.cursorTick = 0;
                    this.animating = 1;
                    this.state = 3;
                }
                break;
            }
            case 3: {
                result = this.handleInput(keyCode);
                break;
            }
            case 6: {
                this.animating = 0;
                this.openMode = 1;
                this.state = 7;
            }
            case 7: {
                result = this.stepShrink();
                if (result == 1) {
                    this.visible = 0;
                    this.openMode = 0;
                }
                break;
            }
        }
        if (this.depth == 0) {
            this.childScreen.getFrame(keyCode);
        }
        return result;
    }

    public void paint(Graphics g) {
        Image image;
        int i;
        if (this.depth == 0) {
            Image headerImage = GameData.getImage(10);
            GraphicsHelper.setColor(g, 0xBBD5);
            owner.fillRect(g, 0, 0, ScreenMetrics.width, ScreenMetrics.height);
            owner.drawImage(g, headerImage, 0, 0, this.anchor);
            owner.drawImageAligned(g, headerImage, 120, 0, 2, this.anchor);
            GraphicsHelper.setColor(g, 0xA13300);
            Font font = GraphicsHelper.createFont(1);
            String title = GameData.getString(156);
            i = (ScreenMetrics.width - font.stringWidth(title)) / 2;
            owner.drawString(g, title, i, 6, this.anchor);
        }
        if (this.visible == 0) {
            return;
        }
        super.paint(g);
        if (this.depth == 0) {
            this.childScreen.paint(g);
        }
        if (this.animating == 0) {
            return;
        }
        image = GameData.getImage(23);
        i = 0;
        while (true) {
            if (i >= 5) {
                break;
            }

            // alternate cards bob in opposite directions
            int bounce = (this.cursorTick >> 2) ^ i & 1;
            int value = this.cardIds[i];
            // Cards are 35 px apart from 20 px in; the id image comes from row 32 of the sheet,
            // and the count picks the 32 px column in row 0.
            int cardX = 20 + 35 * i + this.posX;
            int cardY = 6 + this.posY - bounce;
            int srcX = this.cardRows[value];
            owner.drawImageSection(g, image, cardX, cardY, srcX, 32, 32, 32,
                    this.anchor);
            value = this.counts[i];
            cardY = 36 + 2 + this.posY + bounce;
            owner.drawImageSection(g, image, cardX, cardY, value * 32, 0, 32, 32,
                    this.anchor);
            ++i;
        }

        if (this.depth == 0) {
            image = GameData.getImage(6);
            // cursorTick cycles 0 to 7 while waiting, so the cursor offset stays inside the 8-entry
            // table.
            i = 4 + this.cursorXs[this.cursorTick];
            owner.drawImage(g, image, i, 38, this.anchor);
        }
    }

    /**
     * The id and amount arrays need 11 entries. With start 10, this level shows slots 0 to 4, the
     * child gets start 4 and shows slots 5 to 9, and slot 10 is not shown.
     */
    public void setCards(int start, int ids[], int amounts[]) {
        int i = (start + 1) % 11;
        int j = 0;
        while (j < 5) {
            this.counts[j] = amounts[i];
            this.cardIds[j] = ids[i];
            i = (i + 1) % 11;
            ++j;
        }

        if (this.depth == 0) {
            int childStart = (start + 5) % 11;
            this.childScreen.setCards(childStart, ids, amounts);
        }
    }

    /**
     * Each waiting frame moves cursorTick forward and wraps it at 8; key 16 or 17 resets it and
     * moves to closing state 6.
     */
    private int handleInput(int keyCode) {
        int result = 0;
        this.cursorTick = (this.cursorTick + 1) % 8;
        if (keyCode == 16 || keyCode == 17) {
            this.cursorTick = 0;
            this.state = 6;
            result = 1;
            GameData.playMusic(11);
        }
        return result;
    }

    public void setState(int state) {
        this.state = state;
        this.childScreen.state = state;
    }
}
