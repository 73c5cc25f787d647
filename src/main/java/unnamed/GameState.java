/*
 * Holds one player's progress in static fields: an elapsed count, points, level, a selected index,
 * a flag word, seven counters, and status, item counts and four-column scores for 130 entries. It
 * also loads tables from GameData. The constructor allocates the arrays and loads those tables,
 * and it runs for the static instance during class initialisation, so every static method depends
 * on it. saveState and loadState write and read the same fixed order of ints. pickMessage turns
 * computeFlags into a message index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class GameState implements ScreenMetrics {
    private static GameState instance = new GameState();
    private static int elapsed;
    private static int points;
    public static int level;
    private static int selected;
    private static int flags;
    private static int[] counters;
    private static int status[];
    private static int itemCounts[];
    private static int[][] unitScores;
    private static int[][] levelRequirements;
    private static int[][] levelTitles;
    private static int[][] randomRanges;
    private static Random random;

    public static GameState getInstance() {
        return instance;
    }

    /**
     * Because every field is static, building any further GameState resets all progress and
     * reloads the tables.
     */
    public GameState() {
        elapsed = 0;
        points = 0;
        level = 0;
        selected = 0;
        flags = 0;
        counters = new int[7];
        status = new int[130];
        itemCounts = new int[130];
        unitScores = new int[130][4];
        levelRequirements = GameData.readIntTable(97);
        levelTitles = GameData.readIntTable(98);
        randomRanges = GameData.readIntTable(104);
        random = new Random();
    }

    public static void resetState() {
        elapsed = 0;
        points = 0;
        level = 0;
        selected = 0;
        // Flags start at 13, with bits 1, 4 and 8 set and bit 2 clear, so pickMessage returns 0 on
        // a fresh state until bit 2 is set.
        flags = 13;
        for (int i = 0; i < 7; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < 130; i++) {
            status[i] = 0;
            itemCounts[i] = 0;
            unitScores[i][0] = 0;
            unitScores[i][1] = 0;
            unitScores[i][2] = 0;
            unitScores[i][3] = 0;
        }
    }

    public static int getElapsed() {
        return elapsed;
    }

    public static int getPoints() {
        return points;
    }

    public static int getLevel() {
        return level;
    }

    public static int getSelected() {
        return selected;
    }

    public static int getStatus(int index) {
        return status[index];
    }

    public static int getItemCount(int index) {
        return itemCounts[index];
    }

    public static int getScore(int index) {
        return unitScores[index][3];
    }

    public static int getUnitScore(int index, int column) {
        return unitScores[index][column];
    }

    public static int[] getCounters() {
        return counters;
    }

    public static int[] getItemCounts() {
        return itemCounts;
    }

    public static int getTotalScore(int column) {
        int sum = 0;
        for (int i = 0; i < 130; i++) {
            sum += unitScores[i][column];
        }
        return sum;
    }

    public static int getPointsNeeded() {
        int result;
        if (level < 21) {
            // Points still to earn for the next table row; with 100 points and a next threshold of
            // 250 the result is 150, and it turns zero or negative once the threshold is reached.
            result = levelRequirements[level + 1][0] - points;
        } else {
            result = -1;
        }
        return result;
    }

    public static int getTitle(int farmer) {
        return levelTitles[farmer][level];
    }

    public static void setElapsed(int value) {
        elapsed = value;
    }

    public static void setPoints(int value) {
        points = value;
    }

    public static void setLevel(int value) {
        level = value;
    }

    public static void addCounter(int id, int value) {
        counters[id] += value;
    }

    public static void setStatus(int index, int value) {
        status[index] = value;
    }

    public static void setItemCount(int index, int value) {
        itemCounts[index] = value;
    }

    public static void setUnitScore(int index, int slot, int value) {
        // Column 3 is rebuilt as the sum of columns 0 to 2 after every write, so a value written
        // to slot 3 directly is replaced by the recomputed total.
        unitScores[index][slot] = value;
        unitScores[index][3] = 0;
        for (int k = 0; k < 3; k++) {
            unitScores[index][3] += unitScores[index][k];
        }
    }

    /**
     * Keeps the first entry with the strictly highest total; because best starts at 0, index 0 is
     * chosen when no total is above 0.
     */
    public static int selectBestUnit() {
        int best = 0;
        int bestIndex = 0;
        for (int i = 0; i < 130; i++) {
            if (unitScores[i][3] > best) {
                best = unitScores[i][3];
                bestIndex = i;
            }
        }
        selected = bestIndex;
        return selected;
    }

    public static int countCompleted() {
        int count = 0;
        for (int i = 0; i < 130; i++) {
            // Bit 2 of a status entry marks a completed kind.
            if ((status[i] & 2) != 0) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasNextLevel() {
        boolean result;
        if (level < 21) {
            // True once points reach the next row's threshold; level 21 or above never advances.
            result = levelRequirements[level + 1][0] <= points;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean allCompleted() {
        boolean all = true;
        for (int i = 0; i < 130; i++) {
            all &= (status[i] & 2) != 0;
        }
        return all;
    }

    public static int getRequiredPoints() {
        return levelRequirements[level][0];
    }

    public static int getRewardItem() {
        return levelRequirements[level][1];
    }

    public static int getRewardCount() {
        return levelRequirements[level][2];
    }

    public static void setFlags(int value) {
        flags = value;
    }

    public static int getFlags() {
        return flags;
    }

    /**
     * Bits 1, 2 and 4 of computeFlags are checked in order, and the first clear one returns the
     * fixed index 34, 0 or 33. Past these gates, a clear bit 8 offers indexes 35 to 39. Otherwise
     * each clear bit from 16 upward adds its randomRanges row, start inclusive and end exclusive.
     * The candidates are shuffled and the first is returned, which is 0 when none were added.
     */
    public static int pickMessage() {
        int slot = 0;
        int bit = 16;
        int[] candidates = new int[41];
        int computed = computeFlags();
        if ((computed & 1) == 0) {
            return 34;
        }
        if ((computed & 2) == 0) {
            return 0;
        }
        if ((computed & 4) == 0) {
            return 33;
        }
        if ((computed & 8) == 0) {
            slot = fillRange(candidates, slot, 35, 40);
        } else {
            for (int i = 0; i < 12; i++) {
                if ((computed & bit) == 0) {
                    slot = fillRange(candidates, slot, randomRanges[i][0], randomRanges[i][1]);
                }
                // bit runs 16, 32 up to 0x8000 across the 12 rows, so a set bit removes its row:
                // 0x400 is row 6 and 0xf800 covers rows 7 to 11.
                bit <<= 1;
            }
        }
        for (int i = 0; i < slot; i++) {
            // Clearing the sign bit keeps the modulus non-negative; slot 40 of candidates serves
            // only as swap space.
            int swap = (random.nextInt() & 0x7fffffff) % slot;
            if (swap != i) {
                candidates[40] = candidates[i];
                candidates[i] = candidates[swap];
                candidates[swap] = candidates[40];
            }
        }
        return candidates[0];
    }

    public static int computeFlags() {
        int result = flags;
        // Past the elapsed limit every bit is clear, so pickMessage returns 34.
        if (elapsed >= 9999949) {
            return 0;
        }
        // Once all 130 entries are completed only the three gate bits are kept, so bit 8 is clear
        // and pickMessage draws from 35 to 39.
        if (allCompleted()) {
            return result & 7;
        }
        if ((status[60] & 2) != 0 && (status[61] & 2) != 0 && (status[62] & 2) != 0) {
            result |= 0x4000;
        }
        if ((status[15] & 2) != 0 || (status[55] & 2) != 0 || (status[98] & 2) != 0) {
            result |= 0x8000;
        }
        // Low levels hide message rows: below level 10 rows 7 to 11 are removed, and below level 5
        // row 6 is removed as well.
        if (level < 10) {
            result |= 0xf800;
        }
        if (level < 5) {
            result |= 0x400;
        }
        return result;
    }

    /**
     * Appends start through end - 1 and returns the next free slot; when end is not above start,
     * nothing is added.
     */
    public static int fillRange(int[] out, int slot, int start, int end) {
        for (int value = start; value < end; value++) {
            out[slot] = value;
            slot++;
        }
        return slot;
    }

    /**
     * Writes 5 + 7 + 130 × 6 = 792 ints, which loadState reads back in this exact order; a failure
     * partway is swallowed.
     */
    public void saveState(DataOutputStream out) {
        try {
            out.writeInt(elapsed);
            out.writeInt(points);
            out.writeInt(level);
            out.writeInt(selected);
            out.writeInt(flags);
            for (int i = 0; i < 7; i++) {
                out.writeInt(counters[i]);
            }
            for (int i = 0; i < 130; i++) {
                out.writeInt(status[i]);
                out.writeInt(itemCounts[i]);
                out.writeInt(unitScores[i][0]);
                out.writeInt(unitScores[i][1]);
                out.writeInt(unitScores[i][2]);
                out.writeInt(unitScores[i][3]);
            }
        } catch (Exception ex1) {
        }
    }

    /**
     * If the stream ends or fails partway, earlier fields already hold new values while later ones
     * keep their old ones.
     */
    public void loadState(DataInputStream input) {
        try {
            elapsed = input.readInt();
            points = input.readInt();
            level = input.readInt();
            selected = input.readInt();
            flags = input.readInt();
            for (int i = 0; i < 7; i++) {
                counters[i] = input.readInt();
            }
            for (int i = 0; i < 130; i++) {
                status[i] = input.readInt();
                itemCounts[i] = input.readInt();
                unitScores[i][0] = input.readInt();
                unitScores[i][1] = input.readInt();
                unitScores[i][2] = input.readInt();
                unitScores[i][3] = input.readInt();
            }
        } catch (Exception ex1) {
        }
    }
}
