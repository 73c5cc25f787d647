/*
 * Queues key presses in an 8-slot ring, with indices masked by 0x7, and tracks held keys in an
 * 8-slot table where 0 marks a free slot. reset drops the queued keys and clears the held table.
 */
package unnamed;

public class DefaultListener implements KeyHandler
{
    private int[] keyQueue;
    private int readIndex;
    private int writeIndex;
    private int[] heldKeys;

    public DefaultListener()
    {
    	keyQueue = new int[8];
    	heldKeys = new int[8];
    }

    public synchronized void keyPressed(int keyCode)
    {
        if (keyCode == -1)
            return;
        int i = readIndex & 0x7;
        // Counts the queued entries and accepts a press only while fewer than 6 are queued. For
        // example, with read 6 and write 3, (3 - 6) & 7 gives 5, so the press is accepted.
        if ((writeIndex - i & 0x7) < 6)
        {
            addHeld(keyCode);
            keyQueue[writeIndex] = keyCode;
            writeIndex = (writeIndex + 1 & 0x7);
        }
    }

    public synchronized void keyReleased(int keyCode)
    {
        removeHeld(keyCode);
    }

    public synchronized void reset()
    {
        readIndex = writeIndex;
        clearHeld();
    }

    /**
     * When all 8 slots are taken, the key is not recorded as held.
     */
    private void addHeld(int keyCode)
    {
        for (int i = 0; i < heldKeys.length; i++)
            if (heldKeys[i] == 0)
            {
                heldKeys[i] = keyCode;
                return;
            }
    }

    private void removeHeld(int keyCode)
    {
        // Clears every matching slot, including duplicates.
        for (int i = 0; i < heldKeys.length; i++)
            if (heldKeys[i] == keyCode)
                heldKeys[i] = 0;
    }

    private void clearHeld()
    {
        for (int i = 0; i < heldKeys.length; i++)
            heldKeys[i] = 0;
    }
}
