/*
 * Tests PCMessageClient against a server whose handler returns whatever reply the test last set,
 * regardless of the request. Each test sets that reply and then builds a fresh client, which
 * reaches the server through the cgn.jss.process.ServerPort property set at startup. The tests
 * cover reading the name/port list, deriving the configdb port from it, and turning an
 * acknowledgement into a boolean.
 */
package cgn.csta.proto.jss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgn.csta.proto.exception.CommunicationException;
import cgn.csta.proto.server.MainThread;
import cgn.jss.process.PCMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PCMessageClientTest {

    private static final PCMessage.PCM REQUEST = PCMessage.PCM.newBuilder()
            .setMessageType(PCMessage.MessageType.PC_GET_REGISTERED_LIST).build();

    /** What the peer answers to every request. */
    private volatile PCMessage.PCM reply;

    private MainThread<PCMessage.PCM> server;

    @Before
    public void startServer() {
        // The lambda reads the field on each request, so changing reply between calls changes the
        // answer without restarting the server.
        server = new MainThread<>("pc", incoming -> reply, 0, PCMessage.PCM.class);
        server.start();
        System.setProperty("cgn.jss.process.ServerPort", Integer.toString(server.getPort()));
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stopSmoothly();
        server.join(2000);
        // Both properties are global to the JVM. Clearing them keeps this test's server port, and
        // the configdb.port that getConfigDBPort writes, out of later tests.
        System.clearProperty("cgn.jss.process.ServerPort");
        System.clearProperty("configdb.port");
    }

    /**
     * Takes names and ports in pairs, so ("cica", "9915") yields one entry. An odd count fails on
     * the missing port, and no arguments yield an empty list.
     */
    private static PCMessage.PCM registered(final String... namesAndPorts) {
        final PCMessage.RegisteredList.Builder list = PCMessage.RegisteredList.newBuilder();
        for (int i = 0; i < namesAndPorts.length; i += 2) {
            list.addRegistered(PCMessage.Register.newBuilder().setProcessName(namesAndPorts[i])
                    .setAdminPort(Integer.parseInt(namesAndPorts[i + 1])));
        }
        return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_REGISTERED_LIST)
                .setRegisteredList(list).build();
    }

    private static PCMessage.PCM ack(final PCMessage.Ack ack) {
        return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_ACK).setAck(ack).build();
    }

    @Test
    public void readsRegisteredPorts() throws CommunicationException {
        reply = registered("configdb", "9913", "cica", "9915");
        final Map<String, Integer> expected = new HashMap<>();
        expected.put("configdb", 9913);
        expected.put("cica", 9915);
        // Map equality ignores order, so a HashMap works as the expected result whatever map type
        // the client returns.
        assertEquals(expected, new PCMessageClient().getRegisteredPorts());
        assertEquals(9913, new PCMessageClient().getConfigDBPort());
        // Besides returning the port, getConfigDBPort records it in this system property as a
        // string.
        assertEquals("9913", System.getProperty("configdb.port"));
    }

    @Test
    public void configDBPortNeedsTheListWithConfigDB() {
        reply = registered("cica", "9915");
        try {
            new PCMessageClient().getConfigDBPort();
            fail("configdb not listed");
        } catch (final CommunicationException expected) {
        }
        // A reply of the wrong type must also raise CommunicationException rather than yield a
        // port.
        reply = ack(PCMessage.Ack.ACK_OK);
        try {
            new PCMessageClient().getConfigDBPort();
            fail("reply is not a list");
        } catch (final CommunicationException expected) {
        }
    }

    @Test
    public void sendReqToPCIsTrueOnlyOnAckOk() {
        reply = ack(PCMessage.Ack.ACK_OK);
        assertTrue(new PCMessageClient().sendReqToPC(REQUEST));
        reply = ack(PCMessage.Ack.ACK_NOK);
        assertFalse(new PCMessageClient().sendReqToPC(REQUEST));
        // An empty registered list is neither ACK_OK nor ACK_NOK, and it still counts as a
        // failure.
        reply = registered();
        assertFalse(new PCMessageClient().sendReqToPC(REQUEST));
    }
}
