/*
 * Static holder for device-wide values: memory figures, locale, a sound flag, the runtime, and a
 * code derived from the small system font's height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class DeviceInfo {
    //===========================================
    // INTERNAL FIELDS

    public static boolean isLoaded = false;

    public static int freeMemory = 0;

    public static int totalMemory = 0;

    public static int maxMemory = 0;

    public static String locale = "";

    public static boolean soundEnabled = false;

    public static Runtime runtime = Runtime.getRuntime();

    /**
     * Fonts
     */
    public static int fontHeight = 0;
    public static byte fontSize = 0;


    /**
     * init Font Metrics
     */
    public static void initFontMetrics() {
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        // Only heights 18 and 22 map to a size code (2 and 1 respectively); any other height
        // leaves fontSize unchanged, which is 0 unless it was set earlier.
        switch (fontHeight) {
            case 18:
                fontSize = 2;
                break;
            case 22:
                fontSize = 1;
                break;
        }
    }
}
