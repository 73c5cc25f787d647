/*
 * Keeps a 28 by 30 board of cells and runs its rules. It loads tile definitions, the layout and
 * lookup tables from game data, spawns units and groups each turn, checks placements and moves,
 * draws the scrolled view and the whole-board overview, and saves and loads cell state. loadLevel
 * must run before any method that reads tileDefs or the offset and rule tables. setItemManager,
 * setGroupManager and setDog must be called before updateTurn, rendering or the placement checks,
 * because those methods call into the managers and the dog. Cells are linked to the item and group
 * managers through unit ids and group slot numbers, and the hover methods fill hoverInfo, from
 * which render draws an outline.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rules and state for a board of 28 rows by 30 columns. Each cell is an Actor: getFirstSlot is
 * its tile id, which is a row of tileDefs. getUnit is the item unit id and getGroupSlot the group
 * slot in groupManager; -1 in either means empty. Cells are indexed [row][col], while offset
 * tables store each pair as column first, then row.
 */
public class BattleRules implements ScreenMetrics, Updatable {
  /**
   * Six tile ids from table 110 column 3, padded to eight entries with -1; updateTurn indexes it
   * by cell kinds 2 to 5.
   */
  public int[] slotTypes = null;
  /**
   * Indexed by a unit type's stat 2; canPlaceBlock requires every shape cell's tile type to equal
   * this entry.
   */
  public int[] targetTypes = null;
  /**
   * 0xRRGGBB outline colours indexed by the hover outcome code 0-3 kept in hoverInfo[4].
   */
  public int[] packedColors = null;
  /**
   * Each row is {mask, expected}; matchesTerrain compares a tile's column 5 flags, masked, against
   * the expected value.
   */
  public int[][] terrainRules = null;
  /**
   * Rows of (column, row) pairs. The placement methods read row size * 4 + rot and its four pairs,
   * while computeMove and canMoveInDir read only the first pair of the row given by a direction
   * index.
   */
  public int[][] neighborOffsets = null;
  /**
   * Rows of nine (column, row) pairs; removeCell picks the row by a cell's part, and fillBlock and
   * placeBlock always use row 3.
   */
  public int[][] blockOffsets = null;
  /**
   * Indexed by a cell's status turn count. Column 0 of -1 means drawing through the managers at
   * offset (column 1, column 2); otherwise columns 3-6 give a source rectangle in image 69.
   */
  public int[][] spriteInfo = null;
  /**
   * Four rule groups of five {chance, group type, item} rows, tried in order by spawnGroups.
   */
  public int[][][] spawnRules = null;
  /**
   * Two areas of offsets stored row first, then column, which is the opposite order to
   * neighborOffsets and blockOffsets.
   */
  public int[][][] areaOffsets = null;
  /**
   * Scroll position in pixels, x then y, copied in by setViewPos and read by render.
   */
  public int[] viewPos = null;
  /**
   * Pixel position, x then y, that renderOverview turns into the red frame.
   */
  public int[] cursorPos = null;
  public int tileCount;
  /**
   * Indexed by tile id. Column 0 is the tile type, columns 1 and 2 are copied into a cell's slots
   * 1 and 2, column 3 is the tile a cell changes into, column 4 is the mask canPlaceItem tests,
   * and column 5 holds the flag bits tested throughout (0x2, 0x4, 0x10, 0x20, 0x40, 0x80).
   */
  public int[][] tileDefs = null;
  public Actor[][] cells = null;
  public GraphicsHelper painter = null;
  public GameData resources = null;
  public GameState gameState = null;
  public ItemData itemManager = null;
  public SlotManager groupManager = null;
  /**
   * Placement and collection checks ask it whether it stands on a cell.
   */
  public EnemyActor dog = null;
  public Random random = null;
  /**
   * Anchor passed to every draw call; 20 is Graphics.TOP | Graphics.LEFT in MIDP, so coordinates
   * are top-left corners.
   */
  public int anchor;
  /**
   * Weather 2 or 3 selects the second background. spawnGroups compares the stored value with the
   * turn's new weather before updateTurn stores the new one.
   */
  public int weather;
  public int season;
  /**
   * Set once per turn: 1 while a unit of type 116 is active, otherwise 0 or 65535 at random.
   * isSpecialTileActive checks for 1.
   */
  public int direction;
  /**
   * Reset at the start of updateTurn. Bit 1 is set when a kind conversion changes a tile, and bit
   * 2 when a group is spawned.
   */
  public int changeFlags;
  /**
   * Cell chosen by placeFind, or -1 when no find was placed this turn.
   */
  public int selectedRow;
  public int selectedCol;
  /**
   * Layout {size, or -1 when hidden; row; column; rotation or direction; outcome code}. render
   * draws an outline only when element 0 is 0 or more.
   */
  public int[] hoverInfo = null;
  /**
   * Column then row of the type 3 group, or -1, -1 after takeCellGroup removes it.
   */
  public int[] dogHousePos = null;

