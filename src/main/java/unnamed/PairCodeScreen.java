/*
 * Shows either a choice between two animated slots (mode 0) or a four-digit code entry (any other
 * mode), and reports when the player has confirmed. The owner calls getFrame once per frame with a
 * key id; activate switches from idle to input, fire switches to a seven-tick automatic phase,
 * then a two-tick wait, and on the final wait tick getFrame returns 1. Both panels must be set
 * before paint or input, because the slot paths use them without null checks. Slot and digit
 * navigation share selected, where -1 means nothing is chosen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PairCodeScreen extends Sprite implements ScreenMetrics, Updatable {
    // state constants
    private static final int STATE_IDLE = 0;
    /**
     * State values 1 and 2 are not used here; isDone treats every state from STATE_AUTO upward as
     * done.
     */
    private static final int STATE_INPUT = 3;
    private static final int STATE_AUTO = 4;
    private static final int STATE_WAIT = 5;

    // number of slots
    private static final int NUM_SLOTS = 2;
    // digits in the code
    private static final int DIGIT_COUNT = 4;

    // per slot: idle, highlighted and confirmed sequence ids
    public int[][] slotCodes;
    // offset[0] = x offset, offset[1] = y offset
    public int[] offset;
    // slot labels
    public String[] labels;
    // slot sound ids
    public int[] soundIds;

    // slot animated images
    public AnimatedSprite[] panels;

    // digit array
    public int[] digits;
    // number of selectable symbols per digit
    public int symbolCount;

    /**
     * visible is 0 or 1, and paint draws nothing while it is 0; activate sets it to 1.
     */
    public int state;
    public int visible;
    /**
     * When 1, paintSlots draws up and down arrows over the selected slot; nothing in this class
     * sets it.
     */
    public int highlight;
    public int mode;
    public int selected;
    /**
     * timer counts the STATE_AUTO ticks, and frames counts the STATE_WAIT ticks that follow.
     */
    public int timer;
    public int frames;
    public int anchor;
    public int variant;  // sound effect variant

    public PairCodeScreen() {
        state = STATE_IDLE;
        visible = 0;
        highlight = 0;
        mode = 0;
        selected = -1;
        timer = 0;
        frames = 0;
        // 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so every position below is a top-left
        // corner.
        anchor = 20;
        variant = 0;

        // Each digit is an index into string 161, so the number of its characters is the number of
        // values one digit can take.
        symbolCount = GameData.getString(161).length();

        // init offsets
        offset = new int[2];
        offset[0] = 0;
        offset[1] = 0;

        // slot sound ids
        soundIds = new int[NUM_SLOTS];
        soundIds[0] = -1;
        soundIds[1] = -1;

        // digit code
        digits = new int[DIGIT_COUNT];
        digits[0] = 0;
        digits[1] = 0;
        digits[2] = 0;
        digits[3] = 0;

        // animation sequence ids per slot
        slotCodes = new int[NUM_SLOTS][3];
        slotCodes[0][0] = 0;
        slotCodes[0][1] = 0;
        slotCodes[0][2] = 0;
        slotCodes[1][0] = 0;
        slotCodes[1][1] = 0;
        slotCodes[1][2] = 0;

        // labels
        labels = new String[NUM_SLOTS];
        labels[0] = null;
        labels[1] = null;

        // panels
        panels = new AnimatedSprite[NUM_SLOTS];
        panels[0] = null;
        panels[1] = null;
    }

    /**
     * The panel sprites are released and cleared, while the digits and panels arrays themselves
     * stay allocated.
     */
    public void release() {
        super.release();
        offset = null;
        soundIds = null;
        slotCodes = null;
        labels = null;
        for (int i = 0; i < NUM_SLOTS; i++) {
            if (panels[i] != null) {
                panels[i].release();
                panels[i] = null;
            }
        }
    }

    public int getFrame(int key) {
        int result = 0;
        // Idle ignores the key and returns 0; only the final STATE_WAIT tick returns 1.
        switch (state) {
            case STATE_INPUT:
                handleInput(key);
                break;
            case STATE_AUTO:
                tick();
                break;
            case STATE_WAIT:
                result = advanceDelay();
                break;
        }
        return result;
    }

    public void paint(Graphics g) {
        if (visible == 0) {
            return;
        }

        if (mode == 0) {
            paintSlots(g);
        } else {
            paintCodeEntry(g);
        }
    }

    private void paintSlots(Graphics g) {
        // 10564352 is the RGB value 0xA13300.
        GraphicsHelper.setColor(g, 10564352);
        Font fnt = GraphicsHelper.createFont(1);

        // draw background images
        Image bgImg = GameData.getImage(12);
        // Slots are 96 pixels apart: slot 0 starts at posX+offset[0]+32 and slot 1 at +128, and
        // each background is 80 pixels wide.
        int drawX = posX + offset[0] + 32;

        for (int i = 0; i < NUM_SLOTS; i++) {
            int py = posY + offset[1] + 64;
            owner.drawImageSection(g, bgImg, drawX, py, 0, 0, 80, 96, anchor);

            int labelY = posY + offset[1] + 164;
            owner.drawImageSection(g, bgImg, drawX, labelY, 0, 96, 80, 24, anchor);
            // The height works out to 14, because max(9,20) is 20 and min(14,20) is 14.
            owner.drawImageSection(g, bgImg, drawX, labelY - 4, 0, 96, 80, Math.min(14, Math.max(9, 20)), anchor);

            drawX += 96;
        }

        // draw selected panel highlight frame
        if (selected >= 0) {
            // The frame is placed from the width of string 29, centred in the 80-pixel slot and
            // moved 4 pixels left.
            int selInset = (80 - fnt.stringWidth(GameData.getString(29))) / 2 - 4;
            int selX = posX + offset[0] + selInset + (selected * 96 + 32);
            int selY = posY + offset[1] + 170;
            owner.drawImageSection(g, GameData.getImage(13),
                    selX, selY, 0, 20, 48, 12, anchor);

            Image arrowImg = GameData.getImage(27);
            owner.drawImageSection(g, arrowImg, selX - 10 - 4, selY + 3, 32, 0, 12, 16, anchor);

            // up and down arrows over the selected slot
            if (highlight == 1) {
                int arrowX = selected * 96 + 65 + posX + offset[0];
                // These arrow y values (66 and 151) are screen positions and do not follow posY or
                // offset.
                owner.drawImageSection(g, arrowImg, arrowX, 66, 17, 0, 13, 7, anchor);
                owner.drawImageSection(g, arrowImg, arrowX, 151, 17, 9, 13, 7, anchor);
            }
        }

        // draw panel images and labels
        int fontH = fnt.getHeight();
        // This centres the text in the 24-pixel label strip; for example, a 16-pixel font gives a
        // 4-pixel top gap.
        int labelOff = (24 - fontH) / 2;

        for (int i = 0; i < NUM_SLOTS; i++) {
            // Each panel origin is at the horizontal centre of its slot (+40) and 72 pixels below
            // the slot top.
            int px = i * 96 + 32 + posX + offset[0] + 40;
            int py = 64 + posY + offset[1] + 72;
            panels[i].setOrigin(px, py);
            panels[i].draw(g, owner);

            String lbl = labels[i];
            // A null label would make stringWidth throw, so both labels need setting before mode 0
            // is drawn.
            int labelInset = (80 - fnt.stringWidth(lbl)) / 2;
            int labelX = i * 96 + 32 + posX + offset[0] + labelInset;
            int labelY = 164 + posY + offset[1] + labelOff;
            owner.drawString(g, lbl, labelX, labelY, anchor);
        }
    }

    private void paintCodeEntry(Graphics g) {
        if (visible == 0) {
            return;
        }

        GraphicsHelper.setColor(g, 10564352);
        Font fnt = GraphicsHelper.createFont(1);

        // draw background
        Image bgImg = GameData.getImage(12);
        // The background and digits use fixed screen coordinates, while the panel animation still
        // follows posX and offset.
        owner.drawImageSection(g, bgImg, 80, 64, 0, 0, 80, 96, anchor);
        owner.drawImageSection(g, bgImg, 80, 164, 0, 96, 80, 24, anchor);

        // draw main animation
        int px = 80 + posX + offset[0] + 40;
        int py = 64 + posY + offset[1] + 72;
        panels[0].setOrigin(px, py);
        panels[0].draw(g, owner);

        // selection frame
        if (selected >= 0) {
            // The frame is built from two 16x12 pieces around the selected digit cell, and each
            // cell is 16 pixels wide starting at x=90.
            int selX = 90 + selected * 16;
            int selY = 170;
            Image img = GameData.getImage(13);
            owner.drawImageSection(g, img, selX - 2, selY, 0, 20, 16, 12, anchor);
            owner.drawImageSection(g, img, selX + 2, selY, 32, 20, 16, 12, anchor);
        }

        // digits
        int digitX = 90;
        int digitY = 170;
        String digitStr = GameData.getString(161);
        for (int i = 0; i < DIGIT_COUNT; i++) {
            // digits[i] must lie in 0..symbolCount-1 or substring throws; handleCodeKey wraps
            // values to keep them in that range.
            owner.drawString(g, digitStr.substring(digits[i], digits[i] + 1), digitX, digitY, anchor);
            digitX += 16;
        }

        // arrows
        if (selected >= 0) {
            int arrowX = 90 + selected * 16;
            int arrowY = 170;
            Image arrowImg = GameData.getImage(27);
            owner.drawImageSection(g, arrowImg, arrowX - 12, arrowY + 8, 32, 0, 12, 16, anchor);
            owner.drawImageSection(g, arrowImg, arrowX, arrowY - 8, 17, 0, 13, 7, anchor);
            owner.drawImageSection(g, arrowImg, arrowX, arrowY + 14, 17, 9, 13, 7, anchor);
        }

        // title
        GraphicsHelper.setColor(g, 16777215);
        String title = GameData.getString(160);
        // The title is centred across the full screen width at y=44, drawn in white (0xFFFFFF).
        int titleX = (ScreenMetrics.width - fnt.stringWidth(title)) / 2;
        owner.drawString(g, title, titleX, 44, anchor);
    }

    private void handleInput(int key) {
        if (mode == 0) {
            handleSlotKey(key);
        } else {
            handleCodeKey(key);
        }
    }

    private void handleSlotKey(int key) {
        // Both panels advance one frame on every input tick, whether or not a key was pressed.
        panels[0].advanceFrame();
        panels[1].advanceFrame();

        if ((key == 13 || key == 14) && selected >= 0) {
            GameData.playMusic(9);
            // Needs selected >= 0; the guard above covers this, as does activate() in mode 0.
            panels[selected].selectSequence(slotCodes[selected][0]);

            // With two slots, left and right both just toggle 0 to 1 and 1 to 0; the old slot goes
            // back to its idle sequence and the new one shows its highlighted sequence.
            selected = (selected + 1) % NUM_SLOTS;
            panels[selected].selectSequence(slotCodes[selected][1]);
        }

        if (key == 16) {
            if (selected >= 0) {
                panels[selected].selectSequence(slotCodes[selected][2]);
                // A slot whose sound id is still -1 from the constructor plays sound 10 instead.
                if (soundIds[selected] >= 0) {
                    GameData.playMusic(soundIds[selected]);
                } else {
                    GameData.playMusic(10);
                }
            } else {
                // Fire with nothing selected confirms both slots together.
                panels[0].selectSequence(slotCodes[0][2]);
                panels[1].selectSequence(slotCodes[1][2]);
                GameData.playMusic(10);
            }

            // Seven STATE_AUTO ticks and then two STATE_WAIT ticks follow, so getFrame returns 1
            // on the ninth call after this one.
            timer = 7;
            frames = 2;
            state = STATE_AUTO;
        }
    }

    private void handleCodeKey(int key) {
        panels[0].advanceFrame();

        if (key == 14) {
            selected++;
            // Movement wraps across the four digits: right from -1 gives 0 and left from -1 gives
            // 3, so either key leaves the no-selection state.
            if (selected >= DIGIT_COUNT) selected = 0;
            GameData.playMusic(9);
        }
        if (key == 13) {
            selected--;
            if (selected < 0) selected = 3;
            GameData.playMusic(9);
        }
        if (key == 12 && selected >= 0) {
            // Up (12) and down (15) change the selected digit, wrapping inside 0..symbolCount-1;
            // with no digit selected (-1) they do nothing.
            digits[selected]++;
            if (digits[selected] >= symbolCount) digits[selected] = 0;
            GameData.playMusic(9);
        }
        if (key == 15 && selected >= 0) {
            digits[selected]--;
            if (digits[selected] < 0) digits[selected] = symbolCount - 1;
            GameData.playMusic(9);
        }

        if (key == 16) {
            // An all-zero code is refused with sound 11 and stays in STATE_INPUT; any other code
            // plays sequence 8 and sound 17 plus variant.
            if (isClear()) {
                GameData.playMusic(11);
            } else {
                timer = 7;
                frames = 2;
                panels[0].selectSequence(8);
                GameData.playMusic(17 + variant);
                state = STATE_AUTO;
            }
        }
    }

    private void tick() {
        timer--;
        // The state changes on the call where timer reaches 0, so a timer of 7 gives seven
        // STATE_AUTO ticks.
        if (timer <= 0) {
            state = STATE_WAIT;
        }
        if (panels[0] != null) {
            panels[0].advanceFrame();
        }
        if (panels[1] != null) {
            panels[1].advanceFrame();
        }
    }

    private int advanceDelay() {
        int result = 0;
        frames--;
        if (frames <= 0) {
            result = 1;
        }
        if (panels[0] != null) {
            panels[0].advanceFrame();
        }
        if (panels[1] != null) {
            panels[1].advanceFrame();
        }
        return result;
    }

    public boolean isDone() {
        // This is true from the moment of confirmation, before the wait ends and getFrame returns
        // 1.
        return state >= STATE_AUTO;
    }

    public boolean isTimeUp() {
        // Nothing in this class decreases timer in STATE_INPUT, so this reads whatever value timer
        // was left with, such as 0 on a new instance.
        return state == STATE_INPUT && timer <= 0;
    }

    public void setSelected(int idx) {
        selected = idx;
    }

    public int getSelected() {
        return selected;
    }

    public void setMode(int m) {
        mode = m;
    }

    public void shiftPanel(int dx, int dy) {
        // The offset is replaced rather than added to, so repeated calls do not build up.
        offset[0] = dx;
        offset[1] = dy;
    }

    /**
     * Resets every panel to its idle sequence before highlighting one. In mode 0 the selected slot
     * is highlighted; with none selected (-1) none is.
     */
    public void activate() {
        for (int i = 0; i < NUM_SLOTS; i++) {
            if (panels[i] != null) {
                panels[i].selectSequence(slotCodes[i][0]);
            }
        }
        visible = 1;
        state = STATE_INPUT;
        // In code-entry mode the slot highlight is skipped, and selected is read as a digit index
        // instead.
        if (mode == 0 && selected >= 0) {
            panels[selected].selectSequence(slotCodes[selected][1]);
        }
    }

    public void setPanel(int idx, AnimatedSprite sprite) {
        panels[idx] = sprite;
    }

    public void setSlotCodes(int slot, int[] data) {
        for (int i = 0; i < 3; i++) {
            // Only the first three entries (idle, highlighted, confirmed) are copied, so data
            // needs at least three elements.
            slotCodes[slot][i] = data[i];
        }
    }

    public void setLabel(int idx, String text) {
        labels[idx] = text;
    }

    public void setSoundId(int idx, int soundId) {
        soundIds[idx] = soundId;
    }

    public void loadPanelImages(int panelIdx, int baseAssetId) {
        // getType gives the frame count; frames come from consecutive asset ids, so a count of 3
        // with base 40 loads images 40, 41 and 42.
        int count = panels[panelIdx].getType();
        Image[] frameImages = new Image[count];
        for (int i = 0; i < count; i++) {
            frameImages[i] = GameData.getImage(baseAssetId + i);
        }
        panels[panelIdx].setFrames(frameImages);
    }

    public void setVariant(int v) {
        variant = v;
    }

    public int[] getDigits() {
        // The live array is returned, so changes made by the caller show up in the screen.
        return digits;
    }

    public void clearDigits() {
        for (int i = 0; i < DIGIT_COUNT; i++) {
            digits[i] = 0;
        }
    }

    public boolean isClear() {
        boolean allZero = true;
        for (int i = 0; i < DIGIT_COUNT; i++) {
            // Any nonzero digit makes the result false, so only 0000 counts as clear.
            allZero &= digits[i] == 0;
        }
        return allZero;
    }
}
