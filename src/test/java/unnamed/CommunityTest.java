package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The community pages (PostPage) over the game, built from a page as the community server sends
 * it, while the stand-in's requests fail as with no connection (the page's address is a closed
 * port).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    /** A post page (type 6): title box, body box, then the post button and back. */
    static final String POST_PAGE = "<name>p</name><count>3</count><type>6</type><title>Post</title>"
            + "<p1>-</p1><p2>-</p2><p3>发表;post=http://127.0.0.1:1/?</p3>";

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("farm.jad");
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 30000);
    }

    /** Presses a key on the page and gives its loop (100 ms a turn) time to take it. */
    static void key(PostPage page, int action) throws InterruptedException {
        // getKeyCode maps the game action to this device's key. The 300 ms spans three of the
        // loop's turns.
        page.keyPressed(page.getKeyCode(action));
        Thread.sleep(300);
    }

    @Test
    public void a_aPostWithABodyButNoTitleAsksForTheTitle() throws Exception {
        PostPage page = new PostPage();
        // loadFromData runs the page's loop and is joined only after back is chosen, so it runs on
        // a daemon thread.
        Thread loop = new Thread(() -> page.loadFromData(POST_PAGE));
        loop.setDaemon(true);
        loop.start();
        Emulator.waitFor(() -> Emulator.current() == page, 5000);
        key(page, Canvas.DOWN);
        key(page, Canvas.FIRE); // the body box opens the text entry
        Emulator.waitFor(() -> Emulator.current() instanceof TextBox, 5000);
        ((TextBox) Emulator.current()).setString("Hello");
        PayFlow.choose("确定");
        Emulator.waitFor(() -> Emulator.current() == page, 5000);
        key(page, Canvas.DOWN);
        key(page, Canvas.FIRE); // post
        Emulator.waitFor(() -> !PayFlow.formText().isEmpty(), 5000);
        // With a body but no title, the page refuses to post and shows this message.
        assertEquals("没有输入发表标题或内文!请重新输入", PayFlow.formText());
        PayFlow.choose("确定");
        Emulator.waitFor(() -> Emulator.current() == page, 5000);
        // RIGHT moves from the post button to back.
        key(page, Canvas.RIGHT);
        key(page, Canvas.FIRE); // back
        loop.join(5000);
        // Leaving the page gives the screen back to the game.
        assertTrue(Emulator.current() instanceof GameView);
    }
}
