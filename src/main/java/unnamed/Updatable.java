/*
 * Layout constants: a fixed 240 by 240 size, the canvas size read once when the interface
 * initializes, a soft-key bar, key slots and rectangles.
 */
package unnamed;

public interface Updatable
{
    public static final short[] screenSize = { 240, 240 };
    static final short screenWidth = (short) BaseCanvas.getScreenWidth();
    static final short screenHeight = (short) BaseCanvas.getScreenHeight();
    static final byte[] cellSize = { 18, 18 };
    public static final short[] softKeyBarRect = { 0, 300, screenSize[1], 20 };
    static final short[] leftKeySlot = { 1, (short) (softKeyBarRect[1] + 1), 20 };
    /**
     * This works out to {221, 301, 20}: the bar width of 240, minus the slot width of 20, plus 1.
     */
    static final short[] rightKeySlot = { (short) (softKeyBarRect[2] - 20 + 1), leftKeySlot[1], 20 };
	
	static final int[][] buttonRects = { {0, 0, 9, 10}, {9, 0, 8, 10}, {17, 0, 10, 10} };
	static final int[] panelRect = {0, 32, 32, 64};
}
