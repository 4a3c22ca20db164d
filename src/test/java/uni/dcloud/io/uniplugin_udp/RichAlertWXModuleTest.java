/*
 * Tests the UDP module under Robolectric against a real socket on loopback. Each test attaches a
 * fresh module to a page and drives it with JSON options. It then checks two things: the bytes the
 * peer socket receives, and the JSON objects that the module hands to an Answers callback. Text is
 * encoded with the charset named in the options and is answered back both as text and as uppercase
 * hex. A status of "0" from connect or bindBroadcast must come first, and closeBroadcast or
 * dismiss must release the bound port so it can be bound again.
 */
package uni.dcloud.io.uniplugin_udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talrinia.loywf.Answers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The Robolectric runner supplies Android classes such as Activity without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RichAlertWXModuleTest {

    private RichAlertWXModule module;
    /** The peer on loopback. */
    private DatagramSocket peer;

    @Before
    public void setUp() throws Exception {
        // The page's context is a started Activity; the test at the end shows that an Application
        // context makes the module do nothing.
        module = Answers.onPage(new RichAlertWXModule(), Robolectric.buildActivity(Activity.class).setup().get());
        // Port 0 lets the system pick a free port, and the 10 s timeout turns a missing datagram
        // into a failure instead of a hang.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(10000);
    }

    @After
    public void tearDown() {
        peer.close();
    }

    private static JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    /**
     * A datagram longer than 4096 bytes would be cut to the buffer size by receive.
     */
    private DatagramPacket peerReceives() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        peer.receive(packet);
        return packet;
    }

    private void assertPeerReceivesNothing() throws Exception {
        // The timeout stays at 500 ms for the rest of the test, which is harmless because setUp
        // makes a new peer for each test.
        peer.setSoTimeout(500);
        try {
            peerReceives();
            throw new AssertionError("a datagram was sent");
        } catch (java.net.SocketTimeoutException expected) {
        }
    }

    private static byte[] bytes(DatagramPacket packet) {
        // receive sets the offset and length, so copying only that range yields the payload and
        // not the whole 4096-byte buffer.
        return Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
    }

    private Answers connect(String charsetname) throws Exception {
        Answers answers = new Answers();
        module.connect(options("{\"ip\":\"127.0.0.1\",\"port\":\"" + peer.getLocalPort() + "\",\"charsetname\":\"" + charsetname + "\"}"), answers);
        // "0" means connected; "1" answers a disconnect or a failed connect.
        assertEquals("0", answers.nextObject().get("status"));
        return answers;
    }

    @Test
    public void connectSendsTextAndHandsOnWhatThePeerSendsBack() throws Exception {
        Answers answers = connect("GBK");
        module.send(options("{\"message\":\"你好\",\"charsetname\":\"GBK\"}"));
        DatagramPacket packet = peerReceives();
        assertArrayEquals("你好".getBytes("GBK"), bytes(packet));
        // After receive the packet carries the module's address, so sending it unchanged echoes it
        // back to the module.
        peer.send(packet);
        assertEquals("你好", answers.nextObject().get("receivedMsg"));
        // The GBK bytes asserted above, C4 E3 BA C3, appear as two uppercase hex digits each.
        assertEquals("C4E3BAC3", answers.nextObject().get("receivedHexMsg"));

        module.disconnect();
        assertEquals("1", answers.nextObject().get("status"));
    }

    @Test
    public void sendBytesSendsTheHexStringsAsBytes() throws Exception {
        connect("");
        // bytesMessage is a JSON array of hex strings as text; "ff" becomes the byte 0xff, which
        // is -1 as a signed byte.
        module.sendBytes(options("{\"bytesMessage\":\"[\\\"48\\\",\\\"69\\\",\\\"ff\\\"]\"}"));
        assertArrayEquals(new byte[]{0x48, 0x69, (byte) 0xff}, bytes(peerReceives()));
    }

    @Test
    public void connectToAnUnknownHostFails() throws Exception {
        Answers answers = new Answers();
        // Names under .invalid never resolve, so the connect must fail and answer "1".
        module.connect(options("{\"ip\":\"no-such-host.invalid\",\"port\":\"9\"}"), answers);
        assertEquals("1", answers.nextObject().get("status"));
    }

    private Answers bind(int port) throws Exception {
        Answers broadcast = new Answers();
        module.bindBroadcast(options("{\"port\":\"" + port + "\",\"charsetname\":\"GBK\"}"), broadcast);
        assertEquals("0", broadcast.nextObject().get("status"));
        // The pause lets the listener start receiving before a test sends to the port.
        Thread.sleep(300);
        return broadcast;
    }

    @Test
    public void bothBroadcastSendersReachBindBroadcast() throws Exception {
        int port = freePort();
        Answers broadcast = bind(port);
        module.sendBroadcast(options("{\"message\":\"广播\",\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"charsetname\":\"GBK\"}"));
        JSONObject text = broadcast.nextObject();
        assertEquals("广播", text.get("recBroadMsg"));
        assertEquals("127.0.0.1", text.get("recBroadAddress"));
        assertEquals("B9E3B2A5", broadcast.nextObject().get("recBroadHexMsg"));

        int localPort = freePort();
        module.sendBytesBroadcast(options("{\"bytesMessage\":\"[\\\"01\\\",\\\"0a\\\"]\",\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"localPort\":\"" + localPort + "\"}"));
        // The first answer carries the decoded text and is skipped; the bytes 0x01 and 0x0a then
        // show up as hex "010A".
        broadcast.nextObject();
        assertEquals("010A", broadcast.nextObject().get("recBroadHexMsg"));
        module.closeBroadcast();
    }

    @Test
    public void closeBroadcastAnswersClosedAndFreesThePort() throws Exception {
        int port = freePort();
        Answers broadcast = bind(port);
        module.closeBroadcast();
        assertEquals("1", broadcast.nextObject().get("status"));
        assertPortComesFree(port);
    }

    @Test
    public void bindBroadcastRightAfterCloseBroadcastListensAgain() throws Exception {
        int port = freePort();
        bind(port);
        module.closeBroadcast();
        Answers broadcast = bind(port);
        module.sendBroadcast(options("{\"message\":\"again\",\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\"}"));
        assertEquals("again", broadcast.nextObject().get("recBroadMsg"));
        module.closeBroadcast();
    }

    @Test
    public void dismissReleasesTheListenerAndTheClient() throws Exception {
        int port = freePort();
        bind(port);
        connect("");
        module.dismiss();
        // After dismiss, the send must not reach the peer within the 500 ms window.
        module.send(options("{\"message\":\"x\"}"));
        assertPeerReceivesNothing();
        assertPortComesFree(port);
        // Binding the same port again proves that the listener released it.
        bind(port);
        module.closeBroadcast();
    }

    @Test
    public void aContextThatIsNotAnActivityMakesEveryMethodDoNothing() throws Exception {
        // An Application is a Context but not an Activity.
        module = Answers.onPage(new RichAlertWXModule(), RuntimeEnvironment.getApplication());
        Answers answers = new Answers();
        module.connect(options("{\"ip\":\"127.0.0.1\",\"port\":\"" + peer.getLocalPort() + "\"}"), answers);
        module.bindBroadcast(options("{\"port\":\"" + freePort() + "\"}"), answers);
        module.sendBroadcast(options("{\"message\":\"x\",\"ip\":\"127.0.0.1\",\"port\":\"" + peer.getLocalPort() + "\"}"));
        module.disconnect();
        assertPeerReceivesNothing();
        // Not even a failure status is answered.
        assertTrue(answers.isEmpty());
    }

    /**
     * The JDK finishes closing a socket once the receive() blocked on it has returned, so the
     * port comes free a moment after the listener is closed.
     */
    private static void assertPortComesFree(int port) throws Exception {
        // This makes up to 101 attempts 20 ms apart, about 2 s in all, before the last
        // BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                new DatagramSocket(port).close();
                return;
            } catch (java.net.BindException stillHeld) {
                if (tries == 100) {
                    throw stillHeld;
                }
                Thread.sleep(20);
            }
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 and then closing the socket reveals a free port, but another socket could
        // take it before the test binds it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
