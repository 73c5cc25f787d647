/*
 * Tracks progress toward maxCount and calls target.onProgress as the percentage passes each
 * threshold.
 */
package unnamed;

public class ProgressCounter {
    public BaseCanvas target;
    public int count;
    public int maxCount;
    public int threshold;
    public static boolean enabled;

    public void notifyTarget() {
        target.onProgress();
    }

    // Notifies the canvas each time progress passes another ten percent.
    public void increment(Object x) {
        count++;
        if (count > maxCount) {
            count = maxCount;
        }
        // maxCount must be nonzero. At most one notice is sent per call, because threshold rises
        // by only 10 even when a step jumps 20%.
        if (((count * 100) / maxCount) >= threshold) {
            threshold += 10;
            notifyTarget();
        }
    }

    public static void setEnabled(boolean e) {
        enabled = e;
    }
}
