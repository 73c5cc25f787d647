/*
 * Stand-in for the community SDK base class CommunityScreen (the base of PostPage, started from
 * MainMenuScreen.connectNetwork on platform 1), which is not in the tree. Its server cannot be
 * had: every request goes through ThreadUtil.httpPost and fails as on a phone without a
 * connection ("-1"). Only the members the game uses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class CommunityScreen extends Canvas
{
    public static Display display;

    public static ParamParser parser = new ParamParser();

    public static String lastUrl;

    public static String lastMessage;

    /** Height of one text line, the billing font's height. */
    public int lineHeight = BillingCanvas.fontHeight;

    public CommunityScreen()
    {
    }

    public void paint(Graphics g)
    {
    }

    /** Opens url in the browser; errorMessage is shown if that fails. */
    public void openUrl(String url, String errorMessage)
    {
        BillingCanvas.instance.openUrl(url, errorMessage);
    }

    /** Sends the login pair to the server; true when it answered. */
    public boolean checkLogin(String user, String pass)
    {
        return !ThreadUtil.httpPost("http://" + user + "," + pass, 0, 1).equals("-1");
    }

    /**
     * Fetches the start page from the service URL and shows it as a PostPage; on failure shows
     * the connection error. Returns true when the page reported success.
     */
    public boolean runFlow()
    {
        String reply = ThreadUtil.httpPost(BillingCanvas.getServiceCode(), 0, 1);
        if (reply.equals("-1"))
        {
            BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
            return false;
        }
        return new PostPage().loadFromData(reply);
    }
}
