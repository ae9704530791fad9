/*
 * Sends one admin protobuf message per call to a port on the loopback address or a given host, and
 * can return the reply. Each call builds a new ProtoClient and connects it, trying up to 20 times
 * one second apart. It writes the request, reads the reply with up to five more reads 30 ms apart
 * while the reply is null, and closes the connection whether the call succeeds or fails.
 * Subclasses only supply the name used in log and error text.
 */
package cgn.csta.proto.admin;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.client.ProtoClient;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AdminClient {

    private static final Logger logger = Logger.getLogger(AdminClient.class);

    private final String host;

    private final int port;

    /**
     * With a one-second sleep after each failed connect, a port that never accepts costs about 20
     * seconds before the IOException.
     */
    private final int attempts = 20;

    /**
     * Read timeout in milliseconds. 25000 is also what ProtoClient.initConnection() sets by
     * itself, so a custom value is passed on only when it differs.
     */
    private int timeout = 25000;

    public AdminClient(final int port) {
        this(port, "127.0.0.1");
    }

    public AdminClient(final int port, final int timeout) {
        this(port, "127.0.0.1");
        // Assigned after the chained constructor has run, which leaves the field at its 25000
        // initializer.
        this.timeout = timeout;
    }

    public AdminClient(final int port, final String host) {
        super();
        this.host = host;
        this.port = port;
    }

    public AdminMessagesC.AdminMessage sendMessage(final AdminMessagesC.AdminMessage request) throws IOException {
        logger.trace("sendMessage()" + request.getMessageType());
        // No connection is kept between calls; each request pays for its own connect.
        final ProtoClient<AdminMessagesC.AdminMessage> connection = initializeConnection();
        try {
            connection.writeToSocket(request);
            AdminMessagesC.AdminMessage response = connection.readFromSocket();
            // The reply is null only if all six reads return null, and that null is returned to
            // the caller as is.
            int attempt = 5;
            while (response == null && attempt > 0) {
                try {
                    Thread.sleep(30);
                } catch (final InterruptedException ie) {
                }
                response = connection.readFromSocket();
                attempt--;
            }
            // Closed before returning, so a finished call leaves no open socket.
            connection.closeConnection();
            return response;
        } catch (final IOException ex) {
            logger.error("sendMessage() ", ex);
            // Closed here too before the same exception is rethrown unchanged.
            connection.closeConnection();
            throw ex;
        }
    }

    /**
     * Fire-and-forget: the connection is closed right after the write and nothing is read.
     */
    public void sendMessageWithoutResponse(final AdminMessagesC.AdminMessage request) throws IOException {
        logger.trace("sendMessage()" + request.getMessageType());
        final ProtoClient<AdminMessagesC.AdminMessage> connection = initializeConnection();
        try {
            connection.writeToSocket(request);
            connection.closeConnection();
        } catch (final IOException ex) {
            logger.error("sendMessage() ", ex);
            connection.closeConnection();
            throw ex;
        }
    }

    private ProtoClient<AdminMessagesC.AdminMessage> initializeConnection() throws IOException {
        logger.trace("initializeConfigDB()");
        final ProtoClient<AdminMessagesC.AdminMessage> connection =
                new ProtoClient<>(port, host, AdminMessagesC.AdminMessage.class);
        int attempt = attempts;
        // Ends on the first initConnection that succeeds, since that sets initialized, or when the
        // attempts run out.
        while (attempt > 0 && !connection.isInitialized()) {
            try {
                if (timeout != 25000) {
                    connection.initConnection(timeout);
                } else {
                    connection.initConnection();
                }
            } catch (final IOException ex) {
                // Logs only once, at the last failed attempt, not on every retry.
                if (--attempt == 0) {
                    logger.error("initialize " + getName() + " connection unsuccessful " + attempts + " times", ex);
                }
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                    logger.info("", e);
                }
            }
        }
        // Only true here after all attempts have failed.
        if (!connection.isInitialized()) {
            throw new IOException("No connection to " + getName());
        }
        return connection;
    }

    /**
     * Text used in the final connect-failure log and in the "No connection to" message.
     */
    protected abstract String getName();
}
