package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** ask=1 (farm.jad): play runs unpaid until the first day's end, then the unlock is asked. */
public class TrialTest {
    @Test
    public void unpaidUnlockAtTheFirstDaysEndEndsTheGameAndClearsTheTrial() throws Exception {
        Emulator.start("farm.jad");
        PayFlow.toMainMenu();
        PayFlow.startGame();
        PayFlow.toFarm();
        PayFlow.toDayEnd();
        // Confirming the day's end is what asks for the unlock.
        Emulator.press(-5);
        Emulator.waitFor(() -> Emulator.current() instanceof SmsSender, 10000);
        Emulator.waitFor(() -> PayFlow.formText().contains("传送失败"), 10000);
        // The record is read only once the game has ended, since the test expects the trial flag
        // to be cleared by then.
        Emulator.waitFor(() -> BaseCanvas.getState() == 0, 15000);
        // debugMode (full version) false, soundOn (trial) cleared, cheatEnabled false
        assertArrayEquals(new byte[] { 0, 0, 0 }, GameCanvas3.readRecord("joymaster_record"));
    }
}
