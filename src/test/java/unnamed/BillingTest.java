/*
 * Tests run in name order against one emulator session, which the first test starts. Later tests
 * need the game at the main menu and the Billing_rms store it made. A local HTTP server serves
 * billing replies. Each message the emulator reports is added to requests, so a test can wait
 * until a given URL has been opened.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import au.Authorize;

/** A JAD without sid; the billing kernel's store, replies, confirm dialogs and URL requests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    /**
     * A synchronized list, because the listener may add to it from another thread while a test
     * polls toString().
     */
    static final List<String> requests = new Vector<String>();

    @Test
    public void a_withoutSidTheHiddenFallbackFailsAndNoValueIsRead() throws Exception {
        Emulator.start(PayFlow.jad("sid: 0", ""));
        // This runs after start, so only messages from later steps are collected, such as the URLs
        // opened in tests c and d.
        Message.addListener((level, title, text, t) -> requests.add(text));
        Emulator.waitFor(() -> Emulator.scene() instanceof MainMenuScreen, 40000);
        assertNull(Authorize.getAuthValue(5)); // the JAD's "ask: 1" is not taken without sid
        assertNull(Authorize.authValues);
    }

    @Test
    public void b_billingStoreTakesTheAccountFromBothReplyForms() throws Exception {
        // Before any reply, the header holds three empty strings and record 2 is a 1000-byte
        // block.
        assertArrayEquals(new String[] { "", "", "" }, header());
        assertEquals(1000, record(2).length);
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // /plain answers with a comma reply at once. /wml answers with a page whose go link,
            // with &amp; escaped, has to be unescaped to /next?a=1&b=2 and followed to get the
            // second reply. Any other path gets "?".
            byte[] reply = (path.equals("/plain") ? "0,1,acc1,Li,4,5,13800000001"
                    : path.equals("/wml") ? "<wml><go href=\"" + base + "/next?a=1&amp;b=2\"></go></wml>"
                    : path.equals("/next?a=1&b=2") ? "0,1,acc2,Wang,4,5,13800000002" : "?").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // Fields 2, 3 and 6 of the comma reply become account, name and phone: here acc1, the
            // second field and the last field.
            BillingCanvas.parseResponse(base + "/plain");
            assertArrayEquals(new String[] { "acc1", "Li", "13800000001" }, header());
            BillingCanvas.parseResponse(base + "/wml");
            assertArrayEquals(new String[] { "acc2", "Wang", "13800000002" }, header());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void c_confirmingOpensTheUrlAndConfirmAnswersTrue() throws Exception {
        // openUrl blocks on its confirm dialog, so it runs on its own thread while this thread
        // answers the dialog.
        Thread open = new Thread(() -> BaseCanvas.openUrl("http://127.0.0.1/asked", "连接网络?"));
        open.setDaemon(true); // after the request it waits for a key
        open.start();
        Emulator.waitFor(() -> PayFlow.formText().equals("连接网络?"), 5000);
        PayFlow.choose("确定");
        Emulator.waitFor(() -> requests.toString().contains("http://127.0.0.1/asked"), 5000);

        boolean[] answer = new boolean[1];
        // confirm blocks until a button is pressed, and the array carries its answer out of the
        // lambda.
        Thread confirm = new Thread(() -> answer[0] = BillingCanvas.confirm("购买?", false));
        confirm.start();
        Emulator.waitFor(() -> PayFlow.formText().equals("购买?"), 5000);
        PayFlow.choose("确定");
        // The join has a timeout, so a dialog that never closes fails the assertion instead of
        // hanging the run.
        confirm.join(5000);
        assertTrue(answer[0]);
    }

    @Test
    public void d_rightSoftKeyOnPlatform2RequestsTheServiceUrl() throws Exception {
        PayFlow.toMainMenu();
        // Platform 2 plus a URL in infoFields[3] make the right soft key (-7) request that URL.
        GameCanvas3.platformType = 2;
        BillingCanvas.infoFields[3] = "http://127.0.0.1/service"; // hidden billing string [3]
        Emulator.press(-7);
        Emulator.waitFor(() -> requests.toString().contains("http://127.0.0.1/service"), 5000);
        Emulator.waitFor(() -> SoundPlayer.lockCount > 0, 5000); // waits for a key after the request
        // Pressing FIRE ends that wait, after which the lock count has to fall back to 0.
        Emulator.press(-5);
        Emulator.waitFor(() -> SoundPlayer.lockCount == 0, 5000);
    }

    static byte[] record(int id) throws Exception {
        // The store is opened without creating it, so a missing Billing_rms fails the test;
        // finally closes it even if the record id is absent.
        RecordStore store = RecordStore.openRecordStore("Billing_rms", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Account, name and phone from the 100-byte header record (int, then five UTF strings). */
    static String[] header() throws Exception {
        byte[] header = record(1);
        assertEquals(100, header.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
        // Skips the leading int; the two strings after phone are not read.
        in.readInt();
        String account = in.readUTF(), name = in.readUTF(), phone = in.readUTF();
        return new String[] { account, name, phone };
    }
}
