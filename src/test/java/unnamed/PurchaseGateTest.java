package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ask=0: the main menu's community key, then the unlock asked before play, unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseGateTest {
    @Test
    public void a_rightSoftKeyOnPlatform1ShowsTheCommunityConnectionError() throws Exception {
        Emulator.start(PayFlow.jad("ask: 1", "ask: 0\n"));
        PayFlow.toMainMenu();
        assertEquals(0, GameCanvas3.platformType); // the billing strings are hidden: not read
        // Setting the static platform type to 1 sends the right soft key to the community screen,
        // whose request fails with the connection error.
        GameCanvas3.platformType = 1;
        Emulator.press(-7);
        Emulator.waitFor(() -> PayFlow.formText().startsWith("联机失败"), 10000);
        PayFlow.choose("确定");
        assertEquals(282, PayFlow.settle());
        assertTrue(Emulator.current() instanceof GameView);
        // Restoring platform 0 keeps test b on the default path.
        GameCanvas3.platformType = 0;
    }

    @Test
    public void b_unpaidUnlockSendsTheSmsReportsItFailedAndEndsTheGame() throws Exception {
        PayFlow.startGame();
        Emulator.waitFor(() -> Emulator.current() instanceof SmsSender, 10000);
        Emulator.waitFor(() -> PayFlow.formText().contains("传送失败"), 10000);
        // State 0 is awaited once the failed send has been reported, showing that the game has
        // ended.
        Emulator.waitFor(() -> BaseCanvas.getState() == 0, 15000);
        assertFalse(Emulator.scene() instanceof GameScreen);
        // debugMode (full version) false, soundOn (trial) cleared, cheatEnabled false
        assertArrayEquals(new byte[] { 0, 0, 0 }, GameCanvas3.readRecord("joymaster_record"));
    }
}
