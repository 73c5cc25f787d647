/*
 * Loads per-type unit tables from five resource streams and one int table, then keeps up to 512
 * live units (SaveState objects indexed by slot id) and advances, draws and saves them. loadData
 * must run before any other call, because every update, draw and spawn indexes the tables it
 * fills, each by a unit's stage. updateAll calls updateUnit for each occupied slot. updateUnit
 * picks the next phase from the per-type thresholds in unitCosts, applies phase-specific actions
 * through BattleRules, runs the two effect rule sets and stores the new phase. Drawing is two
 * steps: clearDrawQueue and enqueueDraw collect the units to paint for a frame, then drawUnits
 * paints them from unitTiming sprite codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemData implements ScreenMetrics, Updatable {
    public GraphicsHelper renderer = null;
    public GameData resources = null;
    public BattleRules rules = null;
    public Random random = null;

    public String[] unitNames = null;
    /**
     * Five values per type: column 0 is passed as a reference to the rules percent checks, 1 is
     * matched by canUpgrade, 2 is the behavior code that updateUnit and drawUnits branch on, and 4
     * must be 0 for canRetreat.
     */
    public int[][] unitStats = null;
    /**
     * Seven values per type, one per phase 0–6: each is the count threshold that findNextIndex and
     * getCooldown compare against, and a negative value marks a phase that is skipped.
     */
    public int[][] unitCosts = null;
    public int[][] unitInfo = null;
    /**
     * Two sprite codes per type, each encoded as group*1000+frame, drawn by drawFrame,
     * drawFirstFrame and drawFrameOutline.
     */
    public int[][] unitLevels = null;
    /**
     * Per type, two draw layers of seven phase entries, each a group*1000+frame sprite code, with
     * -1 for nothing drawn on that layer.
     */
    public int[][][] unitTiming = null;

    /**
     * Per type, a list of [key, value] pairs searched by findTableValue; lookupTargetKind uses it
     * to map a unit's target mark to the type it turns into.
     */
    public int[][][] lookupTable = null;

    /**
     * Per type, two rule sets (0 adds to score, 1 replaces the stage), each a list of four-int
     * rules: mode/trigger byte, opcode/arg byte, argument, result.
     */
    public int[][][][] effectRules = null;

    public String[][][] unitDescriptions = null;

    /**
     * Slot id is the array index, and the id handed to SaveState.reset; null means the slot is
     * free.
     */
    public SaveState[] units = null;

    /**
     * Up to 81 rows of [unit id, x, y]; a row whose id is -1 is empty and ends the used part.
     */
    public int[][] drawQueue = null;
    /**
     * Per-part [dx, dy] added to an actor's position in enqueueDraw; loaded from int table 109 in
     * loadData.
     */
    public int[][] drawOffsets = null;

    public ItemData() {
        renderer = GameCanvas2.drawer;
        resources = GameData.getInstance();
        random = new Random();
        unitNames = new String[130];
        unitStats = new int[130][5];
        unitCosts = new int[130][7];
        unitInfo = new int[130][3];
        unitLevels = new int[130][2];
        unitTiming = new int[130][2][7];
        unitDescriptions = new String[130][3][2];
        units = new SaveState[512];
        drawQueue = new int[81][3];
    }

    public void unload() {
        renderer = null;
        resources = null;
        rules = null;
        random = null;
        unitNames = null;
        unitStats = null;
        unitCosts = null;
        unitInfo = null;
        lookupTable = null;
        effectRules = null;
        units = null;
        drawQueue = null;
    }

    /**
     * Streams 89, 90 and 95 share one layout: an ignored int, a byte count, that many skipped
     * bytes, then exactly 130 fixed records in type order. Streams 93 and 94 are instead lists
     * keyed by type id and ended by a negative id. Any read error jumps to the empty catch, so
     * later tables keep their constructor defaults, or stay null for lookupTable, effectRules and
     * drawOffsets.
     */
    public void loadData() {
        DataInputStream nameStream = null;
        DataInputStream timingStream = null;
        DataInputStream lookupStream = null;
        DataInputStream effectStream = null;
        DataInputStream descStream = null;
        try {
            nameStream = GameData.openStream(89);
            nameStream.readInt();
            int headerCount = nameStream.readInt();
            // Skips the header block whose length was just read, so the record loop starts at the
            // first unit.
            for (int i = 0; i < headerCount; i++) nameStream.readByte();

            for (int id = 0; id < 130; id++) {
                // Each record starts with an int that is read and discarded, not used as the type
                // index.
                nameStream.readInt();
                unitNames[id] = nameStream.readUTF();
                unitNames[id] = unitNames[id].trim();

                for (int i = 0; i < 5; i++) unitStats[id][i] = nameStream.readInt();
                for (int i = 0; i < 7; i++) unitCosts[id][i] = nameStream.readInt();
                for (int i = 0; i < 3; i++) unitInfo[id][i] = nameStream.readInt();
            }
            nameStream.close();
            nameStream = null;

            timingStream = GameData.openStream(90);
            timingStream.readInt();
            int timingHeaderCount = timingStream.readInt();
            for (int i = 0; i < timingHeaderCount; i++) timingStream.readByte();

            for (int id = 0; id < 130; id++) {
                timingStream.readInt();
                unitLevels[id][0] = timingStream.readInt();
                unitLevels[id][1] = timingStream.readInt();

                for (int i = 0; i < 7; i++) unitTiming[id][0][i] = timingStream.readInt();
                for (int i = 0; i < 7; i++) unitTiming[id][1][i] = timingStream.readInt();
            }
            timingStream.close();
            timingStream = null;

            lookupStream = GameData.openStream(93);
            // Types that the stream never names keep this one-element placeholder list.
            lookupTable = new int[130][1][1];

            int nextId;
            do {
                nextId = lookupStream.readInt();
                if (nextId < 0) {
                    break;
                }

                int len = lookupStream.readInt();
                lookupTable[nextId] = new int[len][2];

                for (int i = 0; i < len; i++) {
                    lookupTable[nextId][i][0] = lookupStream.readInt();
                    lookupTable[nextId][i][1] = lookupStream.readInt();
                }
            } while (true);

            lookupStream.close();
            lookupStream = null;

            effectStream = GameData.openStream(94);
            // Types absent from the stream keep a single placeholder rule per set.
            effectRules = new int[130][2][1][1];

            do {
                nextId = effectStream.readInt();
                if (nextId < 0) {
                    break;
                }

                for (int phase = 0; phase < 2; phase++) {
                    int count = effectStream.readInt();

                    if (count <= 0) {
                        // An empty set keeps its one placeholder row and gets -1 in its first
                        // cell; applyRemovals and applyAdds stop at a negative first cell. Real
                        // rules can't be negative there because that cell comes from
                        // readUnsignedByte.
                        effectRules[nextId][phase][0][0] = -1;
                    } else {
                        effectRules[nextId][phase] = new int[count][4];

                        for (int i = 0; i < count; i++) {
                            // Byte 0 holds mode in the high nibble and trigger phase in the low;
                            // byte 1 holds arg1 high and opcode low; then a signed short argument
                            // and an int result.
                            effectRules[nextId][phase][i][0] = effectStream.readUnsignedByte();
                            effectRules[nextId][phase][i][1] = effectStream.readUnsignedByte();
                            effectRules[nextId][phase][i][2] = effectStream.readShort();
                            effectRules[nextId][phase][i][3] = effectStream.readInt();
                        }
                    }
                }
            } while (true);

            effectStream.close();
            effectStream = null;

            descStream = GameData.openStream(95);
            descStream.readInt();
            int descCount = descStream.readInt();
            for (int i = 0; i < descCount; i++) descStream.readByte();

            for (int id = 0; id < 130; id++) {
                for (int i = 0; i < 3; i++) {
                    String text = descStream.readUTF();
                    // Each description must contain a newline: line one goes to slot 0, the rest
                    // to slot 1. Without one, indexOf gives -1, substring throws and the catch
                    // ends loading here.
                    int split = text.indexOf("\n");
                    unitDescriptions[id][i][0] = text.substring(0, split);
                    unitDescriptions[id][i][1] = text.substring(split + 1);
                }
            }
            descStream.close();
            descStream = null;

            drawOffsets = GameData.readIntTable(109);
            System.gc();
        } catch (Exception exception) {
        }
    }

    public void setRules(BattleRules rules) {
        this.rules = rules;
    }

    public String getName(int id) {
        return unitNames[id];
    }

    public int getUnitStat(int id, int index) {
        return unitStats[id][index];
    }

    public int getUnitCost(int id, int index) {
        return unitCosts[id][index];
    }

    public int getUnitInfo(int id, int index) {
        return unitInfo[id][index];
    }

    public int getUnitType(int id) {
        return units[id].getStage();
    }

    public int getUnitPhase(int id) {
        return units[id].getPhase();
    }

    public int getUnitIcon(int id) {
        return units[id].getSelected();
    }

    public int getUnitScore(int id) {
        return units[id].getScore();
    }

    public int getUnitMark(int id) {
        return units[id].getMarkY();
    }

    public String[] getUnitNameParts(int id, int index) {
        return unitDescriptions[id][index];
    }

    public boolean hasTarget(int id) {
        return units[id].getMarkX() != -1;
    }

    public boolean isActive(int id) {
        return units[id].isSelected();
    }

    public boolean isIdle(int id) {
        return units[id].getStyle() == 0;
    }

    public int lookupTargetKind(int id) {
        return findTableValue(units[id].getStage(), units[id].getMarkX());
    }

    /**
     * Linear search of the type's pair list for the first key equal to value; returns its paired
     * value, or 0 when no key matches.
     */
    public int findTableValue(int index, int value) {
        int result = 0;
        int len = lookupTable[index].length;

        for (int i = 0; i < len; i++) {
            if (lookupTable[index][i][0] == value) {
                result = lookupTable[index][i][1];
                break;
            }
        }

        return result;
    }

    /**
     * Argument order is swapped on lookup: phase picks the 7-wide column, layer the outer row.
     */
    public int getTiming(int id, int phase, int layer) {
        return unitTiming[id][layer][phase];
    }

    public boolean canUpgrade(int id) {
        int stage = units[id].getStage();
        // True when SaveState.lastMatches accepts the type's unitStats column 1 value.
        return units[id].lastMatches(unitStats[stage][1]);
    }

    public int getCooldown(int id) {
        // When a target mark is set, the cooldown is measured against the type the unit will turn
        // into, not its current type.
        int stage;
        if (hasTarget(id)) {
            stage = lookupTargetKind(id);
        } else {
            stage = units[id].getStage();
        }

        int index;
        // Behavior 5 starts the search at phase 5, others at phase 3.
        if (unitStats[stage][2] == 5) {
            index = 5;
        } else {
            index = 3;
        }

        int max;
        // Walks down from the start phase to the nearest non-negative threshold. Example: costs
        // {0,3,6,-1,…}, behavior not 5: index 3 gives -1, so index 2 gives 6, and with count 4 the
        // result is 2.
        do {
            max = unitCosts[stage][index];
        } while (--index >= 0 && max < 0);

        return max - units[id].getCount();
    }

    public boolean hasActiveUnitOfType(int stage) {
        for (int i = 0; i < 512; i++) {
            if (units[i] != null
                    && units[i].getStage() == stage
                    && units[i].getPhase() == 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the lowest free slot, builds the unit with that slot as its id, and gives it the
     * type's phase thresholds through buildIndex.
     */
    public SaveState spawnUnit(int type) {
        int id;
        for (id = 0; id < 512 && units[id] != null; id++)
            ;

        SaveState unit = new SaveState();
        unit.reset(type, id);
        unit.buildIndex(unitCosts[type]);
        units[id] = unit;
        return unit;
    }

    public void removeUnit(int id) {
        units[id].release();
        units[id] = null;
    }

    public void randomizeFrames() {
        for (int i = 0; i < 512; i++) {
            if (units[i] != null) {
                // Clearing the sign bit before % 8 keeps the offset in 0..7; a negative nextInt
                // would otherwise give a negative remainder.
                int offset = (random.nextInt() & Integer.MAX_VALUE) % 8;
                units[i].tickTimers(offset);
            }
        }
    }

    public void updateAll(int weather, int season) {
        for (int i = 0; i < 512; i++) {
            if (units[i] != null) {
                updateUnit(i, weather, season);
            }
        }
    }

    /**
     * Order matters: the unit records weather and season first, then the next phase is chosen, the
     * phase action runs, both rule sets are evaluated with the old and new phase, style and timers
     * are updated, and only then is the phase stored. Phase is stored last so the rule sets can
     * still see the transition.
     */
    public void updateUnit(int id, int weather, int season) {
        units[id].addEntry(weather, season);
        int px = units[id].getPositionX();
        int py = units[id].getPositionY();
        int type = units[id].getStage();
        int level = units[id].getCount();
        int fromPhase = units[id].getPhase();
        // -1 means the count has not passed the current phase's threshold, so the phase stays as
        // it is.
        int toPhase = findNextIndex(type, level, fromPhase);
        int behavior = unitStats[type][2];

        // Style 1, set by the terrain check below on an earlier update, forces the unit to phase
        // 6.
        if (units[id].getStyle() == 1) {
            toPhase = 6;
        }

        switch (toPhase) {
            // Entering phase 1 with a target mark changes the unit into the mapped type and clears
            // the mark; the case then falls through to break.
            case 1:
                if (hasTarget(id)) {
                    int targetKind = lookupTargetKind(id);
                    units[id].setStage(targetKind);
                    units[id].setMarkX(-1);
                    behavior = unitStats[targetKind][2];
                }
            case 2:
            case 3:
            default:
                break;
            case 4:
                // On entering phase 4, if canRetreat holds, the block is filled and types 18, 33
                // and 45 get icon 1, 0 and 2; other types get -1, meaning no icon.
                if (canRetreat(units[id])) {
                    rules.fillBlock(id, px, py);
                    int icon;

                    switch (type) {
                        case 18:
                            icon = 1;
                            break;
                        case 33:
                            icon = 0;
                            break;
                        case 45:
                            icon = 2;
                            break;
                        default:
                            icon = -1;
                    }

                    units[id].setSelected(icon);
                }
                break;
            case 5:
                // On entering phase 5, a unit with an icon has its block placed and the icon
                // cleared.
                if (units[id].isSelected()) {
                    rules.placeBlock(id, px, py);
                    units[id].setSelected(-1);
                }
                break;
            case 6:
                // Behavior 4 units don't finish at phase 6: startCountdown resets them to phase 2,
                // and setting toPhase to -1 makes the line below copy that 2 in.
                if (behavior == 4) {
                    fromPhase = startCountdown(id);
                    toPhase = -1;
                }
        }

        if (toPhase < 0) {
            toPhase = fromPhase;
        }

        applyRemovals(units[id], fromPhase, toPhase);
        applyAdds(units[id], fromPhase, toPhase);
        // Non-short-circuit operators; all operands are plain values, so this is only a combined
        // test. Example: behavior 3 entering phase 2 on a tile where terrainPercent is 30 gets
        // style 1, and is sent to phase 6 on its next update.
        boolean mobile = (behavior == 0 | behavior == 3) & toPhase >= 1 & toPhase <= 3;
        if (mobile && rules.terrainPercent(px, py, 0, 0) > 25) {
            units[id].setStyle(1);
        }

        // isIdle reads the style just set above, so a unit switched to style 1 in this update has
        // its timers cleared.
        boolean offFrame = (behavior == 0 | behavior == 1 | behavior == 3) & toPhase >= 1 & toPhase <= 3 & isIdle(id);

        if (offFrame) {
            int offset = (random.nextInt() & Integer.MAX_VALUE) % 8;
            units[id].startTimers(offset);
        } else {
            units[id].clearTimers();
        }

        units[id].setPhase(toPhase);
    }

    /**
     * Rule set 0: each rule that gives a result adds it to the unit's score; the loop stops early
     * at the -1 placeholder.
     */
    private void applyRemovals(SaveState unit, int fromPhase, int toPhase) {
        int type = unit.getStage();
        int maxCount = effectRules[type][0].length;

        for (int i = 0; i < maxCount; i++) {
            if (effectRules[type][0][i][0] < 0) {
                break;
            }

            int result = evaluateEffect(unit, i, fromPhase, toPhase);

            if (result != 65535) {
                unit.addScore(result);
            }
        }
    }

    /**
     * Rule set 1: the last rule that gives a result sets the new stage. The stage is written only
     * after the loop, so every rule is evaluated against the unit's original type.
     */
    private void applyAdds(SaveState unit, int fromPhase, int toPhase) {
        int type = unit.getStage();
        int maxCount = effectRules[type][1].length;
        int stage = type;

        for (int i = 0; i < maxCount; i++) {
            if (effectRules[type][1][i][0] < 0) {
                break;
            }

            // Adding 16 selects rule set 1 in evaluateEffect's index encoding.
            int result = evaluateEffect(unit, i + 16, fromPhase, toPhase);

            if (result != 65535) {
                stage = result;
            }
        }
        unit.setStage(stage);
    }

    // index / 16 selects the rule set, index % 16 the rule; 65535 means no result
    private int evaluateEffect(SaveState unit, int index, int fromPhase, int toPhase) {
        int result = 65535;
        int type = unit.getStage();
        int phaseIndex = index / 16;
        int conditionIndex = index % 16;
        // Example: a first byte of 0x12 gives mode 1 and trigger phase 2.
        int mode = effectRules[type][phaseIndex][conditionIndex][0] >> 4 & 15;
        int trigger = effectRules[type][phaseIndex][conditionIndex][0] & 15;
        switch (mode) {
            // Mode 0 fires on every update the unit spends in the trigger phase while the
            // condition holds.
            case 0:
                if (fromPhase == trigger && checkCondition(unit, effectRules[type][phaseIndex][conditionIndex])) {
                    result = effectRules[type][phaseIndex][conditionIndex][3];
                }
                break;
            case 1:
                // Mode 1 keeps a per-rule flag in the unit, and pays out only on the update that
                // enters the trigger phase and only if the flag is still 1.
                int flags = unit.getMatrix(phaseIndex, conditionIndex);
                if (fromPhase != toPhase && toPhase == trigger) {
                    if (flags == 1) {
                        result = effectRules[type][phaseIndex][conditionIndex][3];
                    }
                    break;
                }

                // Before the trigger phase, the flag is ANDed with 1 while the condition holds and
                // with 0 otherwise, so one failing update clears it and this code never sets it
                // again.
                if (fromPhase < trigger) {
                    int high = 1;
                    int low = 0;
                    int newFlags;
                    if (checkCondition(unit, effectRules[type][phaseIndex][conditionIndex])) {
                        newFlags = flags & high;
                    } else {
                        newFlags = flags & low;
                    }

                    unit.setMatrix(newFlags, phaseIndex, conditionIndex);
                }
                break;
            case 2:
                // Mode 2 fires once, on the update that enters the trigger phase, if the condition
                // holds then; other modes never fire.
                if (fromPhase != toPhase && toPhase == trigger && checkCondition(unit, effectRules[type][phaseIndex][conditionIndex])) {
                    result = effectRules[type][phaseIndex][conditionIndex][3];
                }
        }

        return result;
    }

    /**
     * Decodes opcode (low nibble of rule[1]), arg1 (high nibble) and arg2 (rule[2]), and tests one
     * condition at the unit's position; opcodes outside 0–9 are false.
     */
    private boolean checkCondition(SaveState unit, int[] rule) {
        boolean result = false;
        int opcode = rule[1] & 15;
        int arg1 = rule[1] >> 4 & 15;
        int arg2 = rule[2];
        int x = unit.getPositionX();
        int y = unit.getPositionY();
        switch (opcode) {
            case 0:
                result = unit.matchesRun(arg1, arg2);
                break;
            case 1:
                result = unit.countMatches(arg1, arg2);
                break;
            case 2:
                int ref = unitStats[unit.getStage()][0];
                // unitPercent must reach 1 when arg2 is 4 and 100 otherwise.
                int t = arg2 == 4 ? 1 : 100;
                result = rules.unitPercent(x, y, arg2, ref) >= t;
                break;
            case 3:
                int ref2 = unitStats[unit.getStage()][0];
                result = rules.terrainPercent(x, y, arg2, ref2) >= 75;
                break;
            case 4:
                result = rules.matchesTerrain(x, y, arg2);
                break;
            case 5:
                result = unit.getMarkY() == 5;
                break;
            case 6:
                result = unit.getMarkY() == 6;
                break;
            case 7:
                result = unit.lastMatches(arg2);
                break;
            case 8:
                int type = unit.getStage();
                result = rules.hasRepeatedKind(x, y, arg2, type);
                break;
            case 9:
                result = rules.isSpecialTileActive(x, y);
        }

        return result;
    }

    private boolean canRetreat(SaveState unit) {
        int px = unit.getPositionX();
        int py = unit.getPositionY();
        int type = unit.getStage();
        // Needs stats column 4 equal to 0, a fully uncovered field (100 percent or more) and
        // SaveState.allMatch(0); all three calls run because & does not short-circuit.
        return unitStats[type][4] == 0 & rules.uncoveredFieldPercent(px, py) >= 100 & unit.allMatch(0);
    }

    public void setUnitMark(int id, int mark) {
        units[id].setMarkY(mark);
    }

    public void setUnitTarget(int id, int target) {
        units[id].setMarkX(target);
    }

    /**
     * Sets the count to the phase-1 threshold plus one and puts the unit back in phase 2; example:
     * threshold 3 gives count 4. Returns 2 so updateUnit can use it as the old phase.
     */
    public int startCountdown(int id) {
        int stage = units[id].getStage();
        int duration = unitCosts[stage][1] + 1;
        units[id].setCount(duration);
        units[id].setPhase(2);
        return 2;
    }

    /**
     * Moves forward from fromIndex past every phase whose threshold is negative or not above
     * level, and stops at the first threshold greater than level. Example: costs {0,3,6,…}, from
     * 1, level 5: 3 ≤ 5 moves on, 6 > 5 stops, so it returns 2. With level 2 it stops at once and
     * returns -1. If every later threshold is passed, it returns 7.
     */
    public int findNextIndex(int stage, int level, int fromIndex) {
        int result = fromIndex;

        do {
            int max = unitCosts[stage][fromIndex];
            if (max >= 0) {
                if (max > level) {
                    break;
                }

                ++fromIndex;
            } else {
                ++fromIndex;
            }
        } while (fromIndex < 7);

        if (result != fromIndex) {
            result = fromIndex;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Frees every unit in phase 6 or later; updateUnit sends style-1 units to phase 6, so this is
     * where they are removed.
     */
    public void removeDone() {
        for (int i = 0; i < 512; i++) {
            if (units[i] != null && units[i].getPhase() >= 6) {
                units[i].release();
                units[i] = null;
            }
        }
    }

    /**
     * Must run before each frame's enqueueDraw calls, because enqueueDraw treats a -1 id as the
     * first free row.
     */
    public void clearDrawQueue() {
        for (int row = 0; row < drawQueue.length; row++) {
            for (int col = 0; col < drawQueue[row].length; col++) {
                drawQueue[row][col] = -1;
            }
        }
    }

    /**
     * Adds a unit once per frame, at the position of the first actor that names it, shifted by
     * drawOffsets for the actor's part. Actors with no unit are ignored.
     */
    public void enqueueDraw(Actor actor, int x, int y) {
        int part = actor.getPart();
        int unitId = actor.getUnit();
        if (unitId == -1) {
            return;
        }

        // An id already queued keeps its first row. When all 81 rows are taken, the unit is not
        // drawn this frame.
        for (int i = 0; i < drawQueue.length; i++) {
            if (drawQueue[i][0] == unitId) {
                break;
            }

            if (drawQueue[i][0] == -1) {
                drawQueue[i][0] = unitId;
                drawQueue[i][1] = x;
                drawQueue[i][2] = y;

                if (part >= 0) {
                    drawQueue[i][1] += drawOffsets[part][0];
                    drawQueue[i][2] += drawOffsets[part][1];
                }
                break;
            }
        }
    }

    /**
     * Paints queued units in the order they were first enqueued; for each, layer 0 then layer 1,
     * then an optional cursor cell.
     */
    public void drawUnits(Graphics graphics) {
        // 20 is MIDP Graphics.TOP | LEFT (16 | 4).
        int anchor = 20;

        for (int i = 0; i < drawQueue.length; i++) {
            int id = drawQueue[i][0];
            if (id != -1) {
                int type = units[id].getStage();
                int phase = units[id].getPhase();
                int behavior = unitStats[type][2];
                int target = units[id].getMarkX();
                int mark = units[id].getMarkY();
                int icon = units[id].getSelected();
                int mode = units[id].getStyle();

                for (int layer = 0; layer < 2; layer++) {
                    int timing = getTiming(type, phase, layer);
                    if (timing != -1) {
                        // Example: 5012 gives sprite group 5, frame 12.
                        int group = timing / 1000;
                        int code = timing % 1000;
                        // The frame after the base is used in phase 0 when a target is set, and
                        // again on odd timer values; the two +1s can add up to +2.
                        if (phase == 0 && target != -1) {
                            ++code;
                        }

                        if ((units[id].getOffTimer() & 1) != 0) {
                            ++code;
                        }

                        // An icon replaces the unit's sprite. It is drawn from image 59+icon once
                        // for each layer whose timing is not -1.
                        if (icon >= 0) {
                            Image iconImage = GameData.getImage(59 + icon);
                            int dx = drawQueue[i][1];
                            int dy = drawQueue[i][2];
                            renderer.drawImage(graphics, iconImage, dx, dy, anchor);
                        } else if (mode == 1) {
                            // Style-1 units draw the fixed sprite group 5, frame 0, instead of
                            // their timing frame.
                            int group2 = 5000;
                            int dx = drawQueue[i][1];
                            int dy = drawQueue[i][2];
                            GameData.drawSprite(graphics, group2 / 1000, group2 % 1000, dx, dy);
                        } else {
                            int dx = drawQueue[i][1];
                            int dy = drawQueue[i][2];
                            // Behavior 4 shifts layer 1 by (16,16) in phases 4 and 5.
                            if (behavior == 4 && layer == 1 && (phase == 4 || phase == 5)) {
                                dx += 16;
                                dy += 16;
                            }
                            GameData.drawSprite(graphics, group, code, dx, dy);
                        }
                    }
                }

                // Cursor cell from the sheet at (96,32) for mark 5 or (128,32) for 6, each
                // 32x32.
                if (mark != -1 && phase == 0 && (mark == 5 || mark == 6)) {
                    Image cursor = GameData.getImage(53);
                    int dx = drawQueue[i][1];
                    int dy = drawQueue[i][2];
                    int srcX;
                    int srcY = 32;
                    int size = 32;
                    if (mark == 5) {
                        srcX = 96;
                    } else {
                        srcX = 128;
                    }

                    if (behavior == 4) {
                        // Centers the 32-pixel cell in a 64-pixel tile: (64-32)/2 = 16 on each
                        // axis.
                        dx += (64 - size) / 2;
                        dy += (64 - size) / 2;
                    }
                    renderer.drawImageSection(graphics, cursor, dx, dy, srcX, srcY, size, size, anchor);
                }
            }
        }
    }

    /**
     * Only type 4 (slot 1, offset -15,-30) and type 5 (slot 0, offset -16,-32) draw anything. A
     * non-negative icon swaps the frame for image 59+icon at (x-45, y-80).
     */
    public void drawEffectIcon(Graphics graphics, int id, int type, int icon, int x, int y) {
        int slot = -1;
        int offsetX = 0;
        int offsetY = 0;
        switch (type) {
            case 4:
                slot = 1;
                offsetX = -15;
                offsetY = -30;
                break;
            case 5:
                slot = 0;
                offsetX = -16;
                offsetY = -32;
        }

        if (slot != -1) {
            if (icon < 0) {
                drawFrame(graphics, id, slot, x + offsetX, y + offsetY);
            } else {
                Image iconImage = GameData.getImage(59 + icon);
                renderer.drawImage(graphics, iconImage, x - 45, y - 80, 20);
            }
        }
    }

    public void drawFrame(Graphics graphics, int id, int slot, int x, int y) {
        // unitLevels holds group*1000+frame, split here into drawSprite's group and frame.
        GameData.drawSprite(graphics, unitLevels[id][slot] / 1000, unitLevels[id][slot] % 1000, x, y);
    }

    public void drawFirstFrame(Graphics graphics, int id, int x, int y) {
        GameData.drawSprite(graphics, unitLevels[id][0] / 1000, unitLevels[id][0] % 1000, x, y);
    }

    public void drawFrameOutline(Graphics graphics, int id, int slot, int x, int y) {
        GameData.drawEffect(graphics, unitLevels[id][slot] / 1000, unitLevels[id][slot] % 1000, x, y);
    }

    /**
     * Writes one record per occupied slot: the slot id, then the unit's own data; a -1 id ends the
     * list, which load relies on. A write failure is ignored, leaving the stream cut short.
     */
    public void save(DataOutputStream stream) {
        try {
            for (int i = 0; i < 512; i++) {
                if (units[i] != null) {
                    stream.writeInt(i);
                    units[i].save(stream);
                }
            }

            stream.writeInt(-1);
        } catch (Exception e) {
        }
    }

    /**
     * Reads records until a negative id. Each unit goes back to its saved slot, and buildIndex is
     * redone from the loaded stage's thresholds. Slots not in the stream are left as they were,
     * and a read error ends loading without reporting it.
     */
    public void load(DataInputStream stream) {
        try {
            int id;
            while ((id = stream.readInt()) >= 0) {
                SaveState unit = new SaveState();
                unit.reset(0, id);
                units[id] = unit;
                units[id].load(stream);
                int stage = units[id].getStage();
                units[id].buildIndex(unitCosts[stage]);
            }
        } catch (Exception e) {
        }
    }
}
