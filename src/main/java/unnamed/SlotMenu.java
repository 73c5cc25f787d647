/*
 * Runs a seven-slot selector inside a BorderedPanel, driven by the inherited state field. State 1
 * starts opening and falls into 2, which expands until stepExpand returns 1; initSlots then lays
 * out the slots and moves to 3 for key input. Key 16 confirms and hands over to states 4 and 5
 * through the inherited hold timers. State 6 hides the slots and starts shrinking, and 7 keeps
 * shrinking until the panel becomes invisible. paint draws slots only while open is set, and
 * getSelected reports the cursor, which is -1 before the first open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlotMenu extends BorderedPanel implements Updatable
{
    /**
     * Cursor index 0 to 6, or -1 until initSlots runs.
     */
    private int selected;
    private int open = 0;

    /**
     * Per-slot x,y offsets from posX/posY, filled by initSlots.
     */
    private int[][] slotPositions = null;

    public SlotMenu()
    {
        this.selected = -1;
        this.open = 0;
        this.slotPositions = new int[7][2];
    }

    public void release()
    {
        super.release();
        this.slotPositions = null;
    }

    public int getFrame(int key)
    {
        int action = 0;
        switch (this.state)
        {
            case 1:
                startOpen();
                // falls through into the expand step
            case 2:
                action = stepExpand();
                if (action == 1)
                {
                    initSlots();
                    this.openMode = 0;
                    break;
                }
                break;
            case 3:
                handleKey(key);
                break;
            case 4:
                tickHoldA();
                break;
            case 5:
                tickHoldB();
                break;
            case 6:
                // Clearing open first hides the slots for the whole shrink, and moving to 7 makes
                // later calls just carry on shrinking.
                this.open = 0;
                this.openMode = 1;
                this.state = 7;
                action = stepShrink();
                if (action == 1)
                {
                    this.visible = 0;
                    this.openMode = 0;
                    break;
                }
                break;
            case 7:
                action = stepShrink();
                if (action == 1)
                {
                    this.visible = 0;
                    this.openMode = 0;
                    break;
                }
                break;
        }
        return action;
    }

    public void paint(Graphics g)
    {
        if (this.visible != 0)
        {
            super.paint(g);
            if (this.open != 0)
            {
                if (this.selected >= 0)
                {
                    Image highlightImage = GameData.getImage(33);
                    // The 36 px highlight sits 4 px left of and above the 28 px slot at 11 + 30i,
                    // 7, so it frames the slot with 4 px on every side.
                    int sx = 7 + (this.selected * 30) + this.posX;
                    int sy = this.posY + 3;
                    this.owner.drawImageSection(g, highlightImage, sx, sy, 0, 0, 36, 36, this.anchor);
                }
                Image slots = GameData.getImage(17);
                for (int i = 0; i < 7; i++)
                {
                    int x = this.posX + this.slotPositions[i][0];
                    int y = this.posY + this.slotPositions[i][1];
                    // Slot i uses the i-th 28 px cell of image 17.
                    int srcX = i * 28;
                    int srcY = 0;
                    if (i == this.selected)
                    {
                        // cursorTick cycles 0..7 in handleKey, so waveTable needs at least eight
                        // entries.
                        y += this.waveTable[this.cursorTick];
                    }
                    // the selected slot blinks while the hold timer runs
                    if (i != this.selected || (this.holdTimer & 1) == 0)
                    {
                        this.owner.drawImageSection(g, slots, x, y, srcX, srcY, 28, 28, this.anchor);
                    }
                }
                if (this.selected >= 0)
                {
                    Image cursor = GameData.getImage(27);
                    // The cursor is drawn 8 px left of the selected slot's x and 20 px below the
                    // slot tops.
                    int cx = (this.selected * 30) + 3 + this.posX;
                    int cy = this.posY + 27;
                    this.owner.drawImageSection(g, cursor, cx, cy, 32, 0, 12, 16, this.anchor);
                }
            }
        }
    }

    public int getSelected()
    {
        return this.selected;
    }

    private void initSlots()
    {
        for (int i = 0; i < 7; i++)
        {
            // Slots are 30 px apart starting at x 11, so the last one starts at 191.
            this.slotPositions[i][0] = (i * 30) + 11;
            this.slotPositions[i][1] = 7;
        }
        this.selected = 0;
        this.cursorTick = 0;
        this.holdTimer = 0;
        this.holdTimerB = 0;
        this.open = 1;
        this.state = 3;
    }

    private void handleKey(int key)
    {
        // cursorTick advances on every call and goes back to 0 on any move or confirm, which
        // restarts the bob of the selected slot.
        this.cursorTick = (this.cursorTick + 1) % 8;
        if (key == 14)
        {
            this.selected++;
            if (this.selected >= 7)
            {
                this.selected = 0;
            }
            GameData.playMusic(9);
            this.cursorTick = 0;
        }
        if (key == 13)
        {
            this.selected--;
            if (this.selected < 0)
            {
                this.selected = 6;
            }
            GameData.playMusic(9);
            this.cursorTick = 0;
        }
        if (key == 16)
        {
            this.cursorTick = 0;
            // A holdTimer of 5 is odd, so paint hides the selected slot on the next frame, and the
            // slot blinks as the timer changes parity.
            this.holdTimer = 5;
            this.holdTimerB = 2;
            GameData.playMusic(10);
            this.state = 4;
        }
    }
}
