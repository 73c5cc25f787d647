/*
 * Stand-in for the billing SDK class the game declares as SoundEffects (GameCanvas3.effects),
 * which is not in the tree. It is not a sound class: each call asks for one payment of fee and
 * blocks until it is settled, answering true only when paid. This stand-in answers unpaid. It
 * hands the purchase to the game's own SMS sender (SmsSender); the number and the text prefix
 * are in the hidden billing strings, which are not read, so the send fails and the answer is
 * unpaid. Only a test's own call to setPaid(true) makes it answer paid; nothing in the program
 * calls setPaid.
 */
package unnamed;

public class SoundEffects
{
    private static boolean paid = false;

    public static void setPaid(boolean value)
    {
        paid = value;
    }

    /** The arguments are (3, false) at the only caller; their meaning is unknown. */
    public SoundEffects(int count, boolean flag)
    {
    }

    public boolean purchase(int fee, String text)
    {
        if (paid)
            return true;
        // phone number and prefix: hidden, not read
        new SmsSender().send(BillingCanvas.display, text, null, "");
        return false;
    }

    public boolean showConfirm(int fee, String text)
    {
        return purchase(fee, text);
    }

    public boolean checkUnlock(int fee, String text)
    {
        return purchase(fee, text);
    }
}
