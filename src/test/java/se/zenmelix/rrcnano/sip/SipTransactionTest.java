/*
 * Plays the far end of a SIP call from a UDP socket on this machine to check how SipTransaction
 * turns answers and requests into states. setUp starts a call whose INVITE reaches the peer socket
 * and records the sender so that replies go back to it. A listener queues each state change for
 * the tests to take in order. Each test then sends hand-built messages and checks the next state,
 * what the transaction sends back, or the response it keeps.
 */
package se.zenmelix.rrcnano.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import se.zenmelix.rrcshared.CallMessage;

/**
 * The answers that the stand-in unit never gives, from a peer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SipTransactionTest {
    private DatagramSocket peer;
    private SocketAddress caller;
    private String received;
    private final SipTransaction transaction = new SipTransaction();
    /**
     * A blocking queue lets next() wait up to three seconds for each state the listener reports.
     */
    private final BlockingQueue<SipTransaction.TransactionState> states = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        peer = new DatagramSocket(0);
        // Three seconds bounds each receive so a missing message fails the test instead of hanging
        // it.
        peer.setSoTimeout(3000);
        transaction.attach_listener(new SipTransaction.SipTransactionListener() {
            @Override
            public void onSipTransactionStateChange(SipTransaction.TransactionState state, SipTransaction tx) {
                states.add(state);
            }
        });
        CallMessage call = new CallMessage();
        // The peer's port is where the INVITE is sent, so the peer plays the remote SIP side.
        call.Create("", "127.0.0.1", "127.0.0.1", "SM0XYZ", "id", "1.0", "", "pw", 3,
                peer.getLocalPort(), 13001, 13002, 7, 5);
        transaction.begin(call);
        assertEquals(SipTransaction.TransactionState.Calling, next());
        assertEquals("INVITE", receive());
    }

    @After
    public void tearDown() {
        transaction.end();
        peer.close();
    }

    private String receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        peer.receive(packet);
        // Answers go back to the address the transaction sent from.
        caller = packet.getSocketAddress();
        received = new String(packet.getData(), 0, packet.getLength());
        return received.split(" ")[0];
    }

    private static final String HEAD = "Via: SIP/2.0/UDP 127.0.0.1:13000;rport\r\n"
            + "From: \"z\" <sip:127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>;tag=2\r\n";

    /**
     * Every answer carries CSeq 1 INVITE and a digest challenge, so the same text serves 180, 486,
     * 603 and 401.
     */
    private void answer(int code) throws Exception {
        send("SIP/2.0 " + code + " Answer\r\n" + HEAD + "Call-ID: c\r\nCSeq: 1 INVITE\r\n"
                + "User-Agent: peer\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n\r\n");
    }

    private void send(String message) throws Exception {
        byte[] data = message.getBytes();
        peer.send(new DatagramPacket(data, data.length, caller));
    }

    private SipTransaction.TransactionState next() throws InterruptedException {
        // poll returns null on timeout, so a missing state fails the assertion.
        return states.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void ringingThenBusy() throws Exception {
        answer(180);
        assertEquals(SipTransaction.TransactionState.Ringing, next());
        answer(486);
        assertEquals(SipTransaction.TransactionState.Busy, next());
    }

    @Test
    public void declinedIsRejected() throws Exception {
        answer(603);
        assertEquals(SipTransaction.TransactionState.Rejected, next());
    }

    @Test
    public void aShorterAnswerIsReadWithoutTheRestOfALongerOne() throws Exception {
        answer(401);
        assertEquals(SipTransaction.TransactionState.Authorizing, next());
        // Consumes the INVITE sent again after the challenge.
        receive();
        // Six header lines as long as the challenge's first seven: the challenge line would follow.
        send("SIP/2.0 486 Answer\r\n" + HEAD + "Call-ID: c0123456789abcdef\r\nCSeq: 2 INVITE\r\n\r\n");
        assertEquals(SipTransaction.TransactionState.Busy, next());
        // The empty nonce shows nothing from the earlier, longer challenge survived in the parsed
        // response.
        assertEquals("", transaction.get_response().get_nonce());
    }

    @Test
    public void aByeWithoutToTagIsAnsweredForItsCallAndDisconnects() throws Exception {
        // The BYE's To header has no tag; the reply must still echo this request's Call-ID and
        // CSeq.
        send("BYE sip:z@127.0.0.1 SIP/2.0\r\n" + HEAD.replace(";tag=2", "") + "Call-ID: d\r\nCSeq: 7 BYE\r\n\r\n");
        assertEquals(SipTransaction.TransactionState.Disconnected, next());
        receive();
        assertTrue(received, received.contains("Call-ID: d\r\nCSeq: 7 BYE"));
    }

    @Test
    public void aSecondChallengeIsAnErrorAndTheResponseIsKept() throws Exception {
        answer(401);
        assertEquals(SipTransaction.TransactionState.Authorizing, next());
        assertEquals("INVITE", receive());
        answer(401);
        // A second 401 after authorizing ends in Error, and the challenge stays readable from
        // get_response.
        assertEquals(SipTransaction.TransactionState.Error, next());
        assertEquals(401, transaction.get_response().get_response_code());
    }
}
