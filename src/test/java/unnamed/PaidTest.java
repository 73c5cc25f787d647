package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ask=1: the unlock paid at the first day's end, then the paid extras behind "秘笈". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidTest {
    @Test
    public void a_paidUnlockAtTheDaysEndLetsTheGameGoOnAndIsSaved() throws Exception {
        Emulator.start("farm.jad");
        PayFlow.toMainMenu();
        PayFlow.startGame();
        PayFlow.toFarm();
        PayFlow.toDayEnd();
        // The flag is set before fire at the day's result, so the unlock counts as paid.
        SoundEffects.setPaid(true);
        Emulator.press(-5);
        assertEquals(770, PayFlow.settle());
        // The unlock is also written to this record store.
        assertArrayEquals(new byte[] { 1, 1, 0 }, GameCanvas3.readRecord("joymaster_record"));
    }

    @Test
    public void b_extrasBehindTheSecretKeyChangeNothingUnpaidAndRaiseTheTitlePaid() throws Exception {
        int title = GameState.level;
        SoundEffects.setPaid(false);
        openExtras();
        // Left soft key on "秘笈"'s form runs the first extra.
        Emulator.press(-6); // first extra: title and seeds
        Emulator.waitFor(() -> PayFlow.formText().contains("传送失败"), 10000);
        Emulator.waitFor(() -> !(BaseCanvas.currentScreen instanceof SettingsScreen), 15000);
        // An unpaid extra shows the failure text and leaves the title level unchanged.
        assertEquals(title, GameState.level);

        SoundEffects.setPaid(true);
        openExtras();
        Emulator.press(-6);
        Emulator.waitFor(() -> !(BaseCanvas.currentScreen instanceof SettingsScreen), 5000);
        assertEquals(title + 1, GameState.level);
    }

    /** The slot menu (left soft key) shows "秘笈" on the right soft key once the game is bought. */
    static void openExtras() throws InterruptedException {
        // This opens the slot menu only when the scene is not already in it (773).
        if (PayFlow.settle() != 773)
            Emulator.press(-6);
        assertEquals(773, PayFlow.settle());
        // The right soft key carries "秘笈".
        Emulator.press(-7);
        Emulator.waitFor(() -> BaseCanvas.currentScreen instanceof SettingsScreen, 5000);
    }
}
