/*
 * Tests CBDriverClient against a live admin server in three cases. The first sends a request that
 * gets an answer and the second sends a message one way with no reply expected. The third waits on
 * a reply that never comes and must time out. The server's handler records every message it sees,
 * so the test can check what actually arrived as well as what came back.
 */
package cgn.csta.proto.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.server.MainThread;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CBDriverClientTest {

    private static final AdminMessagesC.AdminMessage REQUEST = AdminMessagesC.AdminMessage.newBuilder()
            .setMessageType(AdminMessagesC.MessageType.GET_LOG_REQUEST).build();

    /**
     * Filled on the server's thread and read on the test thread; the blocking queue lets take and
     * poll wait until a message has arrived.
     */
    private final BlockingQueue<AdminMessagesC.AdminMessage> received = new LinkedBlockingQueue<>();

    private MainThread<AdminMessagesC.AdminMessage> server;

    /** Answers GET_LOG_REQUEST with GET_LOG_RESPONSE; any other message gets no reply. */
    @Before
    public void startServer() {
        server = new MainThread<>("admin", incoming -> {
            received.add(incoming);
            return incoming.getMessageType() != AdminMessagesC.MessageType.GET_LOG_REQUEST ? null
                    : AdminMessagesC.AdminMessage.newBuilder()
                            .setMessageType(AdminMessagesC.MessageType.GET_LOG_RESPONSE).build();
        }, 0, AdminMessagesC.AdminMessage.class);
        server.start();
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stopSmoothly();
        // The bounded join keeps a server that fails to stop from hanging the whole suite.
        server.join(2000);
    }

    @Test
    public void exchangesWithTheAdminPort() throws Exception {
        assertEquals(AdminMessagesC.MessageType.GET_LOG_RESPONSE,
                new CBDriverClient(server.getPort()).sendMessage(REQUEST).getMessageType());
        // The reply proves a round trip; this also checks that the server saw exactly the request
        // sent, by protobuf value equality.
        assertEquals(REQUEST, received.take());

        final AdminMessagesC.AdminMessage noReply = AdminMessagesC.AdminMessage.newBuilder()
                .setMessageType(AdminMessagesC.MessageType.GET_LOG_RESPONSE).build();
        // A GET_LOG_RESPONSE makes the handler return null, so no reply comes back; waiting up to
        // two seconds on the queue confirms delivery instead.
        new CBDriverClient(server.getPort(), "127.0.0.1").sendMessageWithoutResponse(noReply);
        assertEquals(noReply, received.poll(2, TimeUnit.SECONDS));

        try {
            // The same message again gets no reply, and 200 is the read timeout, so sendMessage
            // must throw IOException once it expires.
            new CBDriverClient(server.getPort(), 200).sendMessage(noReply);
            fail("no reply within the read timeout");
        } catch (final IOException expected) {
        }
    }
}
