/*
 * Keeps the game settings in one static array of 18 ints plus a separate startMode, and reads and
 * writes them as 17 bytes in a fixed order. Getters and setters map each setting to its array
 * index. Setting either volume also passes it to GameData.selectVolume, and setting the key layout
 * passes it to the screen. resetDefaults fills in defaults and saves them only while slot 0 is
 * still 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveData implements ScreenMetrics
{
    /**
     * All state is static, so this instance is only a handle; its construction when the class
     * loads is what creates the array.
     */
    public static SaveData getInstance()
    {
        return instance;
    }

    /**
     * The array is static, so every new SaveData wipes all settings and startMode; the static
     * instance does this once when the class loads.
     */
    public SaveData()
    {
        startMode = 0;
        values = new int[18];
    }

    public static void setScreen(GameCanvas2 canvas)
    {
        screen = canvas;
    }

    public static void resetDefaults(DataOutputStream stream)
    {
        // Defaults apply only while mode is 0: right after construction, or after loading a mode
        // byte of 0. Once applied, mode becomes 1 and later calls do nothing.
        if (values[0] == 0)
        {
            try
            {
                values[0] = 1;
                values[1] = 2;
                values[2] = 2;
                values[3] = 0;
                values[4] = -1;
                values[5] = -1;
                values[6] = -1;
                values[8] = 0;
                values[9] = 0;
                values[10] = 0;
                values[11] = 0;
                values[12] = 1;
                values[13] = 1;
                values[14] = 1;
                values[15] = 1;
                values[16] = 1;
                values[17] = 1;
                save(stream);
                // Channel 0 takes the music volume and channel 3 the sound-effect volume, the same
                // channels the setters use.
                GameData.selectVolume(0, values[1]);
                GameData.selectVolume(3, values[2]);
            }
            catch (Exception e) {}
        }
    }

    public static void load(DataInputStream stream)
    {
        readSettings(stream);
    }

    /**
     * Reads 17 signed bytes in the order writeAll writes them, so a default of -1 comes back as
     * -1. A stored value above 127 comes back negative; for example, 200 reads as -56.
     */
    public static void readSettings(DataInputStream stream)
    {
        try
        {
            setMode(stream.readByte());
            setMusicVolume(stream.readByte());
            setSfxVolume(stream.readByte());
            // setKeyLayout() calls screen, so setScreen() must run first. Otherwise the exception
            // is caught here and the remaining fields keep their old values.
            setKeyLayout(stream.readByte());
            setFarmer(stream.readByte());
            setDog(stream.readByte());
            setDogColor(stream.readByte());
            setNameDigit(0, stream.readByte());
            setNameDigit(1, stream.readByte());
            setNameDigit(2, stream.readByte());
            setNameDigit(3, stream.readByte());
            setSoundPrompt(stream.readByte());
            setStartModeLocked(stream.readByte());
            setNoSavedGame(stream.readByte());
            setShowOpening(stream.readByte());
            setNewGame(stream.readByte());
            setShowCompletion(stream.readByte());
        }
        catch (Exception e) {}
    }

    public static void setMode(int value)
    {
        values[0] = value;
    }

    public static void setMusicVolume(int value)
    {
        values[1] = value;
        GameData.selectVolume(0, values[1]);
    }

    public static void setSfxVolume(int value)
    {
        values[2] = value;
        GameData.selectVolume(3, values[2]);
    }

    /**
     * screen is dereferenced here, so calling this before setScreen throws a NullPointerException.
     */
    public static void setKeyLayout(int value)
    {
        values[3] = value;
        screen.setProfile(values[3]);
    }

    public static void setShowCompletion(int value)
    {
        values[17] = value;
    }

    public static void setFarmer(int value)
    {
        values[4] = value;
    }

    public static void setDog(int value)
    {
        values[5] = value;
    }

    public static void setDogColor(int value)
    {
        values[6] = value;
    }

    /**
     * Indexes 0 to 3 map to slots 7 to 10.
     */
    public static void setNameDigit(int index, int value)
    {
        values[7 + index] = value;
    }

    public static void setNewGame(int value)
    {
        values[16] = value;
    }

    public static void setSoundPrompt(int value)
    {
        values[12] = value;
    }

    public static void setNoSavedGame(int value)
    {
        values[14] = value;
    }

    public static void setShowOpening(int value)
    {
        values[15] = value;
    }

    public static void setStartModeLocked(int value)
    {
        values[13] = value;
    }

    public static void save(DataOutputStream stream)
    {
        writeAll(stream);
    }

    /**
     * Each value keeps only its low 8 bits. startMode is not written.
     */
    public static void writeAll(DataOutputStream stream)
    {
        try
        {
            // The order here is the file format and must match readSettings field for field.
            stream.writeByte(getMode());
            stream.writeByte(getMusicVolume());
            stream.writeByte(getSfxVolume());
            stream.writeByte(getKeyLayout());
            stream.writeByte(getFarmer());
            stream.writeByte(getDog());
            stream.writeByte(getDogColor());
            stream.writeByte(getNameDigit(0));
            stream.writeByte(getNameDigit(1));
            stream.writeByte(getNameDigit(2));
            stream.writeByte(getNameDigit(3));
            stream.writeByte(getSoundPrompt());
            stream.writeByte(getStartModeLocked());
            stream.writeByte(getNoSavedGame());
            stream.writeByte(getShowOpening());
            stream.writeByte(getNewGame());
            stream.writeByte(getShowCompletion());
        }
        catch (Exception e) {}
    }

    public static int getMode()
    {
        return values[0];
    }

    public static int getMusicVolume()
    {
        return values[1];
    }

    public static int getSfxVolume()
    {
        return values[2];
    }

    public static int getKeyLayout()
    {
        return values[3];
    }

    public static int getFarmer()
    {
        return values[4];
    }

    public static int getDog()
    {
        return values[5];
    }

    public static int getDogColor()
    {
        return values[6];
    }

    public static int getNameDigit(int index)
    {
        return values[7 + index];
    }

    public static int getSoundPrompt()
    {
        return values[12];
    }

    public static int getNoSavedGame()
    {
        return values[14];
    }

    public static int getShowOpening()
    {
        return values[15];
    }

    public static int getNewGame()
    {
        return values[16];
    }

    public static int getShowCompletion()
    {
        return values[17];
    }

    public static int getStartModeLocked()
    {
        return values[13];
    }

    /**
     * startMode is kept apart from the array, is never written to the stream, and returns to 0
     * whenever a SaveData is constructed.
     */
    public static void setStartMode(int mode)
    {
        startMode = mode;
    }

    public static int getStartMode()
    {
        return startMode;
    }

    private static SaveData instance = new SaveData();
    public static int startMode;
    /**
     * Slots 0 to 6 are mode, music volume, sound volume, key layout, farmer, dog and dog colour.
     * Slots 7 to 10 are the name digits, and slots 12 to 17 are the flags in their stream order.
     */
    public static int[] values;
    public static GameCanvas2 screen;
}
