package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TurnQueue implements ScreenMetrics, Updatable {
    private static final int QUEUE_DEPTH = 11;
    private static final int TABLE_SIZE = 100;
    private static final int NUM_CHANCES = 5;
    private static final int NUM_SLOTS = 12;
    private static final int NUM_CANDIDATES = 11;

    public GraphicsHelper renderer;
    public GameData imageCache;
    public Random random;
    public int alpha;
    public int count;
    public int head;
    public int lastValue;
    public int streak;
    public int[] values;
    public int[] sources;
    public int[] table;
    public int[][] probabilities;
    public int[][] patterns;
    public int[][] rewards;
    public int[] frameOffsets = {0, 32, 32, 64};

    public TurnQueue() {
        renderer = null;
        imageCache = null;
        random = null;
        values = null;
        sources = null;
        table = null;
        probabilities = null;
        patterns = null;
        rewards = null;
        renderer = GameCanvas2.drawer;
        imageCache = GameData.getInstance();
        random = new Random();
        alpha = 20;
        count = 0;
        head = 0;
        lastValue = -1;
        streak = 0;
        values = new int[QUEUE_DEPTH];
        sources = new int[QUEUE_DEPTH];
        table = new int[TABLE_SIZE];
        probabilities = new int[TABLE_SIZE][NUM_CHANCES];
        patterns = new int[TABLE_SIZE][NUM_SLOTS];
        rewards = new int[TABLE_SIZE][NUM_CANDIDATES];
    }

    /**
     * Leading int and byte block are skipped. Each of the 100 rows is then read as one ignored
     * int, the source, 5 chances, 12 pattern slots and 11 rewards. Any read error stops loading
     * and leaves the later rows as they were.
     */
    public void load(DataInputStream in) {
        try {
            in.readInt();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                in.readByte();
            }
            for (int r = 0; r < TABLE_SIZE; r++) {
                in.readInt();
                table[r] = in.readInt();
                for (int c = 0; c < NUM_CHANCES; c++) {
                    probabilities[r][c] = in.readInt();
                }
                for (int c2 = 0; c2 < NUM_SLOTS; c2++) {
                    patterns[r][c2] = in.readInt();
                }
                for (int c3 = 0; c3 < NUM_CANDIDATES; c3++) {
                    rewards[r][c3] = in.readInt();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills all 11 ring slots from rows 0..10. Slot 0 is then forced to value 0, so the first turn
     * is always value 0.
     */
    public void reset() {
        count = 0;
        head = 0;
        lastValue = -1;
        streak = 0;
        for (int slot = 0; slot < QUEUE_DEPTH; slot++) {
            int row = (count + slot) % TABLE_SIZE;
            // The sign bit is masked off so the modulo lands in 0..99 and can index the table.
            int roll = (random.nextInt() & 2147483647) % TABLE_SIZE;
            values[slot] = pickIndex(row, roll);
            sources[slot] = table[row];
        }
        values[0] = 0;
    }

    /**
     * Refills the slot just consumed with the turn 11 ahead, because the ring holds 11 turns. It
     * then moves head. A forced value of 0 or more overrides the new current slot.
     */
    public void advance(int forced) {
        if (lastValue == values[head]) {
            streak++;
        } else {
            streak = 0;
        }
        lastValue = values[head];
        int row = (count + QUEUE_DEPTH) % TABLE_SIZE;
        int roll = (random.nextInt() & 2147483647) % TABLE_SIZE;
        values[head] = pickIndex(row, roll);
        sources[head] = table[row];
        count++;
        head = (head + 1) % QUEUE_DEPTH;
        if (forced >= 0) {
            values[head] = forced;
            return;
        }
        int row2 = count % TABLE_SIZE;
        int roll2 = (random.nextInt() & 2147483647) % TABLE_SIZE;
        // Column 0 of a row is the chance, out of 100, that the queued value is kept. Otherwise
        // the current slot is re-rolled from the row for the new count.
        if (roll2 < probabilities[row2][0]) {
            return;
        }
        int roll3 = (random.nextInt() & 2147483647) % TABLE_SIZE;
        values[head] = pickIndex(row2, roll3);
    }

    // Weighted pick: subtracts the row's chances (columns 1..4) from the roll until it goes negative.
    public int pickIndex(int row, int roll) {
        int subroll = roll;
        int idx = 0;
        for (int i = 1; i < NUM_CHANCES; i++) {
            subroll -= probabilities[row][i];
            if (subroll < 0) {
                break;
            }
            idx++;
        }
        return idx;
    }

    public int getCount() {
        return count;
    }

    public int getCurrentValue() {
        return sources[head];
    }

    public int getNextValue() {
        return sources[(head + 1) % QUEUE_DEPTH];
    }

    public int getCurrent() {
        return values[head];
    }

    public int getNext() {
        return values[(head + 1) % QUEUE_DEPTH];
    }

    public int[] getSources() {
        return sources;
    }

    public int[] getValues() {
        return values;
    }

    public int getHead() {
        return head;
    }

    public int[] getPatternRow() {
        return patterns[count % TABLE_SIZE];
    }

    public int[] getRewardRow() {
        return rewards[count % TABLE_SIZE];
    }

    public void paint(Graphics graphics) {
        Image digits = GameData.getImage(20);
        // Shows count+1, capped at 9999999, which is seven digits.
        int displayVal = count < 9999999 ? count + 1 : 9999999;
        int x = 4;
        int y = 4;
        int magnitude = 10;
        // Moves x right 14px per extra digit, so digits can be drawn right to left starting from
        // the lowest one.
        while (magnitude < 10000000 && displayVal >= magnitude) {
            magnitude *= 10;
            x += 14;
        }
        renderer.drawImageSection(graphics, digits, x + 14, 4, 154, 0, 34, 24, alpha);
        int val = displayVal;
        do {
            int digit = val % 10;
            renderer.drawImageSection(graphics, digits, x, y, digit * 14, 0, 14, 24, alpha);
            x -= 14;
            val /= 10;
        } while (val > 0);
        int source = getCurrentValue();
        renderer.drawImageSection(graphics, GameData.getImage(23), 208, 0, source * 32, 0, 32, 32, alpha);
        int value = getCurrent();
        renderer.drawImageSection(graphics, GameData.getImage(23), 176, 0, frameOffsets[value], 32, 32, 32, alpha);
    }

    /**
     * head, lastValue and streak are stored as single bytes. lastValue -1 is written as byte -1,
     * and restore reads it back as a signed -1.
     */
    public void save(DataOutputStream out) {
        try {
            out.writeInt(count);
            out.writeByte(head);
            out.writeByte(lastValue);
            out.writeByte(streak);
            for (int i = 0; i < QUEUE_DEPTH; i++) {
                out.writeByte(values[i]);
                out.writeByte(sources[i]);
            }
        } catch (Exception e) {
        }
    }

    public void restore(DataInputStream in) {
        try {
            count = in.readInt();
            head = in.readByte();
            lastValue = in.readByte();
            streak = in.readByte();
            for (int i = 0; i < QUEUE_DEPTH; i++) {
                values[i] = in.readByte();
                sources[i] = in.readByte();
            }
        } catch (Exception e) {
        }
    }
}
