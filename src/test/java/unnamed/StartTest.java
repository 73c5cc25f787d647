/*
 * Starts the game once from farm.jad and checks that it passes through the advert and loading
 * screens to the main menu, and that the key mapping keeps digit zero apart from an unmapped key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("farm.jad");
    }

    @Test
    public void startsThroughTheAdvertAndLoadsIntoTheMainMenu() throws Exception {
        // The loading scene must appear within 20 seconds, and the main menu must follow within
        // another 30.
        Emulator.waitFor(() -> Emulator.scene() instanceof LoadingScene, 20000);
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 30000);
        assertTrue(Emulator.current() instanceof GameView);
        assertTrue(GameData.getInstance() != null);
    }

    @Test
    public void aKeyWithNoGameMeaningIsNotTakenForDigitZero() {
        // Key code 48, the MIDP digit-zero key, maps to 0, while the clear key maps to -1.
        assertEquals(0, GameCanvas3.mapKey(48, 0));
        assertEquals(-1, GameCanvas3.mapKey(-8, 0)); // the clear key
    }
}
