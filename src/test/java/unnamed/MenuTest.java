/*
 * Drives the game's title-screen menus in an emulator by pressing keys and waiting for the menu
 * state that MainMenuScreen keeps on top of its stack, then checks SaveData, record 1 of sp_user
 * and painted pixels. The tests run in name order and share one running MIDlet, so each starts
 * where the previous one left the menus, mostly at state 282. Test h ends the game loop, which i
 * and j rely on. state, await and steps poll through Emulator.waitFor, and frame and blank paint a
 * panel and test a region for white.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** The title screen's menus, one step per job, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes given to Emulator.press and to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    /** The menu state MainMenuScreen runs next (its stack top), or -1. */
    static int state() {
        try {
            ValueTable scene = Emulator.scene();
            // Any other scene gives -1, so await only matches states of the menu screen.
            return scene instanceof MainMenuScreen ? scene.stack.peek() : -1;
        } catch (RuntimeException e) {
            // A failing scene lookup or peek, such as on an empty stack, also counts as -1, so the
            // wait keeps polling instead of failing.
            return -1;
        }
    }

    static void await(int state) throws InterruptedException {
        try {
            Emulator.waitFor(() -> state() == state, 15000);
        } catch (AssertionError e) {
            // Rethrows with the wanted and the current state, so a timeout shows where the menu
            // stopped.
            throw new AssertionError("waiting for " + state + ", at " + state());
        }
    }

    /** Waits for the menu to run n more steps. */
    static void steps(int n) throws InterruptedException {
        // Counts from the step count at call time: a start of 100 and n of 12 waits until the
        // count reaches 112.
        int start = frames();
        Emulator.waitFor(() -> frames() >= start + n, 10000);
    }

    /** MainMenuScreen's step count: it grows once per loop step. */
    static int frames() {
        try {
            // Reads a private field by reflection; any failure becomes an AssertionError so the
            // calling test fails.
            return (Integer) Emulator.field(Emulator.scene(), "frameCounter");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The sp_user image the program wrote. */
    static byte[] stored() throws Exception {
        // With false the store is not created, so this throws if the program has never saved.
        RecordStore store = RecordStore.openRecordStore("sp_user", false);
        try {
            // The whole profile sits in record 1; the tests read byte 1 (music volume), 3 (key
            // layout), 11 (sound prompt) and 15 (new-game flag).
            return store.getRecord(1);
        } finally {
            // Closes the store even when getRecord throws.
            store.closeRecordStore();
        }
    }

    static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField only sees fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** What the panel paints on a white 240x320 frame. */
    static Image frame(Sprite panel) {
        Image frame = Image.createImage(240, 320);
        panel.paint(frame.getGraphics());
        return frame;
    }

    static boolean blank(Image frame, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, x, y, w, h);
        for (int c : rgb)
            if ((c & 0xFFFFFF) != 0xFFFFFF)
                return false;
        return true;
    }

    @Test
    public void a_firstRunPromptSavesTheSoundAnswer() throws Exception {
        Emulator.start("farm.jad");
        // 259 is the first-run sound prompt; each later await names the state the previous answer
        // leads to.
        await(259);
        Emulator.press(UP, FIRE); // the first answer: sound off
        await(261);
        assertEquals(0, SaveData.getMusicVolume());
        assertEquals(0, SaveData.getSfxVolume());
        byte[] saved = stored();
        // Byte 1 is the music volume, which test d later sets to 1.
        assertEquals(0, saved[1]);
        assertEquals(0, saved[11]); // the prompt is not shown again
        Emulator.press(FIRE);
        await(264);
    }

    @Test
    public void b_newProfileIsSavedAndLeadsToTheMainMenu() throws Exception {
        Emulator.press(RIGHT, FIRE); // the second farmer
        await(267);
        Emulator.press(RIGHT, DOWN, FIRE); // the second dog breed, its next colour
        await(270);
        Emulator.press(FIRE);
        // Waits 12 loop steps so a refusal has had time to act before checking that the state has
        // not moved.
        steps(12);
        assertEquals("an empty farm name is refused", 270, state());
        Emulator.press(UP, RIGHT, UP, UP, RIGHT, DOWN, RIGHT, UP, FIRE); // "ABZA"
        await(274);
        Emulator.press(UP, FIRE); // confirm
        await(282);
        assertEquals(0, SaveData.getNewGame());
        // Bytes 4 to 10 of the record hold the chosen farmer, dog and name.
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 2, 26, 1 }, Arrays.copyOfRange(stored(), 4, 11));
        assertEquals(0, stored()[15]);
        // A top of 0 means the stack holds only the main menu state.
        assertEquals("no state is left under the main menu", 0, Emulator.field(Emulator.scene().stack, "top"));

        // the header shows the name's first glyph ("A", image 1 from 18,0) after its 72-pixel label
        GameCanvas2 game = GameCanvas3.instance.getCurrentScreen();
        int[] glyph = new int[1], shown = new int[1];
        // Takes pixel (20, 2) of image 1, two pixels into the glyph that starts at x 18.
        GameData.getImage(1).getRGB(glyph, 0, 1, 18 + 2, 2, 1, 1);
        Emulator.waitFor(() -> {
            Image frame = Image.createImage(240, 320);
            game.paint(frame.getGraphics());
            // The sample x is centerX + 21 (the centred 198-wide header) + 72 (the label) + 2, so
            // centerX + 95. The loop repaints until the header catches up.
            frame.getRGB(shown, 0, 1, game.centerX + (240 - 198) / 2 + 72 + 2, game.centerY + 131, 1, 1);
            return shown[0] == glyph[0];
        }, 3000);
    }

    @Test
    public void c_helpPagesAndAboutReturnToTheMenus() throws Exception {
        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, FIRE);
        await(305);
        // The help pages open as an overlay on the menu screen, not as a new state.
        RewardPageView help = (RewardPageView) Emulator.field(Emulator.scene(), "overlay");
        assertEquals(2, help.count);
        Emulator.press(RIGHT);
        assertEquals(1, help.selectedIndex);
        // Soft-left is pressed only after the page has slid in (mode 1).
        Emulator.waitFor(() -> help.mode == 1, 5000); // the page has slid in
        Emulator.press(SOFT_LEFT);
        await(282);

        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, DOWN, DOWN, FIRE);
        // The fourth row opens About as a separate screen, not as a menu state.
        Emulator.waitFor(() -> BaseCanvas.currentScreen instanceof AboutScreen, 5000);
        Emulator.press(SOFT_LEFT);
        await(285);
        // Leaving About must hand the display back to the game canvas.
        assertSame(GameCanvas3.instance, BaseCanvas.currentScreen);
        Emulator.press(SOFT_LEFT);
        await(282);
    }

    @Test
    public void d_settingsAreSavedAndTheKeyLayoutApplies() throws Exception {
        GameCanvas2 game = GameCanvas3.instance.getCurrentScreen();
        // mapKey returns -1 for a key the layout ignores.
        assertEquals(-1, game.mapKey(11)); // '#' does nothing in layout 0
        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, DOWN, FIRE);
        await(297);
        Emulator.press(RIGHT, DOWN, RIGHT, SOFT_LEFT); // volume 1, key layout 1, back
        await(282);
        assertEquals(1, SaveData.getMusicVolume());
        assertEquals(1, SaveData.getKeyLayout());
        assertEquals(1, stored()[1]);
        assertEquals(1, stored()[3]);
        // Layout 1 maps key 11 to itself and drops key 10.
        assertEquals(11, game.mapKey(11));
        assertEquals(-1, game.mapKey(10));
    }

    @Test
    public void e_softKeysShowTheirIconsAndHeldKeysRepeat() throws Exception {
        assertEquals("退出", GameCanvas3.instance.leftLabel);
        assertSame(MenuLabels.labelCodes[10], Emulator.field(GameCanvas3.instance, "leftSoftKeys"));
        assertNull(Emulator.field(GameCanvas3.instance, "rightSoftKeys"));

        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, DOWN, FIRE);
        await(297);
        GameView view = (GameView) BaseCanvas.canvas;
        view.keyPressed(RIGHT);
        // Holding right for 1.2 s lets key repeat raise the volume twice, from 1 to 3.
        Thread.sleep(1200);
        view.keyReleased(RIGHT);
        assertEquals("held right raises the volume from 1 to 3", 3, SaveData.getMusicVolume());
        Emulator.press(SOFT_LEFT);
        await(282);
    }

    @Test
    public void f_pauseStopsTheMusicAndTheLoopAndResumeRestartsThem() throws Exception {
        SoundPlayer music = SoundPlayer.current;
        assertNotNull(music);
        // Pauses through the emulator's MIDlet access, as the platform does when the app is
        // interrupted.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Emulator.waitFor(() -> SoundPlayer.current == null, 3000);
        int frame = frames();
        Thread.sleep(500);
        assertEquals("the loop holds", frame, frames());

        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        // On resume, advSlip is shown first and needs fire before the music and the loop start
        // again.
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.advSlip, 5000);
        Emulator.midlet.advSlip.keyPressed(FIRE);
        // The same player instance must come back, not a new one.
        Emulator.waitFor(() -> SoundPlayer.current == music, 5000);
        Emulator.waitFor(() -> frames() != frame, 3000);
    }

    @Test
    public void g_resetNeedsTwoConfirmationsAndOpensANewProfile() throws Exception {
        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, DOWN, FIRE);
        await(297);
        Emulator.press(DOWN, DOWN, FIRE); // the reset row
        // 300 is the first reset question; 301 is the second.
        await(300);
        Emulator.press(UP, FIRE);
        await(301);
        assertEquals("one confirmation resets nothing", 0, SaveData.getNewGame());
        Emulator.press(UP, FIRE);
        await(264);
        assertEquals(1, SaveData.getNewGame());
        // Byte 15 is the new-game flag, so the reset is saved as well as held in SaveData.
        assertEquals(1, stored()[15]);
        // a new profile: the first farmer and dog, the farm name "A"
        Emulator.press(FIRE);
        await(267);
        Emulator.press(FIRE);
        await(270);
        Emulator.press(UP, FIRE);
        await(274);
        Emulator.press(UP, FIRE);
        await(282);
    }

    @Test
    public void h_exitEndsTheMidletOnce() throws Exception {
        Emulator.press(SOFT_LEFT);
        // 289 is the exit question.
        await(289);
        Emulator.press(UP, FIRE);
        Emulator.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.mainScreen, 5000); // loop ended
        // State 0 with mainScreen current means the game loop has ended.
        assertEquals(0, BaseCanvas.getState());
        MIDletContext host = MIDletBridge.getMIDletContext();
        assertTrue("the host is back in its launcher", host != null && host.isLauncher());
    }

    @Test
    public void i_aRestartReadsTheProfileAndSettingsBack() throws Exception {
        // The first 17 bytes are the profile image that writeAll must produce again after loading.
        byte[] saved = Arrays.copyOf(stored(), 17);
        GameScreen.soundOn = false; // what the trial's end saves
        GameCanvas3.saveSettings();
        new SaveData(); // a new JVM's statics
        GameScreen.soundOn = true;
        // Sound is set to true first, so the assertFalse below proves the saved value was read.
        GameCanvas3.loadSettings(); // as GameCanvas3's constructor does
        GameCanvas2 game = new GameCanvas2(GameCanvas3.instance);
        game.init(); // reads sp_user
        assertFalse(GameScreen.soundOn);
        assertEquals(3, SaveData.getMusicVolume());
        assertEquals(1, SaveData.getKeyLayout());
        assertEquals(11, game.mapKey(11));
        assertEquals(2, SaveData.getDogColor()); // the profile made after the reset
        assertEquals(0, SaveData.getNewGame());
        assertEquals(0, SaveData.getSoundPrompt());
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        SaveData.writeAll(new DataOutputStream(loaded));
        // The reload must round-trip: writing the loaded statics gives the same bytes that were
        // stored.
        assertArrayEquals(saved, loaded.toByteArray());
    }

    @Test
    public void j_panelsDrawEveryRowWhereTheirLayoutPutsIt() throws Exception {
        // the loop has ended, so nothing else paints with the shared drawer
        ItemPanel bar = new ItemPanel();
        bar.setLabelText(0, "");
        int[] tile = new int[1], shown = new int[1];
        // The bar tiles a strip whose 12-pixel tile starts at x 24 in image 7, so screen x 100
        // matches tile x 24 + 4 = 28.
        GameData.getImage(7).getRGB(tile, 0, 1, 24 + 100 % 12, 2, 1, 1);
        frame(bar).getRGB(shown, 0, 1, 100, 211, 1, 1);
        assertEquals("the bar's lower strip is tiled across", tile[0], shown[0]);

        ListPanel list = new ListPanel();
        list.setImage(GameData.getImage(15));
        list.setBounds(140, 0, 100, 100);
        list.setLines(1, new String[] { "H" });
        list.setAlignment(1);
        list.state = 1;
        // Spins until the panel's opening animation reports frame 1.
        while (list.getFrame(-1) != 1)
            ;
        // The panel starts at x 140, so columns 0 to 139 must stay white.
        assertTrue("a centred line stays in its panel", blank(frame(list), 0, 0, 140, 100));

        list.setBounds(0, 0, 240, 200);
        list.setLines(0, null);
        list.setListMode(1);
        list.setSelectedIndex(-1);
        int[] tops = new int[2];
        for (int last = 0; last < 2; last++) {
            list.setItems(4, last == 0 ? new String[] { "H", "", "", "" } : new String[] { "", "", "", "H" });
            Image frame = frame(list);
            // Scans down from y 16 for the first painted row in the 208-wide strip, which is where
            // the row holding "H" begins.
            while (blank(frame, 16, 16 + tops[last], 208, 1))
                tops[last]++;
        }
        // Each item row is the font height plus 1 pixel, so item 3 sits 3 such steps below item 0.
        int lineHeight = GraphicsHelper.createFont(1).getHeight() + 1;
        assertEquals("items step by the highlight's line height", 3 * lineHeight, tops[1] - tops[0]);

        MenuPanel shop = new MenuPanel(null);
        shop.setBounds(0, 0, 240, 240);
        set(shop, "itemLists", new int[5][0]); // no group has an item yet
        set(shop, "menuOpen", 1);
        shop.visible = 1;
        GameData.loadImages(GameScreen.bonusTiles);
        // With every group empty, this only checks that painting with the cursor on the first
        // group does not throw.
        frame(shop); // the cursor on the first group
    }
}
