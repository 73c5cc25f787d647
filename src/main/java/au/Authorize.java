/*
 * Reads six authorization strings into a shared static array and hands them out by index.
 * getAuthValue loads them on first use through loadAuthValues. loadAuthValues fills the array from
 * application properties when sid is present, and otherwise from ThreadUtil.loadAuthFallback. On
 * any failure it leaves the array null.
 */
package au;

import unnamed.BaseCanvas;
import unnamed.ThreadUtil;

public class Authorize {
    public static int SEED = 31;
    public static String[] authValues;

    public static final String getAuthValue(int key) {
        // When a load fails, every key returns null, and because the array stays null the next
        // call tries the load again.
        if ((authValues == null) && (loadAuthValues() == false)) {
            return null;
        }
        // With the property path the array has six slots, so keys 0 to 5 are accepted; a property
        // that is not defined comes back as a null entry.
        if ((key < 0) || (key >= authValues.length)) {
            return null;
        }
        return authValues[key];
    }

    public static final boolean loadAuthValues() {
        try {
            authValues = new String[6];

            authValues[0] = BaseCanvas.midlet.getAppProperty(new String("sid"));
            // sid decides the source: when it is present, all six values come from the application
            // properties, otherwise the whole array is replaced by ThreadUtil.loadAuthFallback.
            if (authValues[0] != null) {
                authValues[1] = BaseCanvas.midlet.getAppProperty(new String("auth-mode"));
                authValues[2] = BaseCanvas.midlet.getAppProperty(new String("auth-value"));
                authValues[3] = BaseCanvas.midlet.getAppProperty(new String("opid"));
                authValues[4] = BaseCanvas.midlet.getAppProperty(new String("surl"));
                authValues[5] = BaseCanvas.midlet.getAppProperty(new String("ask"));
                return true;
            } else {
                try {
                    authValues = ThreadUtil.loadAuthFallback(new String("fi"), authValues.length);
                    return true;
                }
                catch (Exception ex) {
                }
            }

        }
        catch (Throwable ex) {
        }

        // Reached after any thrown error or a failed fallback; clearing the array keeps callers
        // from reading partly filled values and makes the next getAuthValue retry.
        authValues = null;
        return false;
    }

}
