/*
 * Keeps an 11-slot ring of upcoming weather and season values, one slot per turn, drawn from a
 * 100-row table that load reads. reset fills the ring; advance consumes the slot at head and
 * refills it with the turn eleven ahead; the getters read the current and next slots. Rows are
 * chosen by count modulo 100, so the table repeats every 100 turns, and weather is a weighted
 * random pick from a row's chances. paint shows the turn number and the current season and weather
 * icons, while save and restore carry the ring across sessions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TurnQueue implements ScreenMetrics, Updatable {
    /**
     * Ring length, table rows, and per-row column counts for chances, patterns and rewards.
     */
    private static final int QUEUE_DEPTH = 11;
    private static final int TABLE_SIZE = 100;
    private static final int NUM_CHANCES = 5;
    private static final int NUM_SLOTS = 12;
    private static final int NUM_CANDIDATES = 11;

    public GraphicsHelper renderer;
    public GameData imageCache;
    public Random random;
    public int anchor;
    /**
     * Turns advanced since reset; it selects the table row.
     */
    public int count;
    /**
     * Ring index of the current turn.
     */
    public int head;
    /**
     * Weather of the last consumed turn, and how many consecutive consumed turns repeated it.
     */
    public int lastWeather;
    public int streak;
    public int[] weathers;
    public int[] seasons;
    public int[] seasonTable;
    public int[][] probabilities;
    public int[][] patterns;
    public int[][] rewards;
    /**
     * Source x in image 23 for each weather's icon.
     */
    public int[] frameOffsets = {0, 32, 32, 64};

    public TurnQueue() {
        renderer = null;
        imageCache = null;
        random = null;
        weathers = null;
        seasons = null;
        seasonTable = null;
        probabilities = null;
        patterns = null;
        rewards = null;
        renderer = GameCanvas2.drawer;
        imageCache = GameData.getInstance();
        random = new Random();
        anchor = 20;
        count = 0;
        head = 0;
        lastWeather = -1;
        streak = 0;
        weathers = new int[QUEUE_DEPTH];
        seasons = new int[QUEUE_DEPTH];
        seasonTable = new int[TABLE_SIZE];
        probabilities = new int[TABLE_SIZE][NUM_CHANCES];
        patterns = new int[TABLE_SIZE][NUM_SLOTS];
        rewards = new int[TABLE_SIZE][NUM_CANDIDATES];
    }

    /**
     * Reads a header int, skips a length-prefixed block of bytes, then reads 100 rows of 30 ints
     * each: a discarded int, the season, 5 chances, 12 patterns and 11 rewards. A read failure
     * stops silently and leaves the remaining rows as they were.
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
                seasonTable[r] = in.readInt();
                for (int c = 0; c < NUM_CHANCES; c++) {
                    probabilities[r][c] = in.readInt();
                }
                for (int c = 0; c < NUM_SLOTS; c++) {
                    patterns[r][c] = in.readInt();
                }
                for (int c = 0; c < NUM_CANDIDATES; c++) {
                    rewards[r][c] = in.readInt();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills all 11 ring slots from rows 0..10. Slot 0 is then forced to weather 0, so the first turn
     * is always weather 0.
     */
    public void reset() {
        count = 0;
        head = 0;
        lastWeather = -1;
        streak = 0;
        for (int slot = 0; slot < QUEUE_DEPTH; slot++) {
            int row = (count + slot) % TABLE_SIZE;
            // Masking the sign bit keeps the roll non-negative, so the modulo gives 0..99.
            int roll = (random.nextInt() & Integer.MAX_VALUE) % TABLE_SIZE;
            weathers[slot] = pickWeather(row, roll);
            seasons[slot] = seasonTable[row];
        }
        weathers[0] = 0;
    }

    /**
     * Refills the slot just consumed with the turn 11 ahead, because the ring holds 11 turns. It
     * then moves head. A forced weather of 0 or more overrides the new current slot.
     */
    public void advance(int forced) {
        // Consuming weather 2 three times in a row leaves streak at 0, then 1, then 2.
        if (lastWeather == weathers[head]) {
            streak++;
        } else {
            streak = 0;
        }
        lastWeather = weathers[head];
        // The slot at head holds turn count, so the refill uses row (count + 11) % 100; at count
        // 95 it reads row 6.
        int row = (count + QUEUE_DEPTH) % TABLE_SIZE;
        int roll = (random.nextInt() & Integer.MAX_VALUE) % TABLE_SIZE;
        weathers[head] = pickWeather(row, roll);
        seasons[head] = seasonTable[row];
        count++;
        head = (head + 1) % QUEUE_DEPTH;
        // A forced value also skips the keep or re-roll step below.
        if (forced >= 0) {
            weathers[head] = forced;
            return;
        }
        int todayRow = count % TABLE_SIZE;
        int keepRoll = (random.nextInt() & Integer.MAX_VALUE) % TABLE_SIZE;
        // Column 0 of a row is the chance, out of 100, that the queued weather is kept. Otherwise
        // the current slot is re-rolled from the row for the new count.
        if (keepRoll < probabilities[todayRow][0]) {
            return;
        }
        int weatherRoll = (random.nextInt() & Integer.MAX_VALUE) % TABLE_SIZE;
        weathers[head] = pickWeather(todayRow, weatherRoll);
    }

    // Weighted pick: subtracts the row's chances (columns 1..4) from the roll until it goes negative.
    public int pickWeather(int row, int roll) {
        // With chances 40, 30, 20 and 10, roll 75 drops to 35, then 5, then -15 and returns 2; a
        // roll at or above the sum of the chances returns 4, so results range from 0 to 4.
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

    public int getSeason() {
        return seasons[head];
    }

    public int getNextSeason() {
        return seasons[(head + 1) % QUEUE_DEPTH];
    }

    public int getWeather() {
        return weathers[head];
    }

    public int getNextWeather() {
        return weathers[(head + 1) % QUEUE_DEPTH];
    }

    /**
     * Both return the ring arrays themselves; index them from getHead and wrap at 11.
     */
    public int[] getSeasons() {
        return seasons;
    }

    public int[] getWeathers() {
        return weathers;
    }

    public int getHead() {
        return head;
    }

    /**
     * Both return the live table row for the current turn, which changes after each advance.
     */
    public int[] getPatternRow() {
        return patterns[count % TABLE_SIZE];
    }

    public int[] getRewardRow() {
        return rewards[count % TABLE_SIZE];
    }

    public void paint(Graphics graphics) {
        Image digits = GameData.getImage(20);
        // Shows turn count + 1, capped at 9999999 so it fits in seven digits.
        int displayVal = count < 9999999 ? count + 1 : 9999999;
        int x = 4;
        int y = 4;
        int magnitude = 10;
        // Moves x right 14 px for each extra digit to reach the ones position; for 123, x ends at
        // 32, and the digits go 3 at x 32, 2 at 18 and 1 at 4.
        while (magnitude < 10000000 && displayVal >= magnitude) {
            magnitude *= 10;
            x += 14;
        }
        // A 34 px suffix taken from x 154 of the digit sheet follows the ones digit.
        renderer.drawImageSection(graphics, digits, x + 14, 4, 154, 0, 34, 24, anchor);
        int val = displayVal;
        do {
            int digit = val % 10;
            renderer.drawImageSection(graphics, digits, x, y, digit * 14, 0, 14, 24, anchor);
            x -= 14;
            val /= 10;
        } while (val > 0);
        int season = getSeason();
        // Season and weather icons are 32 px frames; seasons run along the top row of image 23 and
        // weathers along the second row through frameOffsets.
        renderer.drawImageSection(graphics, GameData.getImage(23), 208, 0, season * 32, 0, 32, 32, anchor);
        int weather = getWeather();
        renderer.drawImageSection(graphics, GameData.getImage(23), 176, 0, frameOffsets[weather], 32, 32, 32, anchor);
    }

    /**
     * head, lastWeather and streak are stored as single bytes. lastWeather -1 is written as byte -1,
     * and restore reads it back as a signed -1.
     */
    public void save(DataOutputStream out) {
        try {
            out.writeInt(count);
            out.writeByte(head);
            out.writeByte(lastWeather);
            out.writeByte(streak);
            for (int i = 0; i < QUEUE_DEPTH; i++) {
                out.writeByte(weathers[i]);
                out.writeByte(seasons[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads fields in the same order save writes them; a failed read leaves the remaining fields
     * unchanged. Bytes come back signed, so values must fit in -128..127 to survive the round
     * trip.
     */
    public void restore(DataInputStream in) {
        try {
            count = in.readInt();
            head = in.readByte();
            lastWeather = in.readByte();
            streak = in.readByte();
            for (int i = 0; i < QUEUE_DEPTH; i++) {
                weathers[i] = in.readByte();
                seasons[i] = in.readByte();
            }
        } catch (Exception e) {
        }
    }
}
