/*
 * Holds the progress of one stage. It keeps a list of up to 100 entries, each a value, a source
 * and a phase index, plus a 2 by 4 matrix, two marks, a position, a score, a selection, a style
 * and a pair of alternating timers. reset starts a stage, addEntry appends to the list, and
 * buildIndex fills each entry's phase index, which matchesRun compares with the current phase.
 * save and load pack the state into a compact binary layout, narrowing values to the widths noted
 * there, and must read fields back in exactly the order they were written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveState implements ScreenMetrics
{
    public GraphicsHelper screen;
    public GameData resources;
    public int stage;
    public int slot;
    public int markX;
    public int markY;
    public int phase;
    public int count;
    public int score;
    public int selected;
    public int style;
    public int onTimer;
    public int offTimer;
    /**
     * position[0] and position[1] are x and y; they are saved as unsigned bytes, so only values
     * from 0 to 255 keep their value through a save and load.
     */
    public int[] position;
    /**
     * Each row is {value, source, phase index}, and only the first count rows are in use.
     */
    public int[][] entries;
    /**
     * Two rows of four cells, which reset sets to 1.
     */
    public int[][] matrix;
    
    public SaveState() {
        this.screen = null;
        this.resources = null;
        this.entries = null;
        this.matrix = null;
        this.screen = GameCanvas2.drawer;
        this.resources = GameData.getInstance();
        this.position = new int[2];
        this.entries = new int[100][3];
        this.matrix = new int[2][4];
        // Until reset is called, stage and phase are -1.
        this.stage = -1;
        this.phase = -1;
        this.count = 0;
        this.score = 0;
        this.selected = -1;
        this.style = 0;
        this.onTimer = 0;
        this.offTimer = 0;
    }
    
    /**
     * After release, every method that touches an array throws NullPointerException, so the object
     * must not be used again.
     */
    public void release() {
        this.screen = null;
        this.resources = null;
        this.position = null;
        this.matrix = null;
        this.entries = null;
    }
    
    public void reset(final int stage, final int slot) {
        this.stage = stage;
        this.slot = slot;
        this.markX = -1;
        this.markY = -1;
        this.phase = 0;
        // Old entries are not wiped; setting count to 0 hides them from every count-based check.
        this.count = 0;
        this.score = 0;
        this.selected = -1;
        this.style = 0;
        for (int i = 0; i < 4; ++i) {
            this.matrix[0][i] = 1;
            this.matrix[1][i] = 1;
        }
    }
    
    public void setPosition(final int x, final int y) {
        this.position[0] = x;
        this.position[1] = y;
    }
    
    /**
     * Sets entries[i][2] to the index of the first value in array that is greater than i,
     * skipping negative values. It stops once the array runs out and marks that entry -1. With
     * {2,5}, entries 0 to 1 get 0, entries 2 to 4 get 1, and entry 5 gets -1.
     */
    public void buildIndex(final int[] array) {
        int index = 0;
        for (int i = 0; i < 100; ++i) {
            if (i >= array[index]) {
                do {
                    ++index;
                    if (array.length <= index) {
                        index = -1;
                        break;
                    }
                } while (array[index] < 0);
            }
            this.entries[i][2] = index;
            if (index < 0) {
                break;
            }
        }
    }
    
    public void addEntry(final int value, final int source) {
        // There is no bounds check, so count must stay below 100. Value and source must fit in 0
        // to 3, because save keeps only two bits of each.
        this.entries[this.count][0] = value;
        this.entries[this.count][1] = source;
        ++this.count;
    }
    
    public void setStage(final int stage) {
        this.stage = stage;
    }
    
    public void setCount(final int count) {
        this.count = count;
    }
    
    public void setPhase(final int phase) {
        this.phase = phase;
    }
    
    public void setMarkX(final int markX) {
        this.markX = markX;
    }
    
    public void setMarkY(final int markY) {
        this.markY = markY;
    }
    
    public void setMatrix(final int value, final int row, final int column) {
        this.matrix[row][column] = value;
    }
    
    public void setSelected(final int selected) {
        this.selected = selected;
    }
    
    public void setStyle(final int style) {
        this.style = style;
    }
    
    public void addScore(final int points) {
        this.score += points;
    }
    
    public int getSlot() {
        return this.slot;
    }
    
    public int getPositionX() {
        return this.position[0];
    }
    
    public int getPositionY() {
        return this.position[1];
    }
    
    public int getStage() {
        return this.stage;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public int getPhase() {
        return this.phase;
    }
    
    public int getMarkX() {
        return this.markX;
    }
    
    public int getMarkY() {
        return this.markY;
    }
    
    public int getScore() {
        return this.score;
    }
    
    public int getSelected() {
        return this.selected;
    }
    
    public int getStyle() {
        return this.style;
    }
    
    public int getMatrix(final int row, final int column) {
        return this.matrix[row][column];
    }
    
    public boolean isSelected() {
        return this.selected != -1;
    }
    
    /**
     * Checks that the last length entries all have the given value and all belong to the current
     * phase. length must not exceed count.
     */
    public boolean matchesRun(final int value, final int length) {
        int index = this.count - 1;
        boolean b = true;
        for (int i = 0; i < length; ++i) {
            // The & operators do not short-circuit, so all length rows are read; with length 0 the
            // result is true.
            b = b & this.entries[index][0] == value & this.entries[index][2] == this.phase;
            --index;
        }
        return b;
    }
    
    public boolean countMatches(final int value, final int minimum) {
        int matches = 0;
        for (int i = 0; i < this.count; ++i) {
            // Only the first count rows are checked, and a minimum of 0 is met even when the list
            // is empty.
            if (this.entries[i][0] == value) {
                ++matches;
            }
        }
        return matches >= minimum;
    }
    
    public boolean allMatch(final int value) {
        boolean b = true;
        // An empty list counts as all matching and returns true.
        for (int i = 0; i < this.count; ++i) {
            b &= this.entries[i][0] == value;
        }
        return b;
    }
    
    public boolean lastMatches(final int source) {
        // Needs at least one entry, because it reads row count - 1.
        return this.entries[this.count - 1][1] == source;
    }
    
    /**
     * Alternates between an on period of 20 + 3 * offset ticks and an off period of 4 + offset / 4
     * ticks. With offset 4, that is 32 ticks on and 5 off.
     */
    public void tickTimers(final int offset) {
        // Only one timer runs at a time: while onTimer is positive, offTimer is left alone, and
        // when both are 0 nothing changes until startTimers.
        if (this.onTimer > 0) {
            --this.onTimer;
            if (this.onTimer <= 0) {
                this.offTimer = 4 + offset / 4;
            }
        }
        else if (this.offTimer > 0) {
            --this.offTimer;
            if (this.offTimer <= 0) {
                this.onTimer = 20 + offset * 3;
            }
        }
    }
    
    public void clearTimers() {
        this.onTimer = 0;
        this.offTimer = 0;
    }
    
    public void startTimers(final int offset) {
        this.onTimer = 20 + offset * 3;
        // offTimer is set here too, but tickTimers sets it again when onTimer runs out, so this
        // value is replaced.
        this.offTimer = 4 + offset / 4;
    }
    
    public int getOffTimer() {
        return this.offTimer;
    }
    
    public void save(final DataOutputStream dataOutputStream) {
        try {
            // Four shorts come first, and their values round-trip as signed 16-bit numbers.
            dataOutputStream.writeShort(this.stage);
            dataOutputStream.writeShort(this.slot);
            dataOutputStream.writeShort(this.score);
            dataOutputStream.writeShort(this.markX);
            // phase, style and both timers share one short, four bits each; style (0 or 1) leaves
            // bits 6 and 7 free for bits 4 and 5 of onTimer, which runs up to 41
            dataOutputStream.writeShort(this.phase | this.style << 4 | (this.onTimer & 0x30) << 2 | (this.onTimer & 0xF) << 8 | this.offTimer << 12);
            // count, selected and markY are single signed bytes, so -1 comes back for selected and
            // markY, and a count of up to 100 fits.
            dataOutputStream.writeByte(this.count);
            dataOutputStream.writeByte(this.selected);
            dataOutputStream.writeByte(this.markY);
            dataOutputStream.writeByte(this.position[0]);
            dataOutputStream.writeByte(this.position[1]);
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeByte(this.matrix[0][i]);
                dataOutputStream.writeByte(this.matrix[1][i]);
            }
            // two entries per byte, two bits per value; an odd count fills the last byte's upper half
            // from the unused entry after it
            for (int j = 0; j < (this.count + 1) / 2; ++j) {
                // Example: value 2 with source 1, followed by value 3 with source 0, packs to 2 |
                // 4 | 48 | 0 = 54. The phase index column is not written.
                dataOutputStream.writeByte(this.entries[j * 2 + 0][0] | this.entries[j * 2 + 0][1] << 2 | this.entries[j * 2 + 1][0] << 4 | this.entries[j * 2 + 1][1] << 6);
            }
        }
        catch (Exception ex) {}
    }
    
    public void load(final DataInputStream dataInputStream) {
        try {
            this.stage = dataInputStream.readShort();
            this.slot = dataInputStream.readShort();
            this.score = dataInputStream.readShort();
            this.markX = dataInputStream.readShort();
            final short packed = dataInputStream.readShort();
            // count is read before the entry bytes because it decides how many of them follow.
            this.count = dataInputStream.readByte();
            this.selected = dataInputStream.readByte();
            this.markY = dataInputStream.readByte();
            // Unpacking mirrors save: phase 2, style 1, onTimer 41 and offTimer 5 pack to 22930,
            // which reads back as 2, 1, 9 | 32 = 41 and 5.
            this.phase = (packed & 0xF);
            this.style = (packed >> 4 & 0x3);
            this.onTimer = (packed >> 8 & 0xF | packed >> 2 & 0x30);
            this.offTimer = (packed >> 12 & 0xF);
            // position and matrix are read back unsigned, in the range 0 to 255.
            this.position[0] = dataInputStream.readUnsignedByte();
            this.position[1] = dataInputStream.readUnsignedByte();
            for (int i = 0; i < 4; ++i) {
                this.matrix[0][i] = dataInputStream.readUnsignedByte();
                this.matrix[1][i] = dataInputStream.readUnsignedByte();
            }
            // Only value and source are restored; each entry's phase index keeps whatever it held
            // before load.
            for (int j = 0; j < (this.count + 1) / 2; ++j) {
                final int pair = dataInputStream.readUnsignedByte();
                this.entries[j * 2 + 0][0] = (pair & 0x3);
                this.entries[j * 2 + 0][1] = (pair >> 2 & 0x3);
                this.entries[j * 2 + 1][0] = (pair >> 4 & 0x3);
                this.entries[j * 2 + 1][1] = (pair >> 6 & 0x3);
            }
        }
        catch (Exception ex) {}
    }
}
