/*
 * Keeps static game resources loaded from an archive of variable-length entries. readHeader reads
 * a table of entry sizes, and getOffset sums those sizes to find where an entry starts. Loaders
 * copy entries into shared byte buffers to build images, int tables, frame tables and data
 * streams. Images are cached in a static array indexed by entry number, beside string arrays,
 * sound players, a volume table and the current track state. readHeader must run before any
 * offset-based load. Most loaders catch exceptions and leave a null image or a null table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData implements ScreenMetrics {
    /**
     * Declared first, so the constructor runs before the later field initializers; it assigns only
     * fields that have no initializer of their own, so none of its values is overwritten.
     */
    private static GameData instance = new GameData();

    public static int anchor;

    /**
     * Byte length of the header: 2 for the count plus 2 per entry. It is added to every entry
     * offset.
     */
    public static int dataOffset;

    public static int entryCount;

    public static int entrySizes[];

    public static int musicTable[][];

    public static Image images[];

    public static String strings[];

    public static String messages[];

    public static GraphicsHelper renderer;

    public static int spriteFrames[][][];

    public static int effectFrames[][][];

    public static int currentIndex;

    /**
     * Scratch buffer for image bytes; an entry larger than 14 KB makes read throw, and the caught
     * error leaves the image slot null.
     */
    public static byte ioBuffer[] = new byte[14 * 1024];

    /**
     * Holds the entry behind the stream returned by openStream; each new openStream call
     * overwrites it.
     */
    public static byte bytes[] = new byte[24 * 1024];

    /**
     * Indexed by the menu position in selectVolume; a level of 0 mutes the sound.
     */
    public static int volumeLevels[] = { 0, 33, 66, 100 };

    private static SoundPlayer musicTracks[] = new SoundPlayer[8];

    public int counter = 0;

    public static int startCount = 0;

    public static int startIndex = 0;

    public static int frameInterval = 15;

    public static int frameStep = 5;

    public static int frameLimit = 30;

    public static int currentMusic = -1;

    public static int currentMusicVolume = -1;

    public static int currentVolume = 0;

    public static boolean initializing = false;

    public static GameData getInstance() {
        return GameData.instance;
    }

    public GameData() {
        GameData.dataOffset = 0;
        GameData.entryCount = 0;
        GameData.images = new Image[75];
        GameData.strings = new String[250];
        GameData.currentIndex = -1;
        GameData.renderer = GameCanvas2.drawer;
        GameData.anchor = 20;
    }

    public static void onInit() {
    }

    /**
     * With 3 entries this reads 2 + 3 * 2 = 8 bytes and leaves dataOffset at 8; a read error
     * leaves the table partly filled.
     */
    public static void readHeader(DataInputStream stream) {
        try {
            GameData.dataOffset = 0;
            GameData.entryCount = stream.readShort();
            GameData.dataOffset += 2;
            GameData.entrySizes = new int[GameData.entryCount];
            for (int i = 0; i < GameData.entryCount; ++i) {
                GameData.entrySizes[i] = stream.readUnsignedShort();
                GameData.dataOffset += 2;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sizes {100, 200, 50} with dataOffset 8 give 308 for index 2. The result is relative to the
     * archive start, which callers add.
     */
    public static int getOffset(int index) {
        int offset = 0;
        for (int i = 0; i < index; ++i) {
            offset += GameData.entrySizes[i];
        }
        return offset + GameData.dataOffset;
    }

    public static int getSize(int index) {
        return GameData.entrySizes[index];
    }

    public static void loadImage(int index) {
        try {
            DataInputStream stream = Messenger
                    .openArchiveStream(getOffset(index) + Messenger.getArchiveOffset());
            int size = getSize(index);
            stream.read(GameData.ioBuffer, 0, size);
            GameData.images[index] = GraphicsHelper
                    .createImage(GameData.ioBuffer);
            Messenger.closeStreams();
        } catch (Throwable e) {
        }
    }

    public static void putImage(int index, byte buf[]) {
        try {
            GameData.images[index] = GraphicsHelper.createImage(buf);
        } catch (Throwable e) {
        }
    }

    /**
     * end is exclusive. The entries sit next to each other, so one stream is read in order, and
     * each read must consume exactly that entry's size before the next.
     */
    public static void loadImageRange(int start, int end) {
        int count = end - start;
        try {
            DataInputStream stream = Messenger
                    .openArchiveStream(getOffset(start) + Messenger.getArchiveOffset());
            for (int i = 0; i < count; ++i) {
                int index = start + i;
                int size = getSize(index);
                stream.read(GameData.ioBuffer, 0, size);
                GameData.images[index] = GraphicsHelper
                        .createImage(GameData.ioBuffer);
            }
            Messenger.closeStreams();
        } catch (Throwable e) {
        }
    }

    public static void loadImages(int indices[]) {
        for (int i = 0; i < indices.length; ++i) {
            loadImage(indices[i]);
        }
    }

    public static Image getImage(int index) {
        return GameData.images[index];
    }

    /**
     * Only drops the cached reference; the range and table variants also call System.gc
     * afterwards.
     */
    public static void releaseImage(int index) {
        if (GameData.images[index] != null) {
            GameData.images[index] = null;
        }
    }

    public static void releaseImageRange(int start, int end) {
        int count = end - start;
        for (int i = 0; i < count; ++i) {
            int index = start + i;
            if (GameData.images[index] != null) {
                GameData.images[index] = null;
            }
        }
        System.gc();
    }

    public static void releaseImages(int table[]) {
        for (int element : table) {
            if (GameData.images[element] != null) {
                GameData.images[element] = null;
            }
        }
        System.gc();
    }

    // copies the data of the source entry over the target entry's bytes and rebuilds the image
    public static void patchImage(int target, int source) {
        try {
            int size = getSize(target);
            DataInputStream stream = openStream(target);
            stream.read(GameData.ioBuffer, 0, size);
            stream.close();
            stream = openStream(source);
            // The source entry starts with three ints: the first is skipped, the second is a
            // position in ioBuffer and the third a length. The next length + 12 bytes of the
            // source are then written into ioBuffer at that position, over the target's bytes.
            stream.readInt();
            int offset = stream.readInt();
            int length = stream.readInt();
            stream.read(GameData.ioBuffer, offset, length + 12);
            stream.close();
            releaseImage(target);
            putImage(target, GameData.ioBuffer);
        } catch (Exception exception) {
        }
    }

    /**
     * A negative index returns null instead of throwing.
     */
    public static String getString(int index) {
        String text;
        if (index < 0) {
            text = null;
        } else {
            text = GameData.strings[index];
        }
        return text;
    }

    public static String[] getStrings(int count,int offset) {
        String result[] = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = GameData.strings[offset + i];
        }
        return result;
    }

    /**
     * Layout: an int count, an int and a byte that are skipped, then count UTF strings; they go
     * into messages, not strings.
     */
    public static void readStrings(DataInputStream stream) {
        try {
            int count = stream.readInt();
            stream.readInt();
            stream.readByte();
            GameData.messages = new String[count];
            for (int i = 0; i < count; ++i) {
                GameData.messages[i] = stream.readUTF();
            }
        } catch (Exception exception) {
        }
    }

    public static String getMessage(int index) {
        return GameData.messages[index];
    }

    /**
     * The returned stream reads straight from the shared bytes buffer, so a later openStream call
     * overwrites data that an earlier stream has not yet read. Returns null on failure; callers
     * then fail on the null and return their own null.
     */
    public static DataInputStream openStream(int index) {
        DataInputStream result;
        try {
            DataInputStream source = Messenger
                    .openArchiveStream(getOffset(index) + Messenger.getArchiveOffset());
            int size = getSize(index);
            source.read(GameData.bytes, 0, size);
            Messenger.closeStreams();
            source = new DataInputStream(new ByteArrayInputStream(GameData.bytes,
                    0, size));
            result = source;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Layout: int rows, int cols, one skipped byte per column, then rows * cols ints row by row; a
     * 2 x 3 table takes 8 + 3 + 24 = 35 bytes.
     */
    public static int[][] readIntTable(int index) {
        int[][] table;
        try {
            DataInputStream stream = openStream(index);
            int rows = stream.readInt();
            int cols = stream.readInt();
            for (int j = 0; j < cols; ++j) {
                stream.readByte();
            }
            table = new int[rows][cols];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    table[i][j] = stream.readInt();
                }
            }
            stream.close();
        } catch (Exception e) {
            table = null;
        }
        return table;
    }

    public static void loadMusic() {
        try {
            GameData.musicTracks = ResourceStore.loadSoundPlayers("mid_bgm", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume comes from column 2 of musicTable before the range check, so a row must exist for
     * any track passed, even one above 7, which only does that lookup.
     */
    public static void playMusic(int track) {
        int volume = GameData.musicTable[track][2];
        if (track <= 7) {
            GameData.musicTracks[track].play(volume);
            GameData.currentMusic = track;
            GameData.currentMusicVolume = volume;
        }
    }

    public static void resumeMusic() {
        if (GameData.currentMusic > -1) {
            GameData.musicTracks[GameData.currentMusic]
                    .play(GameData.currentMusicVolume);
        }
    }

    public static void onTick(int value) {
    }

    public static void stopAllMusic() {
        SoundPlayer.stop();
    }

    /**
     * Only selection 0 changes the volume; menuIndex must be 0 to 3.
     */
    public static void selectVolume(int selIndex, int menuIndex) {
        if (selIndex == 0) {
            applyVolume(GameData.volumeLevels[menuIndex]);
        }
    }

    /**
     * A positive level unmutes, resets loops with the level and records it, and at volumeLevels[1]
     * it also restarts the current track; zero mutes.
     */
    private static void applyVolume(int volume) {
        if (volume > 0) {
            SoundPlayer.setMuted(false);
            SoundPlayer.resetLoops(volume);
            GameData.currentVolume = volume;
            if (volume == GameData.volumeLevels[1]) {
                resumeMusic();
            }
        } else {
            SoundPlayer.setMuted(true);
            GameData.currentVolume = 0;
        }
    }

    public static void loadMusicTable() {
        GameData.initializing = true;
        GameData.musicTable = readIntTable(103);
        GameData.initializing = false;
    }

    public static void loadSpriteFrames() {
        GameData.spriteFrames = GameData.readFrameTable(91);
    }

    public static void loadEffectFrames() {
        GameData.effectFrames = GameData.readFrameTable(92);
    }

    /**
     * Layout: a skipped int, a short count, a skipped byte and int, count skipped ints, then count
     * groups read one after another by readFrameRows.
     */
    public static int[][][] readFrameTable(int index) {
        int[][][] table;
        try {
            DataInputStream stream = GameData.openStream(index);
            stream.readInt();
            short spriteCount = stream.readShort();
            stream.readByte();
            stream.readInt();
            for (int i = 0; i < spriteCount; ++i) {
                stream.readInt();
            }
            table = new int[spriteCount][][];
            for (int i = 0; i < spriteCount; ++i) {
                table[i] = readFrameRows(stream);
            }
            stream.close();
        } catch (Exception e) {
            table = null;
        }
        return table;
    }

    // rows are stored in reverse order; columns 4..7 precede columns 2..3 in the stream
    public static int[][] readFrameRows(DataInputStream stream) throws Exception {
        int rowCount = stream.readUnsignedByte();
        int rows[][] = new int[rowCount][8];
        for (int i = 0; i < rowCount; ++i) {
            rows[rowCount - 1 - i][0] = stream.readUnsignedByte();
            rows[rowCount - 1 - i][1] = stream.readUnsignedByte();
            rows[rowCount - 1 - i][4] = stream.readShort();
            rows[rowCount - 1 - i][5] = stream.readShort();
            rows[rowCount - 1 - i][6] = stream.readShort();
            rows[rowCount - 1 - i][7] = stream.readShort();
            rows[rowCount - 1 - i][2] = stream.readShort();
            rows[rowCount - 1 - i][3] = stream.readShort();
        }
        return rows;
    }

    public static void drawSprite(Graphics g, int group, int index, int x, int y) {
        // Image numbers start at 52, so a row whose column 0 is 3 draws from image 55; drawEffect
        // uses base 45 the same way.
        Image image = getImage(52 + GameData.spriteFrames[group][index][0]);
        int drawX = x + GameData.spriteFrames[group][index][2];
        int drawY = y + GameData.spriteFrames[group][index][3];
        int srcX = GameData.spriteFrames[group][index][4];
        int srcY = GameData.spriteFrames[group][index][5];
        int w = GameData.spriteFrames[group][index][6];
        int h = GameData.spriteFrames[group][index][7];
        GameData.renderer.drawImageSection(g, image, drawX, drawY, srcX, srcY, w, h,
                GameData.anchor);
    }

    public static void drawEffect(Graphics g, int index, int frame, int x, int y) {
        Image image = getImage(45 + GameData.effectFrames[index][frame][0]);
        int drawX = x + GameData.effectFrames[index][frame][2];
        int drawY = y + GameData.effectFrames[index][frame][3];
        int srcX = GameData.effectFrames[index][frame][4];
        int srcY = GameData.effectFrames[index][frame][5];
        int w = GameData.effectFrames[index][frame][6];
        int h = GameData.effectFrames[index][frame][7];
        GameData.renderer.drawImageSection(g, image, drawX, drawY, srcX, srcY, w, h,
                GameData.anchor);
    }
}
