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
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** The title screen's menus, one step per job, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    /** The menu state MainMenuScreen runs next (its stack top), or -1. */
    static int state() {
        try {
            ValueTable scene = Emulator.scene();
            return scene instanceof MainMenuScreen ? scene.stack.peek() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static void await(int state) throws InterruptedException {
        try {
            Emulator.waitFor(() -> state() == state, 15000);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + state + ", at " + state());
        }
    }

    /** Waits for the menu to run n more steps. */
    static void steps(int n) throws InterruptedException {
        int start = frames();
        Emulator.waitFor(() -> frames() >= start + n, 10000);
    }

    /** MainMenuScreen's step count: it grows once per loop step. */
    static int frames() {
        try {
            return (Integer) Emulator.field(Emulator.scene(), "frameCounter");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The sp_user image the program wrote. */
    static byte[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sp_user", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_firstRunPromptSavesTheSoundAnswer() throws Exception {
        Emulator.start("farm.jad");
        await(259);
        Emulator.press(UP, FIRE); // the first answer: sound off
        await(261);
        assertEquals(0, SaveData.getMusicVolume());
        assertEquals(0, SaveData.getSfxVolume());
        byte[] saved = stored();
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
        steps(12);
        assertEquals("an empty farm name is refused", 270, state());
        Emulator.press(UP, RIGHT, UP, UP, RIGHT, DOWN, RIGHT, UP, FIRE); // "ABZA"
        await(274);
        Emulator.press(UP, FIRE); // confirm
        await(282);
        assertEquals(0, SaveData.getRank());
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 2, 26, 1 }, Arrays.copyOfRange(stored(), 4, 11));
        assertEquals(0, stored()[15]);
    }

    @Test
    public void c_helpPagesAndAboutReturnToTheMenus() throws Exception {
        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, FIRE);
        await(305);
        RewardPageView help = (RewardPageView) Emulator.field(Emulator.scene(), "overlay");
        assertEquals(2, help.count);
        Emulator.press(RIGHT);
        assertEquals(1, help.selectedIndex);
        Emulator.waitFor(() -> help.mode == 1, 5000); // the page has slid in
        Emulator.press(SOFT_LEFT);
        await(282);

        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, DOWN, DOWN, FIRE);
        Emulator.waitFor(() -> BaseCanvas.currentScreen instanceof AboutScreen, 5000);
        Emulator.press(SOFT_LEFT);
        await(285);
        assertSame(GameCanvas3.instance, BaseCanvas.currentScreen);
        Emulator.press(SOFT_LEFT);
        await(282);
    }

    @Test
    public void d_settingsAreSavedAndTheKeyLayoutApplies() throws Exception {
        GameCanvas2 game = GameCanvas3.instance.getCurrentScreen();
        assertEquals(-1, game.mapKey(11)); // '#' does nothing in layout 0
        Emulator.press(FIRE);
        await(285);
        Emulator.press(DOWN, DOWN, FIRE);
        await(297);
        Emulator.press(RIGHT, DOWN, RIGHT, SOFT_LEFT); // volume 1, key layout 1, back
        await(282);
        assertEquals(1, SaveData.getMusicVolume());
        assertEquals(1, SaveData.getBrightness());
        assertEquals(1, stored()[1]);
        assertEquals(1, stored()[3]);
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
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Emulator.waitFor(() -> SoundPlayer.current == null, 3000);
        int frame = frames();
        Thread.sleep(500);
        assertEquals("the loop holds", frame, frames());

        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.advSlip, 5000);
        Emulator.midlet.advSlip.keyPressed(FIRE);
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
        await(300);
        Emulator.press(UP, FIRE);
        await(301);
        assertEquals("one confirmation resets nothing", 0, SaveData.getRank());
        Emulator.press(UP, FIRE);
        await(264);
        assertEquals(1, SaveData.getRank());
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
        await(289);
        Emulator.press(UP, FIRE);
        Emulator.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.mainScreen, 5000); // loop ended
        assertEquals(0, BaseCanvas.getState());
        MIDletContext host = MIDletBridge.getMIDletContext();
        assertTrue("the host is back in its launcher", host != null && host.isLauncher());
    }

    @Test
    public void i_aRestartReadsTheProfileAndSettingsBack() throws Exception {
        byte[] saved = Arrays.copyOf(stored(), 17);
        GameScreen.soundOn = false; // what the trial's end saves
        GameCanvas3.saveSettings();
        new SaveData(); // a new JVM's statics
        GameScreen.soundOn = true;
        GameCanvas3.loadSettings(); // as GameCanvas3's constructor does
        GameCanvas2 game = new GameCanvas2(GameCanvas3.instance);
        game.init(); // reads sp_user
        assertFalse(GameScreen.soundOn);
        assertEquals(3, SaveData.getMusicVolume());
        assertEquals(1, SaveData.getBrightness());
        assertEquals(11, game.mapKey(11));
        assertEquals(2, SaveData.getCharacter()); // the profile made after the reset
        assertEquals(0, SaveData.getRank());
        assertEquals(0, SaveData.getCoins());
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        SaveData.writeAll(new DataOutputStream(loaded));
        assertArrayEquals(saved, loaded.toByteArray());
    }
}
