/*
 * Stand-in for the advert SDK screen AdvertTorpedoLi that ExtendTorpedoMidlet shows before the
 * game, which is not in the tree. It shows a blank screen; on any key it hands back to the
 * midlet's startOriginApp(), from its own thread so that the event thread is not held while
 * startOriginApp waits for the game screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas
{
    private final MIDlet midlet;
    private boolean done;

    private AdvertTorpedoLi(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet)
    {
        return new AdvertTorpedoLi(midlet);
    }

    /** True: the advert screen is shown before the game starts. */
    public boolean isStartScreen()
    {
        return true;
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void showNotify()
    {
        done = false;
    }

    protected void keyPressed(int keyCode)
    {
        if (done)
            return;
        done = true;
        new Thread()
        {
            public void run()
            {
                ((ExtendTorpedoMidlet) midlet).startOriginApp();
            }
        }.start();
    }
}
