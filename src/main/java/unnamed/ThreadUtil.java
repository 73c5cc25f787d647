package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Kernel utilities shared by BaseCanvas, BillingCanvas, PostPage, SmsSender, TextInputDialog and
 * au.Authorize: the modal dialog, text measuring and wrapping, HTTP requests and sleeping.
 */
public class ThreadUtil
{
    /** Choice of the open dialog, read by the listener's itemStateChanged. */
    public static ChoiceGroup choiceGroup;

    /**
     * Reset to 0 each time a dialog with choices opens, so it starts at the first choice.
     */
    public static int selectedIndex;

    /** Set by the dialog listener's commandAction; showDialog waits for it. */
    public static volatile boolean dialogClosed;

    /** Button of the last dialog: 0 = first (left) button, 1 = second, -1 = none. */
    private static volatile int dialogResult = -1;

    /**
     * A dialog without choices; right may be null for a single button.
     */
    public static void showDialog(String title, String msg, String left, String right,
            Display display, CommandListener listener)
    {
        showDialog(title, msg, left, right, null, display, listener);
    }

    /**
     * Shows a form with the message, the choices in extra (if any) and up to two buttons, and
     * blocks the calling thread until a button is pressed. The button is recorded for
     * getDialogResult, then the listener's commandAction runs. The screen that was current
     * before is shown again.
     */
    public static void showDialog(String title, String msg, String left, String right,
            String[] extra, Display display, final CommandListener listener)
    {
        final Command leftCmd = new Command(left, Command.OK, 1);
        // A null right label gives a one-button form; the left button is always made.
        final Command rightCmd = right == null ? null : new Command(right, Command.CANCEL, 2);
        Displayable previous = display.getCurrent();
        Form form = new Form(title);
        form.append(new StringItem(null, msg));
        // Cleared first so a listener never reads the choices of an earlier dialog.
        choiceGroup = null;
        if (extra != null)
        {
            choiceGroup = new ChoiceGroup(null, Choice.EXCLUSIVE, extra, null);
            selectedIndex = 0;
            form.append(choiceGroup);
            // Choice changes reach the listener only if it is also an ItemStateListener.
            if (listener instanceof ItemStateListener)
                form.setItemStateListener((ItemStateListener) listener);
        }
        form.addCommand(leftCmd);
        if (rightCmd != null)
            form.addCommand(rightCmd);
        // Both are reset before the form is shown. Otherwise the wait below could end on the
        // previous dialog's close, and getDialogResult could return the previous button.
        dialogResult = -1;
        dialogClosed = false;
        form.setCommandListener(new CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                // Recorded before the listener runs, so the listener can already read
                // getDialogResult. Any other command gives -1.
                dialogResult = (c == leftCmd) ? 0 : (c == rightCmd ? 1 : -1);
                listener.commandAction(c, d);
            }
        });
        display.setCurrent(form);
        // Only the passed listener sets dialogClosed, so this call returns only after it does. It
        // must not run on the thread that delivers commands, or the wait never ends.
        while (!dialogClosed)
            sleep(100L);
        // If nothing was shown before, the form stays on screen.
        if (previous != null)
            display.setCurrent(previous);
    }

    /**
     * -1 until a button of the current dialog is pressed; it keeps that value until the next
     * dialog opens.
     */
    public static int getDialogResult()
    {
        return dialogResult;
    }

    public static int stringWidth(Font font, String text)
    {
        return font.stringWidth(text);
    }

    /** Height of the font; never throws, 0 if it cannot be had. */
    public static int fontHeight(boolean flag, Font font)
    {
        try
        {
            // A null font also ends here and gives 0.
            return font.getHeight();
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    /** Splits at every separator; empty parts are kept. */
    public static String[] splitString(String text, char separator)
    {
        // Example with ',': "a,,b" gives {"a", "", "b"}, "a," gives {"a", ""}, and "" gives {""}.
        // A null text throws.
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1)
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks the text into lines no wider than width; '\n' always starts a new line. */
    public static String[] wrapText(String text, int width, Font font)
    {
        // Breaks fall between characters, not words. Text ending in '\n' gives a last empty line,
        // and "" gives {""}.
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
            else if (i > start && font.substringWidth(text, start, i - start + 1) > width)
            {
                lines.addElement(text.substring(start, i));
                // The overflowing character starts the next line. A '\n' is dropped instead, since
                // start moves past it.
                start = i;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Percent-encodes the UTF-8 bytes of every character but letters, digits and -_.~ */
    public static String encodeUrl(String text)
    {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try
        {
            // getBytes throws UnsupportedEncodingException, an IOException. The platform's default
            // charset is the fallback.
            bytes = text.getBytes("UTF-8");
        }
        catch (IOException e)
        {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++)
        {
            // Java bytes are signed. Without the mask, bytes of 0x80 and above are negative and b
            // >> 4 would index outside the table. Example: "a b" gives "a%20b".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~')
                out.append((char) b);
            else
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 0xf));
        }
        return out.toString();
    }

    /**
     * Sends a POST request to url and returns the response body (UTF-8), or "-1" when the
     * connection fails or the reply is not HTTP 200. The two ints are always 0 and 1 at the
     * callers; their meaning is unknown and they are not used.
     */
    public static String httpPost(String url, int arg1, int arg2)
    {
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            // A URL that is not http fails the cast. That lands in the catch and gives "-1".
            conn = (HttpConnection) Connector.open(url);
            // No body is written; getResponseCode sends the request, so any data has to be in the
            // URL's query.
            conn.setRequestMethod(HttpConnection.POST);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
                return "-1";
            in = conn.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads until end of stream, so the reply's stated length is never relied on.
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1)
                body.write(buf, 0, n);
            return new String(body.toByteArray(), "UTF-8");
        }
        catch (Throwable t)
        {
            // Every failure gives "-1", including a refused network permission or an out-of-memory
            // error.
            return "-1";
        }
        finally
        {
            // Close errors are ignored, so a body already read is still returned.
            try
            {
                if (in != null)
                    in.close();
                if (conn != null)
                    conn.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed. Callers such as showDialog loop on their
     * own condition.
     */
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Called with 1 before the billing strings are loaded; its effect is unknown, so it does nothing. */
    public static void setMode(int mode)
    {
    }

    /**
     * Loader of the hidden billing strings ("igbuc"). The resource is hidden from a reader and is
     * not read here: the result is n empty entries, which BillingCanvas treats as unset
     * (getLimit 0, platform 0).
     */
    public static String[] loadStrings(String name, int n)
    {
        // The entries are null, not empty strings. A negative n throws NegativeArraySizeException.
        return new String[n];
    }

    /**
     * Loader of the hidden auth values ("fi"). The resource is hidden from a reader and is not
     * read here: the load fails, and Authorize's catch leaves the values unset.
     */
    public static String[] loadAuthFallback(String name, int n) throws IOException
    {
        // This always throws, so every caller has to catch.
        throw new IOException("hidden resource " + name + " not read");
    }
}