  /**
   * Builds an empty board and fetches shared singletons; every lookup table stays null until
   * loadLevel runs.
   */
  public BattleRules() {
    this.cells = new Actor[28][30];
    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        this.cells[rowIdx][colIdx] = new Actor();
      }
    }
    this.viewPos = new int[2];
    this.cursorPos = new int[2];
    this.tileCount = 0;
    // Takes whatever drawer GameCanvas2 holds at construction time, so that drawer must exist by
    // then.
    this.painter = GameCanvas2.drawer;
    this.resources = GameData.getInstance();
    this.gameState = GameState.getInstance();
    this.random = new Random();
    this.weather = 0;
    this.season = 0;
    // 65535 is the low 16 bits of -1. save writes it as a short and load masks it with
    // 65535, so the value comes back unchanged.
    this.direction = 65535;
    // Element 0 of -1 means no outline is drawn.
    this.hoverInfo = new int[5];
    for (int idx = 0; idx < 5; ) {
      this.hoverInfo[0] = -1;
      idx++;
    }
    this.dogHousePos = new int[2];
    this.anchor = 20;
  }

  /**
   * Releases each cell and then drops the references. Any later call that touches cells or the
   * managers would fail, so this must be the last call on the object.
   */
  public void release() {
    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        this.cells[rowIdx][colIdx].release();
      }
    }
    this.cells = null;
    this.painter = null;
    this.resources = null;
    this.itemManager = null;
    this.groupManager = null;
    this.random = null;
    this.hoverInfo = null;
    this.dogHousePos = null;
  }


  /**
   * Reads streams 86, 87 and 88 and then several int tables, in a fixed order. Any exception ends
   * loading silently and leaves the fields not yet read null, so later methods that use them would
   * fail.
   */
  public void loadLevel() {
    DataInputStream stream = null;
    int typeCount = -1;

    try {
      stream = GameData.openStream(86);

      // Header: tile count, then a field count whose bytes follow and are skipped.
      this.tileCount = stream.readInt();
      typeCount = stream.readInt();

      int skipIdx = 0;
      for (; skipIdx < typeCount; skipIdx++) {
        stream.readByte();
      }

      // Each row holds the field count minus one ints, because the first field of every record is
      // the tile id read below.
      this.tileDefs = new int[this.tileCount][typeCount - 1];

      for (int tileIdx = 0; tileIdx < this.tileCount; tileIdx++) {
        // Rows are placed by their code rather than by read order, so each code must lie in 0 to
        // tileCount - 1.
        int code = stream.readInt();

        for (int fieldIdx = 0; fieldIdx < typeCount - 1; fieldIdx++) {
          this.tileDefs[code][fieldIdx] = stream.readInt();
        }
      }

      stream.close();
      stream = null;

      stream = GameData.openStream(87);

      // Stream 87 has the same header shape; its first int is not used.
      stream.readInt();
      typeCount = stream.readInt();
      int skipCount = 0;
      for (; skipCount < typeCount; skipCount++) {
        stream.readByte();
      }

      // Then 840 tile ids in row-major order, one for each cell.
      for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
        for (int colIdx = 0; colIdx < 30; colIdx++) {
          int slotValue = stream.readInt();

          this.cells[rowIdx][colIdx].begin(slotValue);
        }
      }
      stream.close();
      stream = null;

      stream = GameData.openStream(88);

      // Stream 88 is a list of (row, column, kind) triples ended by a negative row; all three ints
      // of the closing triple are still read.
      for (; ; ) {
        int rowValue = stream.readInt();
        int colValue = stream.readInt();
        int kindValue = stream.readInt();

        if (rowValue < 0) {
          break;
        }

        this.cells[rowValue][colValue].setKind(kindValue);
      }

      stream.close();
      stream = null;

      // Slots 1 and 2 copy tileDefs columns 1 and 2 of the cell's tile. Every later tile change
      // repeats this pair of writes so the slots stay in step.
      for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
        for (int colIdx = 0; colIdx < 30; colIdx++) {
          int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
          this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileId][1], 1);
          this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileId][2], 2);
        }
      }

      this.neighborOffsets = GameData.readIntTable(100);
      this.blockOffsets = GameData.readIntTable(101);
      this.spriteInfo = GameData.readIntTable(105);

      this.areaOffsets = new int[2][][];
      this.areaOffsets[0] = GameData.readIntTable(106);
      this.areaOffsets[1] = GameData.readIntTable(107);

      int[][] table = GameData.readIntTable(108);

      // Table 108 holds 4 groups of 5 rows, three values per row
      this.spawnRules = new int[4][5][3];
      // Entry colIdx of group rowIdx comes from table row rowIdx * 5 + colIdx; for example group
      // 2, entry 3 reads row 13.
      for (int rowIdx = 0; rowIdx < 4; rowIdx++) {
        for (int colIdx = 0; colIdx < 5; colIdx++) {
          this.spawnRules[rowIdx][colIdx][0] = table[rowIdx * 5 + colIdx][0];
          this.spawnRules[rowIdx][colIdx][1] = table[rowIdx * 5 + colIdx][1];
          this.spawnRules[rowIdx][colIdx][2] = table[rowIdx * 5 + colIdx][2];
        }
      }

      // Table 110 is shared. Columns 0-1 give five terrain rules, column 2 six target types,
      // column 3 six slot types and columns 4-6 four colours, so it needs at least six rows and
      // seven columns.
      table = GameData.readIntTable(110);

      this.terrainRules = new int[5][2];
      for (int ruleIdx = 0; ruleIdx < 5; ruleIdx++) {
        this.terrainRules[ruleIdx][0] = table[ruleIdx][0];
        this.terrainRules[ruleIdx][1] = table[ruleIdx][1];
      }

      this.targetTypes = new int[6];
      for (int typeIdx = 0; typeIdx < 6; typeIdx++) {
        this.targetTypes[typeIdx] = table[typeIdx][2];
      }

      // Entries 6 and 7 are -1, so only kinds 0 to 5 map to a tile.
      this.slotTypes = new int[8];
      for (int slotIdx = 0; slotIdx < 8; slotIdx++) {
        if (slotIdx < 6) {
          this.slotTypes[slotIdx] = table[slotIdx][3];
        } else {
          this.slotTypes[slotIdx] = -1;
        }
      }
      this.packedColors = new int[4];
      // Columns 4, 5 and 6 are the red, green and blue bytes; for example 255, 128, 0 packs to
      // 0xFF8000.
      for (int colorIdx = 0; colorIdx < 4; colorIdx++) {
        int colorValue = 0;
        colorValue |= table[colorIdx][4] << 16;
        colorValue |= table[colorIdx][5] << 8;
        colorValue |= table[colorIdx][6];

        this.packedColors[colorIdx] = colorValue;
      }
      table = null;
      // Asks for a collection after the temporary tables are dropped.
      System.gc();
      return;
    } catch (Exception unused) {
      return;
    }
  }

  /**
   * Runs one turn in a fixed order: units on empty type 1 tiles, one find, at most one group, then
   * a sweep over all cells, removal of finished units, a weather update and a new direction.
   * Inside the sweep, tickCell runs first on a cell, so a unit it places is seen by the checks
   * that follow on that same cell.
   */
  public void updateTurn(TurnQueue turn) {
    int[][] openCellList = null;
    this.changeFlags = 0;

    // findEmptyCells returns null rather than an empty array when no cell qualifies, so
    // spawnAtCells is skipped in that case.
    openCellList = findEmptyCells(1);
    int[] offsetList = turn.getPatternRow();

    if (openCellList != null) {
      spawnAtCells(offsetList, openCellList);
    }


    placeFind(turn);
    spawnGroups(turn);

    // At 60 or more completed, flag 4096 is set, and the sweep converts kinds 2 to 5 on every turn
    // from then on.
    int completedCount = GameState.countCompleted();

    if (completedCount >= 60) {
      GameState.setFlags(GameState.getFlags() | 4096);
    }

    // The top-left cell's tile id decides whether converted tiles take their column 3 successor:
    // any id other than 35 does.
    int code = this.cells[0][0].getFirstSlot();

    int tileBase = code - 35;

    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        tickCell(rowIdx, colIdx);

        int typeCode = this.cells[rowIdx][colIdx].getKind();

        // For example, a kind 3 cell becomes tile slotTypes[3], or tileDefs[slotTypes[3]][3] when
        // tileBase is non-zero. Its kind then drops to 0, so each cell converts only once.
        if (typeCode >= 2 && typeCode <= 5 && completedCount >= 60) {
          int tileValue = this.slotTypes[typeCode];
          if (tileBase != 0) {
            tileValue = this.tileDefs[tileValue][3];
          }
          this.cells[rowIdx][colIdx].setSlot(tileValue, 0);
          this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileValue][1], 1);
          this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileValue][2], 2);

          this.cells[rowIdx][colIdx].setKind(0);
          this.changeFlags |= 1;
        }

        int tileCode = this.cells[rowIdx][colIdx].getFirstSlot();

        int tileTypeValue = this.tileDefs[tileCode][0];

        // Tiles of type 4, 5 or 6 have slots 1 and 2 rewritten from their current definition on
        // every turn.
        if (tileTypeValue == 4 || tileTypeValue == 5 || tileTypeValue == 6) {
          this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileCode][1], 1);
          this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileCode][2], 2);
        }

        int unitId = this.cells[rowIdx][colIdx].getUnit();

        if (unitId == -1) {
          continue;
        }
        int kind = this.itemManager.getUnitType(unitId);
        // Phase 6 or higher means the unit is done. The cell lets go of it here and removeDone
        // drops it after the sweep. If the unit's stat 2 is 5, flag 512 is also set and the cell
        // moves to the next tile id.
        if (this.itemManager.getUnitPhase(unitId) >= 6) {
          int behavior = this.itemManager.getUnitStat(kind, 2);
          this.cells[rowIdx][colIdx].clearUnit();

          if (behavior == 5) {
            GameState.setFlags(GameState.getFlags() | 512);

            // The next tile id must exist in tileDefs, because its columns 1 and 2 are read right
            // away.
            int nextTile = this.cells[rowIdx][colIdx].getFirstSlot() + 1;
            this.cells[rowIdx][colIdx].setSlot(nextTile, 0);
            this.cells[rowIdx][colIdx].setSlot(this.tileDefs[nextTile][1], 1);
            this.cells[rowIdx][colIdx].setSlot(this.tileDefs[nextTile][2], 2);
          }
        }
      }
    }

    // Removal comes after the sweep, so every cell has already let go of a finished unit's id.
    this.itemManager.removeDone();
    // The new weather is stored only here, after spawnGroups has compared the old value with the
    // turn's value.
    setWeather(turn.getWeather(), turn.getSeason());

    // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is 0 to 99. The same
    // idiom gives every random range in this class.
    int rand = (this.random.nextInt() & Integer.MAX_VALUE) % 100;

    // An active type 116 unit forces direction 1; otherwise a roll below 50 gives 0 and the rest
    // give 65535.
    if (this.itemManager.hasActiveUnitOfType(116)) {
      this.direction = 1;
    } else if (rand < 50) {
      this.direction = 0;
    } else {
      this.direction = 65535;
    }
  }

  /**
   * Collects, in row-major order, the cells whose tile type equals kind and that hold neither a
   * unit nor a group. It returns an array of exactly that size, or null when none match; 840 is 28
   * * 30, the most that can match.
   */
  public int[][] findEmptyCells(int kind) {
    int[][] allCells = new int[840][2];
    int foundCount = 0;

    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        int tileCode = this.cells[rowIdx][colIdx].getFirstSlot();
        if (this.tileDefs[tileCode][0] != kind || this.cells[rowIdx][colIdx].getUnit() != -1 ||
            this.cells[rowIdx][colIdx].getGroupSlot() != -1)
          continue;
        allCells[foundCount][0] = rowIdx;
        allCells[foundCount][1] = colIdx;

        foundCount++;
      }
    }

    if (foundCount > 0) {
      int[][] resultCells = new int[foundCount][2];
      for (int idx = 0; idx < foundCount; idx++) {
        resultCells[idx][0] = allCells[idx][0];
        resultCells[idx][1] = allCells[idx][1];
      }
      return resultCells;
    }

    return null;
  }

  /**
   * Hatches a pending group. When the cell's group slot has type 4 and the tile has flag 0x4, a
   * unit of the slot's item is spawned at this cell and tracked with part -1, the group leaves the
   * cell and its slot state is set to 0. In any other case nothing changes.
   */
  private void tickCell(int rowIdx, int colIdx) {
    int foundSlot = this.cells[rowIdx][colIdx].getGroupSlot();

    if (foundSlot == -1) {
      return;
    }

    int slotType = this.groupManager.getSlotType(foundSlot);
    if (slotType == 4) {
      int tileCode = this.cells[rowIdx][colIdx].getFirstSlot();
      int flags = this.tileDefs[tileCode][5];
      if ((flags & 0x4) != 0) {
        int kind = this.groupManager.getSlotItem(foundSlot);

        SaveState unitState = this.itemManager.spawnUnit(kind);
        unitState.setPosition(rowIdx, colIdx);

        int unit = unitState.getSlot();
        this.cells[rowIdx][colIdx].track(kind, unit, -1);
        this.itemManager.updateUnit(unit, this.weather, this.season);

        this.cells[rowIdx][colIdx].clearGroupSlot();

        this.groupManager.setSlotState(foundSlot, 0);
        return;
      }
      return;
    }
    return;
  }

  /**
   * Tries up to ten random cells to find one spawnable cell and marks it with a unit type through
   * setFindKind. All cell finds are cleared first, so at most one cell carries a find. selectedRow and
   * selectedCol stay -1 if every try fails.
   */
  public void placeFind(TurnQueue orderQueue) {

    int attempts = 0;
    boolean placed = false;
    int[] candidateTypes = new int[130];
    // weights[0] is the percent chance of taking a reward type. weights[1] to weights[10] are the
    // percents that share a second roll among types 75 and up.
    int[] weights = orderQueue.getRewardRow();

    int chance = weights[0];
    this.selectedRow = -1;
    this.selectedCol = -1;

    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        this.cells[rowIdx][colIdx].clearFindKind();
      }
    }

    int candidateCount = 0;

    // Candidates are the unit types whose stat 3 is 1 and whose game status has bit 0 set.
    for (int typeIdx = 0; typeIdx < 130; typeIdx++) {
      int stat = this.itemManager.getUnitStat(typeIdx, 3);
      int status = GameState.getStatus(typeIdx);
      if (stat == 1 && (status & 0x1) != 0) {
        candidateTypes[candidateCount] = typeIdx;

        candidateCount++;
      }
    }

    // Each try picks a random cell. A try that lands on a cell that cannot take a spawn still
    // counts toward the ten.
    for (; ; ) {
      int rowValue = (this.random.nextInt() & Integer.MAX_VALUE) % 28;
      int colValue = (this.random.nextInt() & Integer.MAX_VALUE) % 30;

      if (isSpawnable(rowValue, colValue)) {

        int findKind = 0;

        if ((this.random.nextInt() & Integer.MAX_VALUE) % 100 < chance) {
          int baseX = 74;
          int val = (this.random.nextInt() & Integer.MAX_VALUE) % 100;

          int localIdx = 1;
          // Subtracts weights until the roll goes negative. With ten weights of 10 and a roll of
          // 25, the index stops at 3 and gives kind 77. A roll the weights never use up leaves the
          // index at 11, giving 85.
          for (; localIdx < 11; ) {
            val -= weights[localIdx];
            if (val < 0) {
              break;
            }
            localIdx++;
          }

          findKind = baseX + localIdx;

        } else {
          findKind = candidateTypes[(this.random.nextInt() & Integer.MAX_VALUE) % candidateCount];
        }

        this.selectedRow = rowValue;
        this.selectedCol = colValue;

        this.cells[rowValue][colValue].setFindKind(findKind);

        placed = true;
      }
      attempts++;
      if (placed || attempts >= 10) {
        return;
      }
    }
  }

  /**
   * Scans the 3x3 block around the cell, the cell itself included, row by row from the top left.
   * It answers for the first cell that has a find: 0 if that type's stat 3 is below 2, 1
   * otherwise. Returns -1 when no cell has a find.
   */
  public int probeNeighbors(int rowIdx, int colIdx) {
    int resultFlag = -1;
    int probeRow = -1;
    int probeCol = -1;

    // The return inside the inner loop ends the scan at the first cell whose find kind is 0 or
    // more.
    for (int dy = -1; dy < 2; dy++) {

      probeRow = rowIdx + dy;
      if (probeRow < 0 || probeRow >= 28) continue;
      for (int dx = -1; dx < 2; dx++) {

        probeCol = colIdx + dx;
        if (probeCol < 0 || probeCol >= 30) continue;
        int findKind = this.cells[probeRow][probeCol].getFindKind();

        if (findKind < 0) {
          continue;
        }
        int stat = this.itemManager.getUnitStat(findKind, 3);

        if (stat < 2) {
          resultFlag = 0;
          return resultFlag;
        }
        resultFlag = 1;
        return resultFlag;
      }

    }

    return resultFlag;
  }

  /**
   * Tries the rule groups in priority order, and the first one that places a group ends spawning
   * for the turn. Group 0 applies when weather 2 turns to 0, group 1 every tenth turn, and group 2
   * at turns 0, 20, 50 and 70 of each hundred once the level is above 0; group 3 comes last. Groups 0
   * and 1 are skipped while 20 groups of their first entry's type exist.
   */
  public void spawnGroups(TurnQueue turnQueue) {
    // Groups go only on cells with flag 0x20 and with no unit or group; when there are none, no
    // group spawns this turn.
    int[][] freeCells = findFreeCells();

    if (freeCells == null) {
      return;
    }
    int turnCount = turnQueue.getCount();
    int newWeather = turnQueue.getWeather();

    if (this.weather == 2) {
      if (newWeather == 0) {
        // The cap of 20 is checked against the type in the group's first row, even when trySpawn
        // then picks a different row.
        int firstType = this.spawnRules[0][0][1];
        if (this.groupManager.countType(firstType) < 20 &&
            trySpawn(freeCells, this.spawnRules[0])) {
          return;
        }
      }
    }

    if (turnCount % 10 == 0) {

      int firstType = this.spawnRules[1][0][1];
      if (this.groupManager.countType(firstType) < 20 &&
          trySpawn(freeCells, this.spawnRules[1])) {
        return;
      }
    }

    // Turn 150 gives 50 and qualifies, while turn 130 gives 30 and does not.
    int turnMod = turnCount % 100;
    if (GameState.getLevel() > 0 &&
        (turnMod == 0 || turnMod == 20 || turnMod == 50 || turnMod == 70) &&
        trySpawn(freeCells, this.spawnRules[2])) {
      return;
    }

    if (trySpawn(freeCells, this.spawnRules[3])) {
      return;
    }
  }

  /**
   * Same collection as findEmptyCells, filtered by isOpenCell instead; returns null when no cell
   * is open.
   */
  public int[][] findFreeCells() {
    int[][] foundCells = new int[840][2];
    int openCount = 0;

    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        if (isOpenCell(rowIdx, colIdx)) {
          foundCells[openCount][0] = rowIdx;
          foundCells[openCount][1] = colIdx;

          openCount++;
        }
      }
    }

    if (openCount > 0) {

      int[][] resultCells = new int[openCount][2];
      for (int idx = 0; idx < openCount; idx++) {
        resultCells[idx][0] = foundCells[idx][0];
        resultCells[idx][1] = foundCells[idx][1];
      }
      return resultCells;
    }

    return null;
  }

  /**
   * Chooses one rule row by subtracting chances from a 0-99 roll. With chances 30, 50 and 20 and a
   * roll of 40, row 0 leaves 10, which is above 0, and row 1 leaves -40, so row 1 is chosen. A
   * negative chance ends the list. If no slot can be allocated (-1), nothing spawns and false is
   * returned without another roll.
   */
  private boolean trySpawn(int[][] openCellList, int[][] rule) {
    int spawnedSlot = -1;
    boolean spawned = false;

    int chance = (this.random.nextInt() & Integer.MAX_VALUE) % 100;

    for (int idx = 0; idx < rule.length; ) {
      chance -= rule[idx][0];
      if (rule[idx][0] < 0) {
        break;
      }
      if (chance > 0) {
        idx++;
        continue;
      }

      spawnedSlot = this.groupManager.allocate(rule[idx][1]);

      int cellIndex;
      if (spawnedSlot != -1) {
        this.groupManager.setSlotItem(spawnedSlot, rule[idx][2]);


        // Picks one cell at random from the open list made at the start of spawnGroups.
        cellIndex = (this.random.nextInt() & Integer.MAX_VALUE) % openCellList.length;

        placeCell(spawnedSlot, openCellList[cellIndex][0], openCellList[cellIndex][1]);

        this.changeFlags |= 2;

        spawned = true;
      }
      break;
    }

    return spawned;
  }

  /**
   * Takes the column first, unlike most methods here. On a cell with no unit and no group, and
   * while fewer than 20 type 6 groups exist, it spawns a type 6 group with a 10 percent chance.
   */
  public void maybeSpawnFertiliser(int colIdx, int rowIdx) {
    if (this.cells[rowIdx][colIdx].getUnit() != -1 ||
        this.cells[rowIdx][colIdx].getGroupSlot() != -1) {
      return;
    }
    if (this.groupManager.countType(6) >= 20) {
      return;
    }
    int roll = (this.random.nextInt() & Integer.MAX_VALUE) % 100;
    if (roll < 10) {
      spawnGroupAt(6, rowIdx, colIdx);
    }
  }


  public void setItemManager(ItemData itemManager) {
    this.itemManager = itemManager;
  }

  public void setGroupManager(SlotManager groupManager) {
    this.groupManager = groupManager;
  }

  public void setDog(EnemyActor dog) {
    this.dog = dog;
  }

  public void setWeather(int weather, int season) {
    this.weather = weather;
    this.season = season;
  }

  public int getChangeFlags() {
    return this.changeFlags;
  }

  public int getSelectedRow() {
    return this.selectedRow;
  }

  public int getSelectedCol() {
    return this.selectedCol;
  }

  public Actor getCell(int rowIdx, int colIdx) {
    return this.cells[rowIdx][colIdx];
  }

  public int getCellUnit(int rowIdx, int colIdx) {
    return this.cells[rowIdx][colIdx].getUnit();
  }

  public int getCellPart(int rowIdx, int colIdx) {
    return this.cells[rowIdx][colIdx].getPart();
  }

  /**
   * True when the tile has flag 0x4, the same flag tickCell needs before a type 4 group can hatch.
   */
  public boolean isSelectable(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }
    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int flags = this.tileDefs[tileId][5];
    return (flags & 0x4) != 0;
  }

  public boolean isMatchingCell(int rowIdx, int colIdx, int kind) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    // Uses a non-short-circuit &, and is true only when both kind and the cell's kind are 1.
    return (kind == 1) & (this.cells[rowIdx][colIdx].getKind() == 1);
  }

  /**
   * Tile column 4 must share a bit with mask, the cell must have part -1 and no group, and the dog
   * must not be on it.
   */
  public boolean canPlaceItem(int rowIdx, int colIdx, int mask) {
    boolean ok = false;

    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return ok;
    }

    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int tileFlags = this.tileDefs[tileId][4];

    ok = (tileFlags & mask) != 0;

    ok &= this.cells[rowIdx][colIdx].getPart() == -1;
    ok &= this.cells[rowIdx][colIdx].getGroupSlot() == -1;

    return ok & (!this.dog.isAt(rowIdx, colIdx));
  }

  /**
   * The shape has four cells taken from neighborOffsets row size * 4 + rot, with each pair
   * stored as column then row; size 1, rot 2 uses row 6. Every cell must be on the board,
   * of the target tile type for the unit's stat 2, and empty. A failed placement still returns
   * true if the shape can merge.
   */
  public boolean canPlaceBlock(int row, int col, int rot, int unitType) {
    boolean ok = true;
    int behavior = this.itemManager.getUnitStat(unitType, 2);
    int size = this.itemManager.getUnitStat(unitType, 0);

    int off = 0;
    for (int idx = 0; idx < 4; idx++) {
      int offRow = row + this.neighborOffsets[size * 4 + rot][off + 1];
      int offCol = col + this.neighborOffsets[size * 4 + rot][off + 0];
      if (offRow < 0 || offRow >= 28 || offCol < 0 || offCol >= 30) {
        ok &= false;
      } else {
        int tileId = this.cells[offRow][offCol].getFirstSlot();
        // Each shape cell must be on a tile of the target type and have no group, no unit and no
        // dog; the loop stops at the first cell that fails.
        ok = ok & this.tileDefs[tileId][0] == this.targetTypes[behavior] &
            this.cells[offRow][offCol].getGroupSlot() == -1 &
            this.cells[offRow][offCol].getUnit() == -1 &
            (!this.dog.isAt(offRow, offCol));
      }
      off += 2;

      if (!ok) {
        break;
      }
    }

    // The bitwise | evaluates canMergeBlock even when the plain placement has already succeeded.
    return ok |
        canMergeBlock(row, col, rot, unitType);
  }

  /**
   * A merge needs the first shape cell to hold a unit with the same stat 2, at phase 0 and with no
   * target. The other three cells must hold that same unit id.
   */
  public boolean canMergeBlock(int row, int col, int rot, int unitType) {
    boolean result;
    int behavior = this.itemManager.getUnitStat(unitType, 2);
    int size = this.itemManager.getUnitStat(unitType, 0);
    int offRow = row + this.neighborOffsets[size * 4 + rot][1];
    int offCol = col + this.neighborOffsets[size * 4 + rot][0];
    if (offRow < 0 || offRow >= 28 || offCol < 0 || offCol >= 30) {
      return false;
    }
    int unit = this.cells[offRow][offCol].getUnit();
    if (unit != -1) {
      int itemId = this.itemManager.getUnitType(unit);
      int unitBehavior = this.itemManager.getUnitStat(itemId, 2);
      int phase = this.itemManager.getUnitPhase(unit);
      // Non-short-circuit operators evaluate every term; hasTarget is asked even when the stat 2
      // or the phase has already failed.
      result = (unitBehavior == behavior & phase == 0) &
          !this.itemManager.hasTarget(unit);
      int off = 2;
      // The remaining three cells must belong to the same unit
      for (int idx = 1; idx < 4; idx++) {
        offRow = row + this.neighborOffsets[size * 4 + rot][off + 1];
        offCol = col + this.neighborOffsets[size * 4 + rot][off + 0];
        if (offRow < 0 || offRow >= 28 || offCol < 0 || offCol >= 30) {
          return false;
        }
        // The three later cells must all share the first cell's unit id; any of them off the board
        // returns false at once.
        result &= (unit == this.cells[offRow][offCol].getUnit());
        off += 2;
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
   * A unit with a negative phase is treated as no item.
   */
  public boolean hasItem(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    int unit = this.cells[rowIdx][colIdx].getUnit();
    if (unit == -1) {
      return false;
    }
    return this.itemManager.getUnitPhase(unit) >= 0;
  }

  /**
   * A unit can be collected at phase 4 or 5, unless its stat 2 is 5 or the dog is on the cell.
   */
  public boolean canCollectItem(int rowIdx, int colIdx) {
    if (!hasItem(rowIdx, colIdx)) {
      return false;
    }

    int unit = this.cells[rowIdx][colIdx].getUnit();
    int type = this.itemManager.getUnitType(unit);
    int phase = this.itemManager.getUnitPhase(unit);
    return (phase == 4 | phase == 5) & this.itemManager.getUnitStat(type, 2) != 5 &
        !this.dog.isAt(rowIdx, colIdx);
  }

  /**
   * Group slot types 7, 8 and 9 are the ones treated as special.
   */
  public boolean hasSpecialGroup(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    int unitSlot = this.cells[rowIdx][colIdx].getGroupSlot();
    if (unitSlot == -1) {
      return false;
    }
    int slotType = this.groupManager.getSlotType(unitSlot);
    return slotType == 7 | slotType == 8 | slotType == 9;
  }

  public boolean hasGroup(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    return this.cells[rowIdx][colIdx].getGroupSlot() != -1;
  }

  /**
   * Offsets here are read by direction index alone, not by size * 4 + rot.
   */
  public boolean canMoveInDir(int rowIdx, int colIdx, int directionIndex, int unitIndex) {
    return isFreeTile(rowIdx + this.neighborOffsets[directionIndex][1], colIdx + this.neighborOffsets[directionIndex][0], unitIndex);
  }

  /**
   * An owner of -1 or an owner slot of type 3 gives false. Otherwise the answer is the tile's flag
   * 0x80 alone, whatever the cell holds.
   */
  public boolean isFreeTile(int rowIdx, int colIdx, int ownerSlot) {
    boolean free = false;
    int ownerType = -1;

    if (ownerSlot != -1) ownerType = this.groupManager.getSlotType(ownerSlot);

    if (ownerType == -1 || ownerType == 3) {
      return free;
    }

    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return free;
    }

    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int tileFlags = this.tileDefs[tileId][5];
    return (tileFlags & 0x80) != 0;
  }

  /**
   * True only for owners of slot type 5 or 6, when the target cell holds a unit at phase 0 with no
   * mark.
   */
  public boolean isTargetValid(int rowIdx, int colIdx, int ownerSlot) {
    boolean ok = false;

    int ownerType = -1;

    if (ownerSlot != -1) ownerType = this.groupManager.getSlotType(ownerSlot);

    // The owner test is computed first but still passes through the bounds, unit, phase and mark
    // checks below.
    ok = (ownerType == 5) | (ownerType == 6);

    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      ok = false;
      return ok;
    }

    int unitId = this.cells[rowIdx][colIdx].getUnit();

    if (unitId == -1) {
      ok = false;
      return ok;
    }

    ok = ok & this.itemManager.getUnitPhase(unitId) == 0;
    ok = ok & this.itemManager.getUnitMark(unitId) == -1;

    return ok;
  }

  /**
   * Needs tile flag 0x40, no unit, no group and no dog on the cell.
   */
  public boolean isBuildable(int rowIdx, int colIdx) {
    boolean ok;

    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      ok = false;
      return ok;
    }

    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int tileFlags = this.tileDefs[tileId][5];
    ok = (tileFlags & 0x40) != 0;
    ok &= this.cells[rowIdx][colIdx].getUnit() == -1;
    ok &= this.cells[rowIdx][colIdx].getGroupSlot() == -1;
    return ok & (!this.dog.isAt(rowIdx, colIdx));
  }

  /**
   * Sorts a one-step move and records it in hoverInfo. The tests run in order: 3 for a free tile,
   * 1 for a valid target unit, 0 for a buildable cell and 2 when blocked. Setting hoverInfo[0] to
   * 0 makes render draw a one-tile outline, 32 pixels wide.
   */
  public int computeMove(int rowIdx, int colIdx, int directionIndex, int unitCode) {
    int state;
    int targetRow = rowIdx + this.neighborOffsets[directionIndex][1];
    int targetCol = colIdx + this.neighborOffsets[directionIndex][0];

    if (isFreeTile(targetRow, targetCol, unitCode)) {
      state = 3;
    } else if (isTargetValid(targetRow, targetCol, unitCode)) {
      state = 1;
    } else if (isBuildable(targetRow, targetCol)) {
      state = 0;
    } else {
      state = 2;
    }

    this.hoverInfo[0] = 0;

    this.hoverInfo[1] = targetRow;
    this.hoverInfo[2] = targetCol;

    this.hoverInfo[3] = directionIndex;

    this.hoverInfo[4] = state;
    return state;
  }

  /**
   * A tile qualifies when flag 0x2 is clear; pickTile likewise leaves 0x2 tiles as they are. The
   * cell also needs no unit, no group and no dog.
   */
  public boolean isEmptyCell(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }
    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int tileFlags = this.tileDefs[tileId][5];

    boolean empty = (tileFlags & 0x2) == 0;
    empty &= this.cells[rowIdx][colIdx].getUnit() == -1;
    empty &= this.cells[rowIdx][colIdx].getGroupSlot() == -1;

    return empty & (!this.dog.isAt(rowIdx, colIdx));
  }

  /**
   * Needs flag 0x10 with no unit and no group; the dog is not considered here.
   */
  public boolean isSpawnable(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }
    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int tileFlags = this.tileDefs[tileId][5];

    boolean valid = (tileFlags & 0x10) != 0;
    valid &= this.cells[rowIdx][colIdx].getUnit() == -1;

    return valid & (this.cells[rowIdx][colIdx].getGroupSlot() == -1);
  }

  /**
   * Needs flag 0x20 with no unit and no group; it selects the cells spawnGroups may use.
   */
  public boolean isOpenCell(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }
    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    int tileFlags = this.tileDefs[tileId][5];

    boolean valid = (tileFlags & 0x20) != 0;
    valid &= this.cells[rowIdx][colIdx].getUnit() == -1;

    return valid & (this.cells[rowIdx][colIdx].getGroupSlot() == -1);
  }

  /**
   * The rule is read before the bounds check, so ruleIdx must be 0 to 4 even for cells off the
   * board. Example: mask 0x30 with expected 0x10 accepts flags 0x14 but not 0x34.
   */
  public boolean matchesTerrain(int rowIdx, int colIdx, int ruleIdx) {
    int mask = this.terrainRules[ruleIdx][0];
    int expected = this.terrainRules[ruleIdx][1];

    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }
    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    return (this.tileDefs[tileId][5] & mask) == expected;
  }

  /**
   * Integer percentage of the area's offsets whose cell matches; cells off the board count as
   * misses. With 9 offsets and 4 matches it returns 44.
   */
  public int terrainPercent(int rowIdx, int colIdx, int ruleIdx, int areaIdx) {
    int count = this.areaOffsets[areaIdx].length;
    int matched = 0;

    for (int idx = 0; idx < count; idx++) {
      if (matchesTerrain(rowIdx + this.areaOffsets[areaIdx][idx][0], colIdx + this.areaOffsets[areaIdx][idx][1], ruleIdx)) {
        matched++;
      }
    }

    return matched * 100 / count;
  }

  /**
   * Counts field tiles (type 1) in area 0 that no unit with an icon and part 3 reaches through
   * area 0 from that tile. Off-board cells count in the total, so 3 of 9 gives 33.
   */
  public int uncoveredFieldPercent(int rowIdx, int colIdx) {
    int count = this.areaOffsets[0].length;
    int matched = 0;

    for (int idx = 0; idx < count; idx++) {
      int offRow = rowIdx + this.areaOffsets[0][idx][0];
      int offCol = colIdx + this.areaOffsets[0][idx][1];
      if (offRow < 0 || offRow >= 28 || offCol < 0 || offCol >= 30) {
        continue;
      }
      int tileId = this.cells[offRow][offCol].getFirstSlot();
      if (this.tileDefs[tileId][0] != 1) {
        continue;
      }

      // A field tile counts only if no unit in part 3 with an icon is nearby
      boolean covered = false;
      // The cover search puts area 0 around the field tile itself, not around the original centre
      // cell.
      for (int nearIdx = 0; nearIdx < count; nearIdx++) {
        int nearRow = offRow + this.areaOffsets[0][nearIdx][0];
        int nearCol = offCol + this.areaOffsets[0][nearIdx][1];
        if (nearRow >= 0 && nearRow < 28 && nearCol >= 0 && nearCol < 30) {
          int unit = getCellUnit(nearRow, nearCol);
          if (unit >= 0 && this.itemManager.getUnitIcon(unit) != -1 && getCellPart(nearRow, nearCol) == 3) {
            covered = true;
          }
        }
      }
      if (!covered) {
        matched++;
      }
    }

    return matched * 100 / count;
  }

  /**
   * Same percentage as terrainPercent, counting cells where hasUnitOfType holds.
   */
  public int unitPercent(int rowIdx, int colIdx, int unitType, int areaIdx) {
    int count = this.areaOffsets[areaIdx].length;
    int matched = 0;

    for (int idx = 0; idx < count; idx++) {
      if (hasUnitOfType(rowIdx + this.areaOffsets[areaIdx][idx][0], colIdx + this.areaOffsets[areaIdx][idx][1], unitType)) {
        matched++;
      }
    }

    return matched * 100 / count;
  }

  /**
   * A unitType of 0 or below matches any unit whose type is under 10; a positive unitType must
   * match exactly.
   */
  public boolean hasUnitOfType(int rowIdx, int colIdx, int unitType) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    int unit = this.cells[rowIdx][colIdx].getUnit();
    if (unit < 0) {
      return false;
    }
    if (unitType > 0) {
      return unitType == this.itemManager.getUnitType(unit);
    }
    return this.itemManager.getUnitType(unit) < 10;
  }

  /**
   * True when the cell's last kind equals kind and its repeat count has reached minCount.
   */
  public boolean hasRepeatedKind(int rowIdx, int colIdx, int minCount, int kind) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    return this.cells[rowIdx][colIdx].getLastKind() == kind & this.cells[rowIdx][colIdx].getRepeatCount() >= minCount;
  }

  public boolean isSpecialTileActive(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    // True only while direction is 1, which updateTurn sets when a type 116 unit is active, and
    // the cell's kind is 7.
    return this.direction == 1 & this.cells[rowIdx][colIdx].getKind() == 7;
  }

  public boolean isBuildableLowKind(int rowIdx, int colIdx) {
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return false;
    }

    // isBuildable combined with a cell kind below 7.
    return isBuildable(rowIdx, colIdx) & this.cells[rowIdx][colIdx].getKind() < 7;
  }

  /**
   * dogHousePos is stored as column, then row. spawnGroupAt, placeCell and takeCellGroup keep it in
   * step with the type 3 group.
   */
  public void spawnGroupAt(int groupType, int rowIdx, int colIdx) {
    int slot = this.groupManager.allocate(groupType);
    if (slot == -1) {
      return;
    }

    // The group type is known before the slot is placed, so the dog-house check tests groupType
    // directly.
    this.cells[rowIdx][colIdx].setGroupSlot(slot);

    if (groupType == 3) {
      this.dogHousePos[0] = colIdx;
      this.dogHousePos[1] = rowIdx;
    }
  }

  public int getDirection() {
    return this.direction;
  }

  /**
   * render draws no outline while element 0 is negative.
   */
  public void clearHover() {
    this.hoverInfo[0] = -1;
  }

  /**
   * Uses the same outcome codes and hoverInfo layout as computeMove. The outline is size +
   * 1 tiles wide, so size 1 gives 64 pixels.
   */
  public int computeHoverState(int rowIdx, int colIdx, int rotation, int blockType) {
    int state;
    int size = this.itemManager.getUnitStat(blockType, 0);
    // The outline is anchored at the shape's first offset cell.
    int targetRow = rowIdx + this.neighborOffsets[size * 4 + rotation][1];
    int targetCol = colIdx + this.neighborOffsets[size * 4 + rotation][0];

    if (canMoveInDir(rowIdx, colIdx, rotation, -1)) {
      state = 3;
    } else if (canMergeBlock(rowIdx, colIdx, rotation, blockType)) {
      state = 1;
    } else if (canPlaceBlock(rowIdx, colIdx, rotation, blockType)) {
      state = 0;
    } else {
      state = 2;
    }

    this.hoverInfo[0] = size;

    this.hoverInfo[1] = targetRow;
    this.hoverInfo[2] = targetCol;

    this.hoverInfo[3] = rotation;

    this.hoverInfo[4] = state;
    return state;
  }

  /**
   * On a merge, blockType becomes the target of the unit under the shape's first cell. Otherwise a
   * new unit is spawned, positioned at that first cell and tracked in the shape cells. Counter 1
   * grows on every call and counter 2 only on a merge. No bounds or occupancy checks are made
   * here, so the shape must already have passed canPlaceBlock.
   */
  public void plantSeed(int rowIdx, int colIdx, int rotation, int blockType) {
    int size = this.itemManager.getUnitStat(blockType, 0);
    int ownerSlot = -1;

    int targetRow = rowIdx + this.neighborOffsets[size * 4 + rotation][1];
    int targetCol = colIdx + this.neighborOffsets[size * 4 + rotation][0];

    int off = 0;
    if (canMergeBlock(rowIdx, colIdx, rotation, blockType)) {
      ownerSlot = this.cells[targetRow][targetCol].getUnit();
      this.itemManager.setUnitTarget(ownerSlot, blockType);
      GameState.addCounter(2, 1);
    } else {
      SaveState unitState;
      unitState = this.itemManager.spawnUnit(blockType);
      unitState.setPosition(targetRow, targetCol);
      // For size above 0 this writes parts 0 to 3 at offsets 0, 2, 4 and 6. For size 0 it makes a
      // single pass at offset 6 with part -1 and then stops.
      for (; ; ) {
        int part;
        // Size 0 occupies only the last offset pair
        if (size == 0) {
          off = 6;
          part = -1;
        } else {
          // The part is the cell's place in the shape, 0-3; off steps by 2 because each pair is
          // column, row.
          part = off / 2;
        }

        int rowTarget = rowIdx + this.neighborOffsets[size * 4 + rotation][off + 1];
        int colTarget = colIdx + this.neighborOffsets[size * 4 + rotation][off + 0];

        this.cells[rowTarget][colTarget].track(blockType, unitState.getSlot(), part);
        off += 2;
        if (off >= 8) {
          break;
        }
      }

    }
    GameState.addCounter(1, 1);
  }

  /**
   * Reads the item manager's table for the unit under the shape's first cell and blockType. That
   * cell must hold a unit, as it does after canMergeBlock succeeds.
   */
  public int getPlantTarget(int rowIdx, int colIdx, int rotation, int blockType) {
    int size = this.itemManager.getUnitStat(blockType, 0);
    int offRow = rowIdx + this.neighborOffsets[size * 4 + rotation][1];
    int offCol = colIdx + this.neighborOffsets[size * 4 + rotation][0];
    int unit = this.cells[offRow][offCol].getUnit();
    int itemType = this.itemManager.getUnitType(unit);
    return this.itemManager.findTableValue(itemType, blockType);
  }

  /**
   * Returns the find kind placed by placeFind and resets the tile through pickTile. Returns -1
   * when the cell is not empty.
   */
  public int tillCell(int rowIdx, int colIdx) {
    int kind = -1;
    if (!isEmptyCell(rowIdx, colIdx)) {
      return kind;
    }
    if (rowIdx < 0 || rowIdx >= 28 || colIdx < 0 || colIdx >= 30) {
      return kind;
    }
    int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
    tileId = pickTile(tileId);
    this.cells[rowIdx][colIdx].setSlot(tileId, 0);
    this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileId][1], 1);
    this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileId][2], 2);
    // The find is read after the tile changes and then cleared, so each cell gives up its find
    // only once.
    kind = this.cells[rowIdx][colIdx].getFindKind();
    this.cells[rowIdx][colIdx].clearFindKind();
    return kind;
  }

  /**
   * Maps a tile to its worked form. Tiles with flag 0x2 stay. Type 1 goes to 9 with flag 0x4, or
   * to 2 without it, and two ids higher on a roll of 80-99, which is 20 percent. Types 0 and 2 go
   * to 7 or 0, and other types stay. Example: a type 1 tile without 0x4 and a roll of 85 becomes
   * tile 4.
   */
  private int pickTile(int fromTile) {
    int toTile = fromTile;
    int roll = (this.random.nextInt() & Integer.MAX_VALUE) % 100;

    if ((this.tileDefs[fromTile][5] & 0x2) != 0)
      return toTile;
    switch (this.tileDefs[fromTile][0]) {
      case 1:
        if ((this.tileDefs[fromTile][5] & 0x4) != 0) {
          toTile = 9;
        } else {
          toTile = 2;
        }
        if (roll >= 80) {
          toTile += 2;
        }
        break;

      case 0:
      case 2:
        if ((this.tileDefs[fromTile][5] & 0x4) != 0) {
          toTile = 7;
        } else {
          toTile = 0;
        }
        break;
    }

    return toTile;
  }

  /**
   * getPart is used as the blockOffsets row. A unit whose stat 2 is not 4 frees all nine footprint
   * cells if active, or only this cell if not. A unit with stat 2 of 4 at phase 4 or 5 starts a
   * countdown and stays. Any other unit frees its first four footprint cells.
   */
  public void removeCell(int rowIdx, int colIdx) {
    if (!hasItem(rowIdx, colIdx)) {
      return;
    }

    if (rowIdx >= 0 && rowIdx < 28 && colIdx >= 0 && colIdx < 30) {
      int part = this.cells[rowIdx][colIdx].getPart();

      int unit = this.cells[rowIdx][colIdx].getUnit();

      int type = this.itemManager.getUnitType(unit);
      int phase = this.itemManager.getUnitPhase(unit);
      if (this.itemManager.getUnitStat(type, 2) != 4) {
        if (this.itemManager.isActive(unit)) {
          for (int off = 0; off < 9; off++) {
            // Footprint cells are not bounds-checked, so every offset in the part's row must land
            // on the board.
            int offRow = rowIdx + this.blockOffsets[part][off * 2 + 1];
            int offCol = colIdx + this.blockOffsets[part][off * 2 + 0];

            this.cells[offRow][offCol].clearUnit();

          }
        } else {
          this.cells[rowIdx][colIdx].clearUnit();
        }
        this.itemManager.removeUnit(unit);
      } else if (phase == 4 || phase == 5) {
        // The unit keeps its cells while its countdown runs.
        this.itemManager.startCountdown(this.cells[rowIdx][colIdx].getUnit());
      } else {

        for (int off = 0; off < 4; off++) {
          int offRow = rowIdx + this.blockOffsets[part][off * 2 + 1];
          int offCol = colIdx + this.blockOffsets[part][off * 2 + 0];

          this.cells[offRow][offCol].clearUnit();

        }

        this.itemManager.removeUnit(unit);
      }
      return;
    }
  }

  /**
   * Detaches and returns the cell's group slot, resetting dogHousePos when the slot has type 3.
   * placeCell can put the returned slot on another cell and moves dogHousePos with it for type 3.
   */
  public int takeCellGroup(int rowIdx, int colIdx) {
    int unitSlot = this.cells[rowIdx][colIdx].getGroupSlot();

    this.cells[rowIdx][colIdx].clearGroupSlot();

    if (this.groupManager.getSlotType(unitSlot) == 3) {
      this.dogHousePos[0] = -1;
      this.dogHousePos[1] = -1;
    }

    return unitSlot;
  }

  /**
   * Sets the unit's mark to the group slot's type. Once the mark is anything other than -1,
   * isTargetValid rejects that unit.
   */
  public void markUnit(int slotIndex, int rowIdx, int colIdx) {
    int slotType = this.groupManager.getSlotType(slotIndex);
    int unit = this.cells[rowIdx][colIdx].getUnit();
    this.itemManager.setUnitMark(unit, slotType);
  }

  public void placeCell(int slotIndex, int rowIdx, int colIdx) {
    this.cells[rowIdx][colIdx].setGroupSlot(slotIndex);

    if (this.groupManager.getSlotType(slotIndex) == 3) {
      this.dogHousePos[0] = colIdx;
      this.dogHousePos[1] = rowIdx;
    }
  }

  /**
   * Starts a status on the cell with its turn counter reset; render draws the overlay from these
   * three values.
   */
  public void setCellData(int status, int type, int rowIdx, int colIdx) {
    this.cells[rowIdx][colIdx].setStatus(status);
    this.cells[rowIdx][colIdx].setStatusParam(type);
    this.cells[rowIdx][colIdx].resetStatusTurns();

  }

  /**
   * Writes itemType with part index 0-8 into the nine cells given by blockOffsets row 3 around the
   * cell, without bounds checks.
   */
  public void fillBlock(int itemType, int rowIdx, int colIdx) {
    int shape = 3;

    for (int idx = 0; idx < 9; idx++) {
      int offRow = rowIdx + this.blockOffsets[shape][idx * 2 + 1];
      int offCol = colIdx + this.blockOffsets[shape][idx * 2 + 0];

      this.cells[offRow][offCol].setUnit(itemType, idx);

    }
  }

  /**
   * Clears the nine cells of blockOffsets row 3, then stores the value only in the given cell,
   * with part -1.
   */
  public void placeBlock(int itemValue, int rowIdx, int colIdx) {
    int blockSize = 3;
    for (int off = 0; off < 9; off++) {
      int offRow = rowIdx + this.blockOffsets[blockSize][off * 2 + 1];
      int offCol = colIdx + this.blockOffsets[blockSize][off * 2 + 0];

      this.cells[offRow][offCol].clearUnit();
    }

    this.cells[rowIdx][colIdx].setUnit(itemValue, -1);
  }

  /**
   * Advances every cell's status. Each flagged cell whose status has expired changes to the tile
   * in tileDefs column 3 of its current tile, with slots 1 and 2 refreshed.
   */
  public void updateCells() {
    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {
        this.cells[rowIdx][colIdx].tickStatus();

        if (!this.cells[rowIdx][colIdx].isFlagged()) {
          continue;
        }

        if (!this.cells[rowIdx][colIdx].isExpired()) {
          continue;
        }
        int tileId = this.cells[rowIdx][colIdx].getFirstSlot();
        tileId = this.tileDefs[tileId][3];

        this.cells[rowIdx][colIdx].setSlot(tileId, 0);
        this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileId][1], 1);
        this.cells[rowIdx][colIdx].setSlot(this.tileDefs[tileId][2], 2);
      }
    }
  }

  /**
   * Draws a 9x9 window of 32-pixel tiles that starts four tiles before the view position and is
   * shifted by the pixel remainder. For example, viewPos x of 100 starts at column -1, which is
   * skipped, and the first column is drawn at x -28. Units and group markers are only queued
   * inside the loop and drawn after it, so they appear above every tile.
   */
  public void render(Graphics graphics) {
    int startRow = this.viewPos[1] / 32 - 4;
    int startCol = this.viewPos[0] / 32 - 4;

    int viewCol = startCol;

    int hoverX = -1;
    int hoverY = -1;
    // Holds {status, param, turns, x, y}. Only the last active status cell in scan order is kept,
    // and element 0 stays 0 when there is none.
    int[] statusOverlay = new int[5];

    this.itemManager.clearDrawQueue();
    this.groupManager.clearMarkers();

    GraphicsHelper.setColor(graphics, 20224);
    this.painter.fillRect(graphics, 0, 0, width, height);

    int backgroundIndex;
    // Weather 2 or 3 selects image 42; any other weather selects image 41.
    if (this.weather != 3 && this.weather != 2) {
      backgroundIndex = 0;
    } else {
      backgroundIndex = 1;
    }
    this.painter.drawImage(graphics, GameData.getImage(41 + backgroundIndex), 0, 0, 20);

    int drawRow = startRow;
    int drawY = -24 - this.viewPos[1] % 32;

    Image tileImage = GameData.getImage(43);

    for (int rowOffset = 0; rowOffset < 9; ) {
      viewCol = startCol;
      int drawX = -24 - this.viewPos[0] % 32;
      for (int colOffset = 0; colOffset < 9; ) {

        if (drawRow >= 0 && drawRow < 28 &&
            viewCol >= 0 && viewCol < 30) {
          int tileId = this.cells[drawRow][viewCol].getFirstSlot();
          // The tile sheet is seven tiles wide, so tile 9 is read from (64, 32).
          int sourceX = tileId % 7 * 32;
          int sourceY = tileId / 7 * 32;

          GameCanvas2.startTimer();

          GameCanvas2.startStep();

          GameCanvas2.debugFlag = true;
          this.painter.drawImageSection(graphics, tileImage, drawX, drawY, sourceX, sourceY, 32, 32, this.anchor);

          GameCanvas2.debugFlag = false;
          GameCanvas2.stopTimer();
          this.itemManager.enqueueDraw(this.cells[drawRow][viewCol], drawX, drawY);

          this.groupManager.addMarker(this.cells[drawRow][viewCol], drawX, drawY);

          // Remembers where the hovered cell is drawn; it stays -1 when that cell is outside the
          // window.
          if (drawRow == this.hoverInfo[1] && viewCol == this.hoverInfo[2]) {
            hoverX = drawX;
            hoverY = drawY;
          }

          if (this.cells[drawRow][viewCol].isStatusActive()) {
            statusOverlay[0] = this.cells[drawRow][viewCol].getStatus();
            statusOverlay[1] = this.cells[drawRow][viewCol].getStatusParam();
            statusOverlay[2] = this.cells[drawRow][viewCol].getStatusTurns();

            statusOverlay[3] = drawX;
            statusOverlay[4] = drawY;
          }
        }

        colOffset++;
        viewCol++;
        drawX += 32;
      }

      rowOffset++;
      drawRow++;
      drawY += 32;
    }


    this.itemManager.drawUnits(graphics);
    this.groupManager.renderMarkers(graphics);
    renderPending(graphics, statusOverlay);

    if (hoverX >= 0 && this.hoverInfo[0] >= 0) {
      // The side is (size + 1) * 32, drawn twice one pixel apart for a two-pixel border, in the
      // colour for the outcome code.
      int areaSize = (this.hoverInfo[0] + 1) * 32;
      GraphicsHelper.setColor(graphics, this.packedColors[this.hoverInfo[4]]);

      this.painter.drawRectTopLeft(graphics, hoverX, hoverY, areaSize, areaSize);

      this.painter.drawRectTopLeft(graphics, hoverX - 1, hoverY - 1, areaSize + 2, areaSize + 2);
    }
  }

  public void setViewPos(int[] viewPos) {
    this.viewPos[0] = viewPos[0];
    this.viewPos[1] = viewPos[1];

  }

  /**
   * Status 0 draws nothing. Otherwise the spriteInfo row for the turn count either sends status 1
   * to the item's first frame and other statuses to a group slot, or gives a section of image 69.
   */
  public void renderPending(Graphics graphics, int[] pending) {
    if (pending[0] == 0) {
      return;
    }

    int index = pending[2];

    if (this.spriteInfo[index][0] == -1) {
      int x = pending[3] + this.spriteInfo[index][1];
      int y = pending[4] + this.spriteInfo[index][2];

      if (pending[0] == 1) {
        this.itemManager.drawFirstFrame(graphics, pending[1], x, y);
      } else {
        this.groupManager.renderSlot(graphics, pending[1], x, y);
      }
    } else {

      int x = pending[3] + this.spriteInfo[index][1];
      int y = pending[4] + this.spriteInfo[index][2];

      int sx = this.spriteInfo[index][3];
      int sy = this.spriteInfo[index][4];
      int w = this.spriteInfo[index][5];
      int h = this.spriteInfo[index][6];

      Image damageImage = GameData.getImage(69);
      this.painter.drawImageSection(graphics, damageImage, x, y, sx, sy, w, h, this.anchor);
    }
  }

  /**
   * Writes the dog house column and row as bytes and the direction as a short. Then comes row,
   * column and cell data for each cell not of tile type 5, closed by -1, -1. Rows and columns fit in a
   * byte and never equal -1. Any write error stops the save silently.
   */
  public void save(DataOutputStream stream) {
    try {
      stream.writeByte(this.dogHousePos[0]);
      stream.writeByte(this.dogHousePos[1]);
      stream.writeShort(this.direction);

      for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
        for (int colIdx = 0; colIdx < 30; colIdx++) {
          int tileId = this.cells[rowIdx][colIdx].getFirstSlot();

          // Cells of tile type 5 are left out, so after load they keep the tile data from the
          // level.
          if (this.tileDefs[tileId][0] != 5) {
            stream.writeByte(rowIdx);
            stream.writeByte(colIdx);
            this.cells[rowIdx][colIdx].save(stream);
          }
        }
      }
      // Rows and columns are always 0 or more, so the closing pair of -1 bytes cannot be mistaken
      // for a cell.
      stream.writeByte(-1);
      stream.writeByte(-1);

      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Must read in the same order as save, and cells absent from the stream keep their
   * level data. readByte is signed, so a saved dog house position of -1 comes back as -1.
   */
  public void load(DataInputStream stream) {
    try {
      this.dogHousePos[0] = stream.readByte();
      this.dogHousePos[1] = stream.readByte();
      // A saved 0 or 1 reads back unchanged.
      this.direction = stream.readShort() & 65535;

      for (; ; ) {
        int rowIdx = stream.readByte();
        int colIdx = stream.readByte();

        if (rowIdx == -1 && colIdx == -1) {
          break;
        }

        // The row and column are not range-checked; a damaged stream throws, and the catch below
        // ends loading at that point.
        this.cells[rowIdx][colIdx].load(stream);
      }
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Walks the rows in order and swaps each with a randomly chosen row, reordering the caller's
   * array in place.
   */
  private void shuffleRows(int[][] array) {
    int rowCount = array.length;

    for (int idx = 0; idx < rowCount; idx++) {

      int swapIdx = (this.random.nextInt() & Integer.MAX_VALUE) % rowCount;

      if (idx != swapIdx) {
        for (int colIdx = 0; colIdx < (array[idx]).length; colIdx++) {
          int tmp = array[idx][colIdx];
          array[idx][colIdx] = array[swapIdx][colIdx];
          array[swapIdx][colIdx] = tmp;
        }
      }

    }
  }


  /**
   * Rebuilds group slot states from the board: all slots are cleared, then each slot still placed
   * on a cell gets state 1.
   */
  public void refreshGroups() {
    this.groupManager.clearSlots();

    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      for (int colIdx = 0; colIdx < 30; colIdx++) {

        int unitSlot = this.cells[rowIdx][colIdx].getGroupSlot();

        if (unitSlot != -1) {
          this.groupManager.setSlotState(unitSlot, 1);
        }
      }
    }
  }

  /**
   * Draws the whole board at 8 pixels per tile, 240 pixels wide, centred across the screen and 16
   * pixels down. Each unit and group is recorded once, at the first cell where it appears in
   * row-major order, and drawn after all tiles. The red frame follows cursorPos: cursor x of 320
   * gives tile 10, minus 3, which places the frame 54 pixels right of offsetX.
   */
  public void renderOverview(Graphics graphics) {
    int offsetX = (width - 240) / 2;
    int offsetY = 16;

    int[][] itemMarks = new int[840][3];
    int[][] groupMarks = new int[840][3];

    for (int idx = 0; idx < 840; idx++) {

      // -1 marks a free row for addToList.
      itemMarks[idx][0] = groupMarks[idx][0] = -1;
      itemMarks[idx][1] = groupMarks[idx][1] = -1;
      itemMarks[idx][2] = groupMarks[idx][2] = -1;
    }

    if (this.weather == 0) {
      GraphicsHelper.setColor(graphics, 2994426);
    } else {
      GraphicsHelper.setColor(graphics, 8888468);
    }

    this.painter.fillRect(graphics, 0, 0, width, height);

    int drawX = offsetX;
    int drawY = offsetY;


    Image overviewTiles = GameData.getImage(44);

    for (int rowIdx = 0; rowIdx < 28; rowIdx++) {
      drawX = offsetX;
      for (int x = 0; x < 30; x++) {
        Actor cell = getCell(rowIdx, x);

        int tileId = cell.getFirstSlot();
        int sourceX = tileId % 7 * 8;
        int sourceY = tileId / 7 * 8;


        this.painter.drawImageSection(graphics, overviewTiles, drawX, drawY, sourceX, sourceY, 8, 8, this.anchor);


        addToList(cell.getUnit(), itemMarks, drawX, drawY);
        addToList(cell.getGroupSlot(), groupMarks, drawX, drawY);

        drawX += 8;
      }

      drawY += 8;
    }


    renderItems(graphics, itemMarks);
    renderGroups(graphics, groupMarks);
    this.painter.drawImage(graphics, GameData.getImage(66), 92, 0, this.anchor);


    GraphicsHelper.setColor(graphics, 16711680);

    drawX = offsetX + (this.cursorPos[0] / 32 - 3) * 8 - 2;
    drawY = offsetY + (this.cursorPos[1] / 32 - 3) * 8 - 2;

    this.painter.drawRectTopLeft(graphics, drawX, drawY, 60, 60);

    this.painter.drawRectTopLeft(graphics, drawX - 1, drawY - 1, 62, 62);
  }

  public void setCursorPos(int[] cursorPos) {
    this.cursorPos[0] = cursorPos[0];
    this.cursorPos[1] = cursorPos[1];
  }

  /**
   * Each unit gets up to two timing passes. A unit with an icon draws image 62 + icon; a unit that
   * is not idle draws the 8x8 section at (16, 8) of image 46; otherwise the effect frame is drawn.
   * A unit whose stat 2 is 4, at phase 4 or 5, has its second pass moved 4 pixels right and down.
   */
  private void renderItems(Graphics graphics, int[][] items) {
    for (int idx = 0; idx < items.length; idx++) {
      if (items[idx][0] == -1) {
        continue;
      }
      int unit = items[idx][0];
      int type = this.itemManager.getUnitType(unit);
      int phase = this.itemManager.getUnitPhase(unit);
      int behavior = this.itemManager.getUnitStat(type, 2);
      int icon = this.itemManager.getUnitIcon(unit);

      int pass = 0;
      for (; pass < 2; pass++) {
        int info = this.itemManager.getTiming(type, phase, pass);
        if (info == -1) {
          continue;
        }

        // Timing values pack group * 1000 + frame; 12034 gives group 12 and frame 34.
        int group = info / 1000;
        int frame = info % 1000;
        if (icon >= 0) {

          Image boxImage = GameData.getImage(62 + icon);
          int boxX = items[idx][1];
          int boxY = items[idx][2];
          this.painter.drawImage(graphics, boxImage, boxX, boxY, this.anchor);
          continue;
        }

        if (!this.itemManager.isIdle(unit)) {
          Image boxImage = GameData.getImage(46);

          int boxX = items[idx][1];
          int boxY = items[idx][2];
          this.painter.drawImageSection(graphics, boxImage, boxX, boxY, 16, 8, 8, 8, this.anchor);
          continue;
        }


        int drawX = items[idx][1];
        int drawY = items[idx][2];



        if (behavior == 4 && pass == 1 && (phase == 4 || phase == 5)) {
          drawX += 4;
          drawY += 4;
        }

        GameData.drawEffect(graphics, group, frame, drawX, drawY);
      }
    }
  }

  private void renderGroups(Graphics graphics, int[][] groups) {
    for (int idx = 0; idx < groups.length; idx++) {

      if (groups[idx][0] == -1)
        continue;

      int slot = groups[idx][0];
      int spriteY = this.groupManager.getSlotFrame(slot);


      GameData.drawEffect(graphics, 0, spriteY, groups[idx][1], groups[idx][2]);
    }
  }

  /**
   * Stores the value with its coordinates in the first free row. The loop stops when it meets the
   * same value, so a repeat is skipped and only its first position is kept.
   */
  private void addToList(int value, int[][] list, int x, int y) {
    if (value == -1) {
      return;
    }

    for (int idx = 0; idx < list.length && list[idx][0] != value; idx++) {

      if (list[idx][0] == -1) {
        list[idx][0] = value;
        list[idx][1] = x;
        list[idx][2] = y;
        break;
      }
    }
  }

  /**
   * patternParams[0] is the most units to spawn, [1] the percent chance for each cell and [2] the
   * chance of a weighted type instead of type 0. The cells are shuffled first, so which cells get
   * units is random.
   */
  public void spawnAtCells(int[] patternParams, int[][] cells) {
    int count = cells.length;
    int spawnCount = patternParams[0];
    int firstChance = patternParams[1];
    int secondChance = patternParams[2];

    shuffleRows(cells);
    for (int idx = 0; idx < spawnCount && idx < count; idx++) {

      if ((this.random.nextInt() & Integer.MAX_VALUE) % 100 >= firstChance)
        continue;
      int type;
      if ((this.random.nextInt() & Integer.MAX_VALUE) % 100 >= secondChance) {
        type = 0;
      } else {
        type = 3;
        int chance = (this.random.nextInt() & Integer.MAX_VALUE) % 100;
        // Weights are patternParams[3] to [11]. The loop stops at the index where the roll goes
        // negative and subtracts 2. For example, weights 50 and 40 with a roll of 70 leave 20 and
        // then -20, stopping at index 4 and giving type 2. A roll the weights never use up gives
        // type 10.
        while (true) {
          chance -= patternParams[type];
          if (chance >= 0 && ++type < 12)
            continue;
          type -= 2;
          break;
        }
      }
      int cellRow = cells[idx][0];
      int cellCol = cells[idx][1];
      SaveState newItem = this.itemManager.spawnUnit(type);
      newItem.setPosition(cellRow, cellCol);
      int itemSlot = newItem.getSlot();
      // Tracks the single-cell unit with part -1, then updateUnit applies the current weather and
      // season.
      this.cells[cellRow][cellCol].track(type, itemSlot, -1);
      this.itemManager.updateUnit(itemSlot, this.weather, this.season);
    }
  }
}
