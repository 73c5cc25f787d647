package unnamed;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** A pause and resume while the advert is up, then the key that leaves it; needs a fresh start. */
public class AdvertTest {
    @Test
    public void pauseAndResumeOnTheAdvertStillStartsTheGame() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("farm-home").toFile().getPath());
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "unnamed.ExtendTorpedoMidlet", "--propertiesjad", "farm.jad" });
        Emulator.midlet = (ExtendTorpedoMidlet) MIDletBridge.getCurrentMIDlet();
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.advSlip, 5000);
        MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
        access.pauseApp();
        access.startApp();
        Emulator.midlet.advSlip.keyPressed(-5);
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 30000);
        assertTrue(Emulator.current() instanceof GameView);
    }
}
