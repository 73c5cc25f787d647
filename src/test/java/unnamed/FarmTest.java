package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The farm, one step per job, on one farm from a new profile: GameScreen as GameCanvas2 creates
 * it, keys fed as the canvas feeds them. Where a step needs what a day would bring (a find, an
 * object, a collectable, the dog in front of the farmer), it puts it there with the model's own
 * calls. The farmer starts at row 2, column 15 facing down, under the notice-board cell; the pond
 * is two cells to his right, the tilled patch below-left (tools/make_resources.py).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmTest {
    /**
     * The key codes the game canvas receives; MAP shares -7 with the right soft key in
     * BillingTest.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, MAP = -7;
    /**
     * Filled by bind() in a_ and again in i_ after continue. Tests run in name order and share
     * this one farm.
     */
    static GameScreen farm;
    static CursorController farmer;
    static BattleRules map;
    static ItemData plants;
    static SlotManager objects;
    static EnemyActor dog;
    static TurnQueue days;

    /**
     * -1 while there is no scene or the stack is empty, so awaits keep polling instead of failing.
     */
    static int state() {
        try {
            return Emulator.scene().stack.peek();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static void await(int state) throws InterruptedException {
        try {
            Emulator.waitFor(() -> state() == state, 20000);
        } catch (AssertionError e) {
            // Rethrown with the state reached, to show where the flow stopped.
            throw new AssertionError("waiting for " + state + ", at " + state());
        }
    }

    static void go(int state, int... keys) throws Exception {
        Emulator.press(keys);
        await(state);
    }

    /** Holds an arrow until the farmer has walked the cells, then lets go. */
    static void walk(int key, int cells) throws Exception {
        // Cells are 32 px and position is in pixels. Example: from 480,64, walk(DOWN, 2) targets
        // 480,128.
        int x = farmer.position[0] + (key == LEFT ? -32 : key == RIGHT ? 32 : 0) * cells;
        int y = farmer.position[1] + (key == UP ? -32 : key == DOWN ? 32 : 0) * cells;
        GameView view = (GameView) BaseCanvas.canvas;
        Emulator.waitFor(() -> (Boolean) Emulator.field(GameCanvas2.keyRepeater, "ready"), 5000);
        // Pressed once and held so key repeat moves him; released in finally so a timeout does not
        // leave the key down.
        view.keyPressed(key);
        try {
            Emulator.waitFor(() -> farmer.position[0] == x && farmer.position[1] == y, 5000);
        } finally {
            view.keyReleased(key);
        }
        // The pause catches any extra step taken after release before the position is checked.
        Thread.sleep(300);
        assertEquals(x + "," + y, farmer.position[0] + "," + farmer.position[1]);
    }

    static int mode() {
        return (Integer) Emulator.field(farmer, "mode");
    }

    static void bind() throws Exception {
        farm = (GameScreen) Emulator.scene();
        farmer = (CursorController) Emulator.field(farm, "farmer");
        map = (BattleRules) Emulator.field(farm, "gridModel");
        plants = (ItemData) Emulator.field(farm, "plants");
        objects = (SlotManager) Emulator.field(farm, "groupManager");
        dog = (EnemyActor) Emulator.field(farm, "dog");
        days = (TurnQueue) Emulator.field(farm, "days");
    }

    /** Takes the day's objects and wild plants off the cells the steps use; sends the dog off. */
    static void tidy() {
        // Rows 0-8 and columns 8-20 are the cells the steps use. Type-3 objects (the dog house)
        // are kept.
        for (int r = 0; r < 9; r++)
            for (int c = 8; c < 21; c++) {
                int slot = map.getCell(r, c).getGroupSlot();
                if (slot >= 0 && objects.getSlotType(slot) != 3)
                    objects.setSlotState(map.takeCellGroup(r, c), 0);
                int unit = map.getCellUnit(r, c);
                // Unit type 0 marks the wild plants.
                if (unit >= 0 && plants.getUnitType(unit) == 0)
                    map.removeCell(r, c);
            }
        // Row 27, column 0 is outside the area the steps use.
        putDog(27, 0);
    }

    static void putDog(int row, int col) {
        dog.act(0, 0); // standing, on its own
        // position[0] is x (column * 32) and position[1] is y (row * 32).
        dog.position[0] = col * 32;
        dog.position[1] = row * 32;
    }

    /** An object (group) of a type on a cell, as the new game and the day's spawns place them. */
    static int place(int type, int row, int col) {
        map.spawnGroupAt(type, row, col);
        return map.getCell(row, col).getGroupSlot();
    }

    /** Sleep from the command bar; the day's summary waits for a key. */
    static void sleep() throws Exception {
        go(773, MENU);
        go(805, FIRE);
        assertTrue(Emulator.field(farm, "dialogBox") instanceof AnimatedGridScreen);
        go(770, FIRE);
    }

    /** Chooses an item in the bag: its tab (0..3) and row. */
    static void choose(int tab, int row) throws Exception {
        go(773, MENU);
        go(836, RIGHT, FIRE);
        for (int i = 0; i < tab; i++)
            Emulator.press(RIGHT);
        for (int i = 0; i < row; i++)
            Emulator.press(DOWN);
        go(770, FIRE);
        // Mode 1 means the farmer holds the chosen item.
        assertEquals(1, mode());
    }

    static void awaitPanel(Class<?> type) throws InterruptedException {
        // Several panels share this state, so the panel's type is checked too.
        Emulator.waitFor(() -> state() == 836 && type.isInstance(Emulator.field(farm, "activePanel")), 10000);
    }

    /** The current frame as the canvas paints it (throws what paint throws). */
    static Image paint() {
        // 240x320 matches the screen size DataTest gives setBounds; painting runs on the test
        // thread.
        Image frame = Image.createImage(240, 320);
        GameCanvas3.instance.getCurrentScreen().paint(frame.getGraphics());
        return frame;
    }

    /**
     * Waits for a colour at a point of the 240x240 play area. The loop paints between its steps,
     * a test while a step runs, so some frames are half built.
     */
    static void awaitPixel(int x, int y, int colour) throws InterruptedException {
        GameCanvas2 game = GameCanvas3.instance.getCurrentScreen();
        int[] rgb = new int[1];
        Emulator.waitFor(() -> {
            // The point is offset by the play area's centre; the mask drops the alpha byte.
            paint().getRGB(rgb, 0, 1, game.centerX + x, game.centerY + y, 1, 1);
            return (rgb[0] & 0xFFFFFF) == colour;
        }, 3000);
    }

    @Test
    public void a_aNewProfileEntersTheFarm() throws Exception {
        // start also presses the key that leaves the advert.
        Emulator.start("farm.jad");
        await(259);
        go(261, FIRE); // sound on
        go(264, FIRE);
        go(267, FIRE); // the first farmer
        go(270, FIRE); // the first dog
        go(274, UP, FIRE); // farm name "A"
        go(282, UP, FIRE);
        go(285, FIRE);
        Emulator.press(FIRE); // start
        Emulator.waitFor(() -> Emulator.scene() instanceof GameScreen && state() == 836, 20000);
        go(770, FIRE); // past the new game's opening list
        bind();
        // 480 = 15 * 32 and 64 = 2 * 32, so the farmer is at row 2, column 15.
        assertEquals(480, farmer.position[0]);
        assertEquals(64, farmer.position[1]);
        assertEquals(12, map.getCell(2, 17).getFirstSlot()); // the pond of the archive's map
        for (int type = 0; type < 3; type++)
            assertEquals(3, objects.countType(type)); // nine objects
        assertEquals(3, objects.getSlotType(map.getCell(2, 13).getGroupSlot())); // the dog house
        assertEquals(5, GameState.getItemCount(1)); // the start inventory
        assertEquals(0, SaveData.getShowOpening()); // the opening list is shown once
        // Clears the work area so later steps do not meet the day's spawns.
        tidy();
    }

    /** A second board and plant table from the archive, linked as enterStage links the farm's. */
    static BattleRules board() {
        // New tables and a new SlotManager, so the farm's own stay untouched; only the dog is
        // shared.
        ItemData items = new ItemData();
        items.loadData();
        BattleRules board = new BattleRules();
        board.loadLevel();
        board.setItemManager(items);
        board.setGroupManager(new SlotManager());
        board.setDog(dog);
        items.setRules(board);
        return board;
    }

    @Test
    public void a_bATreeSeedHoveredAtTheLastColumnAndAFinishedCellsLayers() throws Exception {
        BattleRules board = board();
        board.plantSeed(3, 28, 0, 2); // a 2x2 seedling on rows 4-5, columns 28-29
        assertTrue(board.canMergeBlock(3, 28, 0, 2));
        assertFalse(board.canMergeBlock(3, 29, 0, 2)); // its right half would be off the board
        assertEquals(2, board.computeHoverState(3, 29, 0, 2));

        board.itemManager.unitStats[1][2] = 5; // a kind whose cell moves to the next tile when done
        board.plantSeed(9, 20, 0, 1);
        board.itemManager.units[board.getCellUnit(10, 20)].setPhase(6);
        // updateTurn changes the global flags the farm relies on, so they are put back.
        int flags = GameState.getFlags();
        board.updateTurn(days);
        GameState.setFlags(flags);
        Actor cell = board.getCell(10, 20);
        assertEquals(1, cell.getFirstSlot());
        assertEquals(board.tileDefs[1][1], cell.slots[1]);
        assertEquals(board.tileDefs[1][2], cell.slots[2]);
    }

    @Test
    public void a_cAPlantThatChangesKindRunsOnlyTheRulesOfItsOldKind() throws Exception {
        ItemData items = board().itemManager;
        int[] fed = items.effectRules[1][1][0]; // kind 1 fed the dog's fertiliser becomes kind 5
        items.effectRules[1][1] = new int[][] { fed, { fed[0], 0x05, 0, 7 } }; // and on step 5 kind 7
        SaveState unit = items.spawnUnit(1);
        // Mark 6 is the one the dog's fertiliser leaves (see f_).
        items.setUnitMark(unit.getSlot(), 6);
        items.updateUnit(unit.getSlot(), 0, 0);
        assertEquals(5, unit.getStage());
        assertEquals(1, unit.getPhase());
    }

    @Test
    public void b_theFarmerWalksWithFourFacingsAndKeyRepeat() throws Exception {
        // Each pair is a key and the facing it gives in the low two bits of history: right 3, up
        // 1, left 2, down 0.
        int[][] taps = { { RIGHT, 3 }, { UP, 1 }, { LEFT, 2 }, { DOWN, 0 } };
        for (int[] tap : taps) {
            Emulator.press(tap[0]); // a tap only turns
            assertEquals(tap[1], ((IntStack) Emulator.field(farmer, "history")).peek() & 3);
            assertEquals(480, farmer.position[0]);
            assertEquals(64, farmer.position[1]);
        }
        walk(DOWN, 2); // one press, repeated while held
        walk(UP, 2);
        walk(RIGHT, 1);
        GameView view = (GameView) BaseCanvas.canvas;
        // From column 16 the pond at column 17 blocks him, so x stays at 16 * 32 = 512.
        view.keyPressed(RIGHT); // the pond stops him
        Thread.sleep(800);
        view.keyReleased(RIGHT);
        Thread.sleep(300);
        assertEquals(16 * 32, farmer.position[0]);
        walk(LEFT, 1);
    }

    @Test
    public void c_hintsOverFindsAndTheOverviewMap() throws Exception {
        map.getCell(3, 16).setFindKind(75); // a day's hidden find beside him, kind 75: "!"
        // Gives the loop time to update the hint.
        Thread.sleep(300);
        assertEquals(0, Emulator.field(farmer, "hint"));
        map.getCell(3, 16).setFindKind(76); // kind 76: "?"
        Thread.sleep(300);
        assertEquals(1, Emulator.field(farmer, "hint"));
        map.getCell(3, 16).clearFindKind();

        go(798, MAP);
        // The overview map uses 8 px per cell with a 16 px top offset. Column 15 is at 15 * 8 + 4
        // and row 2 at 16 + 2 * 8 + 4, both cell centres.
        awaitPixel(15 * 8 + 4, 16 + 2 * 8 + 4, 0xE53935); // the farmer's (blinking) mark
        go(770, MAP);
    }

    @Test
    public void d_theActionKeyActsOnWhatIsInFrontFirstMatchFirst() throws Exception {
        // One step up to row 1, then UP turns him to face the board at row 0.
        walk(UP, 1);
        Emulator.press(UP); // on the notice-board cell, facing the board
        int slot = place(7, 0, 15); // a collectable there loses to the board
        go(836, FIRE);
        String[] hint = (String[]) Emulator.field(Emulator.field(farm, "resultBox"), "labels");
        assertTrue(hint[0], hint[0].startsWith("M")); // message table 151
        go(770, FIRE);
        assertEquals(slot, map.getCell(0, 15).getGroupSlot());
        // The collectable is removed so later steps find the cell empty.
        objects.setSlotState(map.takeCellGroup(0, 15), 0);
        walk(DOWN, 1);

        Emulator.press(DOWN);
        objects.setSlotItem(place(7, 3, 15), 3); // a collectable of item 3
        go(836, FIRE);
        go(770, FIRE);
        // Item 3 goes from the start count of 5 to 6. Crossing uses one (5 in e_), and the harvest
        // reward brings it back to 6 in h_.
        assertEquals(6, GameState.getItemCount(3));
        assertEquals(-1, map.getCell(3, 15).getGroupSlot());

        putDog(3, 15);
        Emulator.press(FIRE);
        assertEquals(3, mode());
        assertEquals(1, dog.getMode()); // he carries it, over his head
        awaitPixel(145, 118, 0xFB8C00);
        Emulator.press(LEFT, FIRE); // put down to his left
        assertEquals(0, mode());
        assertTrue(dog.isAt(2, 14));
        tidy();

        slot = place(0, 3, 15); // an object
        Emulator.press(DOWN, FIRE);
        assertEquals(2, mode());
        assertEquals(slot, Emulator.field(farmer, "selectedIndex"));
        assertEquals(-1, map.getCell(3, 15).getGroupSlot());
        Emulator.press(LEFT, FIRE);
        assertEquals(0, mode());
        assertEquals(slot, map.getCell(2, 14).getGroupSlot());
        objects.setSlotState(map.takeCellGroup(2, 14), 0);

        map.getCell(3, 15).setFindKind(76); // the hoe digs up the find
        Emulator.press(DOWN);
        go(836, FIRE);
        go(770, FIRE);
        assertEquals(1, GameState.getItemCount(76));
        assertEquals(2, map.tileDefs[map.getCell(3, 15).getFirstSlot()][0]); // tilled
        assertEquals(-1, map.getCell(3, 15).getFindKind());
    }

    @Test
    public void e_theBagPlantsSeedsOneByOneAndTwoByTwoAndCrossesThem() throws Exception {
        choose(0, 0); // seed 1
        Emulator.press(FIRE);
        assertEquals(1, plants.getUnitType(map.getCellUnit(3, 15)));
        assertEquals(0, plants.getUnitPhase(map.getCellUnit(3, 15)));
        // One seed of kind 1 used: 5 becomes 4.
        assertEquals(4, GameState.getItemCount(1));
        Emulator.press(MENU); // puts the bag away
        assertEquals(0, mode());

        Emulator.press(FIRE); // pulls the unripe plant
        Emulator.waitFor(() -> map.getCellUnit(3, 15) == -1, 3000);
        choose(0, 0);
        // FIRE plants and MENU puts the bag away.
        Emulator.press(FIRE, MENU);
        int seedling = map.getCellUnit(3, 15);
        choose(0, 1); // seed 3, crossed onto the seedling
        Emulator.press(FIRE, MENU);
        // The seedling records the crossed seed's kind, 3.
        assertEquals(3, plants.units[seedling].getMarkX());
        assertEquals(5, GameState.getItemCount(3));

        // From row 2, column 15: down 2 and left 3 leave him at row 4, column 12, facing the
        // patch's top-left cell at row 5.
        walk(DOWN, 2); // over the seedling to above the tilled patch
        walk(LEFT, 3);
        Emulator.press(DOWN);
        choose(3, 0); // seed 2, a 2x2 tree
        Emulator.press(FIRE, MENU);
        // The 2x2 tree covers rows 5-6 and columns 12-13, all holding one unit index.
        int tree = map.getCellUnit(5, 12);
        assertEquals(2, plants.getUnitType(tree));
        for (int[] cell : new int[][] { { 5, 13 }, { 6, 12 }, { 6, 13 } })
            assertEquals(tree, map.getCellUnit(cell[0], cell[1]));
        // Back to row 2, column 15, where the next steps start.
        walk(RIGHT, 3);
        walk(UP, 2);
    }

    @Test
    public void f_carriedObjectsArePutDownThrownAwayOrFeedASeedling() throws Exception {
        walk(RIGHT, 1);
        int slot = place(1, 3, 16);
        Emulator.press(DOWN, FIRE);
        assertEquals(2, mode());
        Emulator.press(RIGHT, FIRE); // into the pond
        Thread.sleep(1000);
        assertEquals(0, mode());
        // Thrown into the pond, the object's slot is freed (state 0).
        assertEquals(0, objects.slots[slot][0]);
        assertEquals(-1, map.getCell(2, 17).getGroupSlot());

        Emulator.press(DOWN, FIRE); // tills below, for a second seedling
        Thread.sleep(1000);
        choose(0, 0);
        Emulator.press(FIRE, MENU);
        place(6, 2, 15); // the dog's fertiliser to his left
        Emulator.press(LEFT, FIRE);
        assertEquals(2, mode());
        Emulator.press(DOWN, FIRE); // fed to the seedling
        assertEquals(0, mode());
        assertEquals(6, plants.getUnitMark(map.getCellUnit(3, 16)));
        // Back to column 15 facing down, as the next steps expect.
        walk(LEFT, 1);
        Emulator.press(DOWN);
    }

    @Test
    public void g_theCommandBarOpensEveryPanelAndComesBack() throws Exception {
        go(773, MENU);
        go(836, RIGHT, RIGHT, FIRE); // forecast
        int[] weather = (int[]) Emulator.field(Emulator.field(farm, "forecastPanel"), "cardIds");
        for (int d = 0; d < 5; d++)
            assertEquals(days.getWeathers()[(days.getHead() + 1 + d) % 11], weather[d]);
        paint();
        go(770, FIRE);

        go(773, MENU);
        go(836, RIGHT, RIGHT, RIGHT, FIRE); // encyclopedia
        Emulator.press(DOWN, FIRE); // group 1
        Thread.sleep(800);
        paint();
        Emulator.press(MENU);
        Thread.sleep(600);
        go(770, MENU);

        go(773, MENU);
        go(823, LEFT, LEFT, LEFT, FIRE); // status
        ScoreScreen status = (ScoreScreen) Emulator.field(farm, "statusView");
        // The tabs wrap: four RIGHT presses from tab 0 show 1, 2, 3, then 0.
        for (int tab = 1; tab <= 4; tab++) {
            Emulator.press(RIGHT);
            Emulator.waitFor(() -> status.mode == 1, 3000);
            assertEquals(tab % 4, status.tab);
            paint();
        }
        go(770, MENU);

        go(773, MENU);
        go(825, LEFT, FIRE); // help
        RewardPageView help = (RewardPageView) Emulator.field(farm, "helpView");
        Emulator.press(RIGHT);
        assertEquals(1, help.selectedIndex);
        Emulator.waitFor(() -> help.mode == 1, 3000);
        paint();
        go(770, MENU);
    }

    @Test
    public void h_aNightAdvancesTheDayAndGrowsThePlants() throws Exception {
        SoundEffects.setPaid(true); // the first day's end asks for the full version (ask=1)
        int seedling = map.getCellUnit(3, 15);
        // The number of stage-0 units before the night. A result of -1 after it means exactly one
        // wild plant was added.
        int wild = 0;
        for (SaveState unit : plants.units)
            wild += unit != null && unit.getStage() == 0 ? 1 : 0;
        int weather = days.getNextWeather(), season = days.getNextSeason();
        sleep();
        assertEquals(1, days.getCount());
        assertEquals(weather, days.getWeather());
        assertEquals(season, days.getSeason());
        assertEquals(4, plants.getUnitType(seedling)); // the cross took at phase 1
        assertEquals(1, plants.getUnitPhase(seedling));
        assertEquals(5, plants.getUnitType(map.getCellUnit(3, 16))); // the fed one changed kind
        for (SaveState unit : plants.units)
            wild -= unit != null && unit.getStage() == 0 ? 1 : 0;
        assertEquals("a wild plant", -1, wild);
        assertEquals("a collectable", 1, objects.countType(7));
        assertTrue("a hidden find", map.getCell(map.selectedRow, map.selectedCol).getFindKind() >= 75);
        // the day's spawn calls the dog to the farmer's side
        assertEquals(1, Math.abs(dog.position[0] - 480) / 32 + Math.abs(dog.position[1] - 64) / 32);
        // Three more nights bring the seedling to phase 4, ripe. tidy clears each day's spawns
        // first.
        for (int night = 2; night <= 4; night++) {
            tidy();
            sleep();
        }
        tidy();
        assertEquals(4, plants.getUnitPhase(seedling)); // ripe

        Emulator.press(FIRE); // harvest: points, the first-harvest card, a level-up and its reward
        awaitPanel(TextDialog.class);
        Emulator.press(FIRE);
        awaitPanel(CardPanel.class);
        assertEquals(4, Emulator.field(Emulator.field(farm, "cardPanel"), "selectedIndex"));
        paint();
        Emulator.press(FIRE);
        awaitPanel(DialogPanel.class);
        assertEquals(1, GameState.getLevel());
        paint();
        Emulator.press(FIRE);
        awaitPanel(TextDialog.class);
        go(770, FIRE);
        assertEquals(100, GameState.getPoints());
        assertEquals(3, GameState.getStatus(4) & 3);
        assertEquals(6, GameState.getItemCount(3)); // the reward, item 3
        assertEquals(-1, map.getCellUnit(3, 15));
    }

    @Test
    public void i_theDaysSaveComesBackOnContinue() throws Exception {
        sleep();
        String saved = farmDump();
        // With false, the open throws unless the night wrote the save store.
        RecordStore.openRecordStore("sp_data", false).closeRecordStore();
        assertEquals(0, SaveData.getNoSavedGame());

        go(773, MENU);
        go(836, LEFT, LEFT, FIRE); // options
        go(794, DOWN, DOWN, DOWN, FIRE); // leave
        go(282, UP, FIRE);
        go(285, FIRE);
        Emulator.press(FIRE); // continue
        Emulator.waitFor(() -> Emulator.scene() instanceof GameScreen && state() == 770, 20000);
        bind();
        assertEquals(saved, farmDump());
        tidy();
    }

    static String farmDump() {
        StringBuilder dump = new StringBuilder(days.getCount() + " " + days.getWeather() + " "
                + days.getSeason() + " " + GameState.getPoints() + " " + GameState.getLevel()
                + " " + farmer.position[0] + "," + farmer.position[1]);
        // 130 item kinds and the full 28 x 30 map are dumped, so any difference after continue
        // shows up.
        for (int i = 0; i < 130; i++)
            dump.append(' ').append(GameState.getItemCount(i)).append('/').append(GameState.getStatus(i));
        for (int r = 0; r < 28; r++)
            for (int c = 0; c < 30; c++) {
                Actor cell = map.getCell(r, c);
                int unit = cell.getUnit(), slot = cell.getGroupSlot();
                dump.append('\n').append(cell.getFirstSlot()).append(' ').append(cell.getFindKind())
                        .append(' ').append(unit < 0 ? "-" : plants.getUnitType(unit) + "p"
                                + plants.getUnitPhase(unit))
                        .append(' ').append(slot < 0 ? -1 : objects.getSlotType(slot));
            }
        return dump.toString();
    }

    @Test
    public void j_theSeasonsMusicPlaysAtTheChosenVolume() throws Exception {
        SoundPlayer music = SoundPlayer.current;
        assertEquals("bgm" + (2 + days.getSeason()) + ".mid", music.locator);
        // 400 is Player.STARTED.
        assertEquals(400, music.player.getState()); // created and started (silent without a synth)
        sleep(); // the next season
        assertEquals("bgm" + (2 + days.getSeason()) + ".mid", SoundPlayer.current.locator);
        // Each season gets a new player object.
        assertNotEquals(music, SoundPlayer.current);
        assertNull(music.player); // the last season's player is stopped and closed

        go(773, MENU);
        go(836, LEFT, LEFT, FIRE); // options: music volume down to 0
        go(770, LEFT, LEFT, LEFT, MENU);
        assertEquals(0, SaveData.getMusicVolume());
        assertTrue(SoundPlayer.muted);
        assertNull(SoundPlayer.current.player);
    }

    @Test
    public void k_theEndingPagesShowWhenTheirConditionsHold() throws Exception {
        // Kind 2, the tree, is the only one left unharvested. Status 3 matches the & 3 check in
        // h_.
        for (int kind = 0; kind < 130; kind++)
            if (kind != 2)
                GameState.setStatus(kind, 3); // every other kind harvested before
        sleep(); // the tree, grown back after its first ripening, is ripe again
        tidy();
        walk(DOWN, 2);
        walk(LEFT, 3);
        Emulator.press(DOWN, FIRE);
        awaitPanel(TextDialog.class);
        Emulator.press(FIRE);
        awaitPanel(CardPanel.class);
        Emulator.press(FIRE);
        awaitPanel(CheckInPanel.class); // the last kind completes the encyclopedia
        paint();
        // Presses through every page until play resumes.
        while (state() != 770)
            Emulator.press(FIRE);
        assertEquals(0, SaveData.getShowCompletion()); // shown once
        assertEquals(2, plants.getUnitPhase(map.getCellUnit(5, 12))); // the tree grows again

        days.count = 9999998; // the last day
        go(773, MENU);
        go(805, FIRE);
        Emulator.press(FIRE);
        awaitPanel(CheckInPanel.class);
        while (!(Emulator.scene() instanceof MainMenuScreen))
            Emulator.press(FIRE);
        assertEquals(1, SaveData.getNoSavedGame()); // nothing to continue
    }

    /**
     * The name sorts between g_theCommandBar... and h_, so this runs with the farmer where that
     * test left him.
     */
    @Test
    public void g_theEncyclopediaCursorKeepsToAShortRow() throws Exception {
        go(773, MENU);
        go(836, RIGHT, RIGHT, RIGHT, FIRE); // encyclopedia
        Emulator.press(FIRE); // group 0: 99 kinds, the last page's rows hold 5, 5, 5 and 4
        Thread.sleep(800);
        Emulator.press(LEFT); // over to the last page, at the end of its first row
        Thread.sleep(600);
        Emulator.press(UP); // round to the short last row
        int[] cursor = (int[]) Emulator.field(Emulator.field(Emulator.field(farm, "encyclopediaPanel"),
                "subPanel"), "cursorPos");
        // Column 3 is the last of the short row's 4 slots: the cursor from the end of a 5-wide row
        // is clamped to it, and row 3 is the last row.
        assertEquals("3,3", cursor[0] + "," + cursor[1]);
        paint();
        Emulator.press(MENU);
        Thread.sleep(600);
        go(770, MENU);
    }

    @Test
    public void l_theCodeEntryChangesNoDigitBeforeOneIsChosen() throws Exception {
        // A separate instance, not the farm's, driven by calling getFrame with key codes.
        PairCodeScreen code = new PairCodeScreen(); // no digit chosen yet
        AnimatedSprite dog = new AnimatedSprite();
        dog.readSequences(GameData.openStream(82));
        code.setPanel(0, dog);
        code.setMode(1);
        code.activate();
        code.getFrame(12); // up
        code.getFrame(15); // down
        assertTrue(code.isClear());
        code.getFrame(14); // right chooses the first digit
        code.getFrame(12);
        assertEquals(1, code.getDigits()[0]);
    }
}
