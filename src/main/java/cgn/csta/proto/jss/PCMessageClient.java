/*
 * Talks to the PC service on the loopback address. Each request opens a new
 * ProtoClient<PCMessage.PCM>, writes one message, reads one reply and closes. getRegisteredPorts
 * turns the registered-list reply into a map from process name to admin port. getConfigDBPort
 * takes the "configdb" entry from that map. sendReqToPC reduces any reply to true only for an ACK
 * carrying ACK_OK.
 */
package cgn.csta.proto.jss;

import cgn.csta.proto.client.ProtoClient;
import cgn.csta.proto.exception.CommunicationException;
import cgn.jss.process.PCMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Poslati PC request prema JSS ili pribaviti odgovor iz JSS.
 */
public class PCMessageClient {

    private static final Logger logger = Logger.getLogger(PCMessageClient.class);

    private final String host;

    private final int port;

    /**
     * Connect attempts per request, one second apart.
     */
    private final int attempts = 20;

    public PCMessageClient() {
        super();
        this.host = "127.0.0.1";
        // The port is read once here, so later changes to the system property do not reach this
        // instance.
        this.port = getPCPort();
    }

    private int getPCPort() {
        // An unset property gives 9912, and so does a value that fails to parse. For example "abc"
        // logs the NumberFormatException and the method still returns 9912.
        final String pv = System.getProperty("cgn.jss.process.ServerPort", "9912");
        int sp = 9912;
        try {
            sp = Integer.parseInt(pv);
        } catch (final NumberFormatException nfe) {
            logger.error("getPCPort(): invalid ServerPort ('" + pv + "'). ", nfe);
        }
        return sp;
    }

    /**
     * Posalji request prema JSS-u i vrati odgovor.
     * @param request PC zahtjev
     * @return odgovor ili null u slucaju da odgovora nema
     * @throws CommunicationException u slucaju komunikacijskog problema
     */
    private PCMessage.PCM sendMessage(final PCMessage.PCM request) throws CommunicationException {
        logger.trace("sendMessage()" + request.getMessageType());
        // If all 20 connect attempts fail, the result is a CommunicationException instead of an
        // IOException.
        final ProtoClient<PCMessage.PCM> connection = initializeConnection();
        try {
            connection.writeToSocket(request);
            PCMessage.PCM response = connection.readFromSocket();
            // Up to five more reads, 30 ms apart, while the reply is null; a reply that is still
            // null is returned to the caller.
            int attempt = 5;
            while (response == null && attempt > 0) {
                try {
                    Thread.sleep(30);
                } catch (final InterruptedException ie) {
                }
                response = connection.readFromSocket();
                attempt--;
            }
            connection.closeConnection();
            return response;
        } catch (final IOException ex) {
            logger.error("sendMessage() ", ex);
            connection.closeConnection();
            // Closed first, then wrapped, so callers only have to handle CommunicationException.
            throw new CommunicationException(ex);
        }
    }

    private ProtoClient<PCMessage.PCM> initializeConnection() throws CommunicationException {
        logger.trace("initializeConfigDB()");
        final ProtoClient<PCMessage.PCM> connection =
            new ProtoClient<>(port, host, PCMessage.PCM.class);
        int attempt = attempts;
        // Ends on the first successful initConnection or after the last attempt; each failure
        // waits one second, about 20 seconds in all.
        while (attempt > 0 && !connection.isInitialized()) {
            try {
                connection.initConnection();
            } catch (final IOException ex) {
                // Logs only on the last failed attempt.
                if (--attempt == 0) {
                    logger.error("initialize pc connection unsuccessful " + attempts + " times", ex);
                }
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                    logger.info("", e);
                }
            }
        }
        if (!connection.isInitialized()) {
            throw new CommunicationException("No connection to pc");
        }
        return connection;
    }

    /**
     * Pribavi vrijednost porta za ConfigDB pomocu komande prema PC.
     * @return port za ConfigDB
     * @throws cgn.csta.proto.exception.CommunicationException
     */
    public int getConfigDBPort() throws CommunicationException {
        logger.trace("getConfigDBPort()");
        final Map<String, Integer> ports = getRegisteredPorts();
        // Map.get returns null when no process registered under "configdb", and that case becomes
        // an exception instead of an unboxing error.
        if (ports.get("configdb") == null) {
            throw new CommunicationException("configdb port not found.");
        }
        // Also published as the configdb.port system property, so other code in the same JVM can
        // read it after this call.
        System.setProperty("configdb.port", Integer.toString(ports.get("configdb")));
        return ports.get("configdb");
    }

    public Map<String, Integer> getRegisteredPorts() throws CommunicationException {
        logger.trace("getRegisteredPorts()");
        // A fresh map for each call; nothing is cached between requests.
        final Map<String, Integer> ports = new HashMap<>();
        final PCMessage.PCM request = PCMessage.PCM.newBuilder()
            .setMessageType(PCMessage.MessageType.PC_GET_REGISTERED_LIST).build();
        final PCMessage.PCM response = sendMessage(request);
        // Any other reply type becomes a CommunicationException that names the type received.
        if (response.getMessageType().equals(PCMessage.MessageType.PC_REGISTERED_LIST)) {
            for (PCMessage.Register register : response.getRegisteredList().getRegisteredList()) {
                // A process name listed twice keeps the admin port of its last entry, since
                // HashMap.put replaces the earlier value.
                ports.put(register.getProcessName(), register.getAdminPort());
            }
            return ports;
        } else {
            throw new CommunicationException("Unexpected response: " + response.getMessageType());
        }
    }

    /**
     * Send request to PC and check its ACK response.
     * @param msg request
     * @return true if a positive ACK is received, otherwise false
     */
    public boolean sendReqToPC(final PCMessage.PCM msg) {
        boolean result = false;
        try {
            PCMessage.PCM response = sendMessage(msg);
            // A null reply and a reply of any type other than PC_ACK are both treated as no ACK,
            // so the result stays false.
            if (response == null || response.getMessageType() != PCMessage.MessageType.PC_ACK) {
                logger.info("sendToPC(): no ACK response received.");
            } else {
                // hasAck is checked first, so a PC_ACK without an ack field counts as negative.
                if (response.hasAck() && response.getAck() == PCMessage.Ack.ACK_OK) {
                    logger.info("sendToPC(): positive ACK response received.");
                    result = true;
                } else {
                    logger.info("sendToPC(): negative ACK response received.");
                }
            }
        } catch (final CommunicationException ex) {
            // Connection failures are logged and turned into false instead of being passed on.
            logger.error("sendToPC(): cannot connect to JSS.", ex);
        }

        return result;
    }
}
