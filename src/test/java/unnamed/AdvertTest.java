package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A pause and resume while the advert is up, then the key that leaves it; needs a fresh start. */
public class AdvertTest {
    @Test
    public void pauseAndResumeOnTheAdvertStillStartsTheGame() throws Exception {
        Emulator.launch("farm.jad");
        MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
        // Pausing and resuming before the advert's key must not lose the start that the key
        // triggers.
        access.pauseApp();
        access.startApp();
        // -5 is the fire key, as in FarmTest.
        Emulator.midlet.advSlip.keyPressed(-5);
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 30000);
        assertTrue(Emulator.current() instanceof GameView);
    }
}
