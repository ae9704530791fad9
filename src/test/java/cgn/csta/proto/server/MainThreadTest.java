/*
 * Tests MainThread end to end through ProtoClient. The first test checks that replies come back in
 * request order, that a null result from the handler sends nothing, and that stopping closes the
 * connection and frees the listening port. The second checks that interrupting the thread is
 * enough on its own to end it.
 */
package cgn.csta.proto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cgn.csta.proto.client.ProtoClient;
import cgn.jss.process.PCMessage;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class MainThreadTest {

    private static PCMessage.PCM list(final String name, final int port) {
        return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_GET_REGISTERED_LIST)
                .setRegisteredList(PCMessage.RegisteredList.newBuilder().addRegistered(
                        PCMessage.Register.newBuilder().setProcessName(name).setAdminPort(port)))
                .build();
    }

    @Test
    public void repliesInOrderAndStopsSmoothly() throws Exception {
        // Echoes each request as PC_REGISTERED_LIST; a PC_ACK gets no reply.
        final MainThread<PCMessage.PCM> server = new MainThread<>("test",
                incoming -> incoming.getMessageType() == PCMessage.MessageType.PC_ACK ? null
                        : incoming.toBuilder().setMessageType(PCMessage.MessageType.PC_REGISTERED_LIST).build(),
                0, PCMessage.PCM.class);
        server.start();
        final int port = server.getPort();
        final ProtoClient<PCMessage.PCM> client = new ProtoClient<>(port, "127.0.0.1", PCMessage.PCM.class);
        client.initConnection();
        client.writeToSocket(list("a", 1));
        client.writeToSocket(PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_ACK).build());
        // Three requests go out but only two replies are read. The PC_ACK in the middle gets none,
        // so the second reply belongs to "b".
        client.writeToSocket(list("b", 2));
        // The handler changes only the message type, so the first reply is the "a" request with
        // PC_REGISTERED_LIST set.
        assertEquals(list("a", 1).toBuilder().setMessageType(PCMessage.MessageType.PC_REGISTERED_LIST).build(),
                client.readFromSocket());
        assertEquals("b", client.readFromSocket().getRegisteredList().getRegistered(0).getProcessName());

        server.stopSmoothly();
        server.join(2000);
        try {
            // Once the server has stopped, its end of the connection is closed, so this read must
            // throw.
            client.readFromSocket();
            fail("connection still open");
        } catch (final IOException expected) {
        }
        client.closeConnection();
        // Binding the same port again shows that the server socket was closed. Release can lag, so
        // up to 41 attempts are made 50 ms apart, about two seconds, and the last failure is
        // rethrown.
        for (int i = 0; ; i++) {
            try (ServerSocket again = new ServerSocket(port)) {
                break;
            } catch (final IOException stillBound) {
                if (i == 40) {
                    throw stillBound;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void interruptEndsTheThread() throws InterruptedException {
        final MainThread<PCMessage.PCM> server = new MainThread<>("test", incoming -> null, 0, PCMessage.PCM.class);
        server.start();
        // Here the interrupt alone, with no stopSmoothly, must end the thread within the
        // two-second join.
        server.interrupt();
        server.join(2000);
        assertFalse("still running with its SocketServer stopped", server.isAlive());
    }
}
