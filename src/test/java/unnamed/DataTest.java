/*
 * Checks the game's save format, archive loading, help-page layout and tag parsing by calling them
 * directly inside an emulator that is started once for the class. SaveState values go through a
 * round trip in memory. The archive test reloads Messenger in a separate class loader whose
 * resource reads return at most 4096 bytes each, then compares the result with archive.dat on
 * disk. The help test patches record 150 of the shared archive buffer and restores it before it
 * asserts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's own save, load and loading code, called directly once the game has started as in
 * StartTest (the help pages need the device's font).
 */
public class DataTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("farm.jad");
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 30000);
    }

    /**
     * Writes the state to memory and reads it into a new SaveState, so any field that save and
     * load handle differently shows up in the returned copy.
     */
    static SaveState saveAndLoad(SaveState plant) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        plant.save(new DataOutputStream(bytes));
        SaveState loaded = new SaveState();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return loaded;
    }

    @Test
    public void aPlantsTimersComeBackAsSaved() {
        SaveState plant = new SaveState();
        plant.reset(0, 0);
        plant.startTimers(4); // 32 ticks on, then 5 off
        SaveState loaded = saveAndLoad(plant);
        assertEquals(32, loaded.onTimer);
        assertEquals(5, loaded.getOffTimer());
    }

    @Test
    public void anOddNumberOfEntriesComesBackWhole() {
        SaveState plant = new SaveState();
        plant.reset(0, 0);
        // Three entries, an odd count, check that load keeps the final entry.
        plant.addEntry(1, 2);
        plant.addEntry(3, 0);
        plant.addEntry(2, 1);
        SaveState loaded = saveAndLoad(plant);
        assertEquals(3, loaded.getCount());
        assertEquals(2, loaded.entries[2][0]);
        assertTrue(loaded.lastMatches(1));
    }

    /** The game's classes in a loader of their own, whose resources come in 4 KB reads as a jar's do. */
    @Test
    public void theArchiveLoadsWholeWhenItsStreamComesInChunks() throws Exception {
        // This child loader defines the unnamed.* classes itself from target/classes. Messenger
        // therefore gets fresh statics, and its resource lookups go through this loader's
        // getResourceAsStream.
        ClassLoader chunked = new ClassLoader(DataTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Other classes, the emulator's included, come from the parent, so the types they
                // share stay the same classes.
                if (!name.startsWith("unnamed."))
                    return super.loadClass(name, resolve);
                // A second request for a name must return the class already defined, since
                // defining it twice throws LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null)
                    return loaded;
                try {
                    byte[] code = Files.readAllBytes(Paths.get("target/classes", name.replace('.', '/') + ".class"));
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping each read at 4096 bytes means code that expects a single read to
                        // fill its buffer gets a short read.
                        return super.read(b, off, Math.min(len, 4096));
                    }
                };
            }
        };
        // Reflection is needed because this Messenger is a different class from the one the test
        // imports.
        Class<?> messenger = chunked.loadClass("unnamed.Messenger");
        messenger.getMethod("loadArchive").invoke(null);
        byte[] archive = Files.readAllBytes(Paths.get("target/classes/archive.dat"));
        byte[] loaded = (byte[]) messenger.getField("archiveBuffer").get(null);
        // Only the archive's length is compared, because the loaded buffer may be longer.
        assertArrayEquals(archive, Arrays.copyOf(loaded, archive.length));
    }

    @Test
    public void aHelpPageOfFewerThanSevenLinesLeavesTheRestEmpty() throws Exception {
        // These are the offset and size of record 150 in the shared buffer; its bytes are kept so
        // the patch can be undone.
        int at = GameData.getOffset(150);
        byte[] kept = Arrays.copyOfRange(Messenger.archiveBuffer, at, at + GameData.getSize(150));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(1); // one page
        out.writeInt(0);
        out.writeShort(0);
        // The page text is a '#' title line followed by one body line.
        out.writeUTF("#Title\nline");
        out.writeInt(0);
        // This overwrites the start of record 150 in place, so the new record must be no longer
        // than the old one.
        System.arraycopy(record.toByteArray(), 0, Messenger.archiveBuffer, at, record.size());
        RewardPageView pages = new RewardPageView();
        try {
            // setBounds reads the pages. The buffer is restored in finally so that later tests in
            // this JVM see the real archive.
            pages.setBounds(0, 0, 240, 320);
        } finally {
            System.arraycopy(kept, 0, Messenger.archiveBuffer, at, kept.length);
        }
        assertEquals("line", pages.rows[0][1]);
        // With one body line, slot 6 of the page's row is the empty string, not null.
        assertEquals("", pages.rows[0][6]);
        assertEquals(240, pages.boundsWidth);
    }

    @Test
    public void aTagClosedBeforeItOpensIsReadFromItsOwnClose() {
        // The stray </n> before <n> has to be skipped: the content runs from <n> to the </n> after
        // it, which gives "5".
        assertEquals("5", ParamParser.getTagContent("x</n><n>5</n>", "n"));
    }
}
