package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheAdvertAndLoadsIntoTheMainMenu() throws Exception {
        Emulator.start("farm.jad");
        Emulator.waitFor(() -> Emulator.scene() instanceof LoadingScene, 20000);
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 30000);
        assertTrue(Emulator.current() instanceof GameView);
        assertTrue(GameData.getInstance() != null);
    }
}
