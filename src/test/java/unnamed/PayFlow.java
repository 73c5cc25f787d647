package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/** Steps the purchase tests share: a new profile, the start gate, the day's end, form commands. */
final class PayFlow {
    private PayFlow() {
    }

    /** farm.jad with one property line replaced ("ask: 1" by "ask: 0") or dropped (to ""). */
    static String jad(String line, String replacement) throws Exception {
        File jad = File.createTempFile("farm", ".jad");
        // The copy is removed when the JVM exits.
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("farm.jad").toPath()), "UTF-8");
        // Only lines ending in a bare \n match. The replacement carries its own line end, so ""
        // drops the line.
        Files.write(jad.toPath(), text.replace(line + "\n", replacement).getBytes("UTF-8"));
        return jad.getPath();
    }

    /** The state on top of the scene's stack; -1 while a step has it popped. */
    static int state() {
        ValueTable scene = Emulator.scene();
        try {
            // peek on an empty stack throws, which reads as -1.
            return scene == null ? -1 : scene.stack.peek();
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Waits until the scene has stayed in one state for 0.6 s, and returns that state. */
    static int settle() throws InterruptedException {
        // -2 never equals a value from state(), so the first reading always starts the timer.
        int last = -2;
        long since = System.currentTimeMillis();
        // Polls every 50 ms for up to 30 s.
        for (long end = since + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            int now = state();
            if (now != last) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 600) {
                return now;
            }
        }
        throw new AssertionError("no steady state");
    }

    /**
     * Fire through the new-profile screens; Up first in the confirm list (274, "yes" is the upper
     * entry) and where fire alone did not move on (the code entry wants a digit that is not 0).
     */
    static void toMainMenu() throws InterruptedException {
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 40000);
        for (int i = 0, last = -1; i < 30; i++) {
            int state = settle();
            if (state == 282)
                return;
            // A state that did not change after the last fire gets Up first, as does 274.
            if (state == 274 || state == last)
                Emulator.press(-1);
            Emulator.press(-5);
            last = state;
        }
        throw new AssertionError("main menu not reached");
    }

    /** From the main menu: the title menu, then its first entry (start), which runs the gate. */
    static void startGame() throws InterruptedException {
        Emulator.press(-5);
        if (settle() != 285)
            throw new AssertionError("title menu not open");
        Emulator.press(-5);
    }

    /** Fire through the new game's opening panels until the farm (770) runs. */
    static void toFarm() throws InterruptedException {
        Emulator.waitFor(() -> Emulator.scene() instanceof GameScreen, 20000);
        for (int i = 0; i < 10; i++) {
            if (settle() == 770)
                return;
            Emulator.press(-5);
        }
        throw new AssertionError("farm not reached");
    }

    /** In the farm: the slot menu (left soft key), its first entry (sleep), to the day's result. */
    static void toDayEnd() throws InterruptedException {
        Emulator.press(-6);
        if (settle() != 773)
            throw new AssertionError("slot menu not open");
        Emulator.press(-5);
        if (settle() != 805)
            throw new AssertionError("day's end not reached");
    }

    /** The text of the form on screen (a dialog or the SMS form). */
    static String formText() {
        Displayable current = Emulator.current();
        if (!(current instanceof Form) || ((Form) current).size() == 0)
            return "";
        // The first item is taken as a StringItem. A null text comes back as "null".
        return String.valueOf(((StringItem) ((Form) current).get(0)).getText());
    }

    /** Chooses the command with this label on the form on screen, as its soft key does. */
    static void choose(String label) throws Exception {
        Displayable current = Emulator.current();
        // Displayable's public MIDP API does not expose these methods, so they are reached by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(current)) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(current)).commandAction((Command) command, current);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
