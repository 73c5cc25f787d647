package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, the way the README's start command does,
 * with its record stores in a fresh home folder, and feeds keys through the game's canvas.
 * Surefire gives every test class a JVM of its own, so each class starts the game once.
 */
final class Emulator {
    /**
     * Set by launch; tests reach advSlip through it.
     */
    static ExtendTorpedoMidlet midlet;

    private Emulator() {
    }

    /** Starts the MIDlet with the given JAD and presses a key on the advert screen. */
    static void start(String jad) throws Exception {
        launch(jad);
        midlet.advSlip.keyPressed(-5);
    }

    /** Starts the MIDlet with the given JAD and waits for the advert screen. */
    static void launch(String jad) throws Exception {
        // A new temp folder for every launch, so no record store from an earlier run exists.
        File home = Files.createTempDirectory("farm-home").toFile();
        // Set before Headless.main starts the host, so the file record stores are created in the
        // new folder.
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "unnamed.ExtendTorpedoMidlet", "--propertiesjad", jad });
        midlet = (ExtendTorpedoMidlet) MIDletBridge.getCurrentMIDlet();
        // Up to 5 s for the advert screen to become current.
        waitFor(() -> current() == midlet.advSlip, 5000);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The scene GameCanvas2 runs now (LoadingScene, MainMenuScreen, GameScreen), or null. */
    static ValueTable scene() {
        // Null until GameCanvas3 has an instance, so callers polling during start get null instead
        // of an exception.
        GameCanvas2 game = GameCanvas3.instance == null ? null : GameCanvas3.instance.getCurrentScreen();
        if (game == null)
            return null;
        return (ValueTable) field(game, "currentScreen");
    }

    /**
     * Presses and releases keys on the game canvas, as the device does. Each press waits for the
     * loop to take the one before (KeyRepeater ignores a press until then), and a turn the key
     * starts ends before the next key.
     */
    static void press(int... keys) throws InterruptedException {
        GameView view = (GameView) BaseCanvas.canvas;
        for (int key : keys) {
            waitFor(() -> (Boolean) field(GameCanvas2.keyRepeater, "ready"), 5000);
            view.keyPressed(key);
            waitFor(() -> (Boolean) field(GameCanvas2.keyRepeater, "ready"), 5000);
            view.keyReleased(key);
            Thread.sleep(150);
        }
        Thread.sleep(150);
    }

    /** Reads a field of the game's own, private or not. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself. A field inherited from a
            // superclass is not found and fails as an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that holds late still
        // passes. Waits overshoot by up to one 50 ms poll.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
