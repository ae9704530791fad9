/*
 * Wraps one TCP socket that carries protobuf messages of a single class through ProtoInputStream
 * and ProtoOutputStream. The caller builds it with host, port and message class, then calls one of
 * the initConnection forms to connect and build both streams. After that it writes and reads
 * messages and finally calls closeConnection, which drops the streams and socket and clears the
 * initialized flag, so the instance can be connected again.
 */
package cgn.csta.proto.client;

import cgn.csta.proto.stream.ProtoInputStream;
import cgn.csta.proto.stream.ProtoOutputStream;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ProtoClient<T extends AbstractMessageLite> {

    private Socket socket;

    private ProtoInputStream<T> is;

    private ProtoOutputStream<T> os;

    private int port;

    private String host;

    private boolean initialized = false;

    private static Logger log = Logger.getLogger(ProtoClient.class);

    private final Class<T> msgClass;

    public ProtoClient(final int port, final String host, final Class<T> msgClass) {
        this.port = port;
        this.host = host;
        this.msgClass = msgClass;
    }

    public void initConnection() throws IOException {
        socket = null;

        final InetSocketAddress ia = new InetSocketAddress(host, port);
        socket = new Socket();
        // No connect timeout is given here; the value set next applies to reads only.
        socket.connect(ia);
        socket.setSoTimeout(25000);

        is = new ProtoInputStream<>(socket.getInputStream(), msgClass);
        os = new ProtoOutputStream<>(socket.getOutputStream());

        // Set only after the socket and both streams exist, so a failure earlier leaves it false
        // and the callers' retry loops try again.
        initialized = true;

        log.info("Proto connection initialized " + host + ":" + port);

    }

    public void initConnection(final int customTimeout) throws IOException {
        socket = null;

        final InetSocketAddress ia = new InetSocketAddress(host, port);
        socket = new Socket();
        socket.connect(ia);
        // Same steps as initConnection(), but with the caller's read timeout in milliseconds.
        socket.setSoTimeout(customTimeout);

        is = new ProtoInputStream<>(socket.getInputStream(), msgClass);
        os = new ProtoOutputStream<>(socket.getOutputStream());

        initialized = true;

        log.info("Proto connection initialized " + host + ":" + port);
    }

    /**
     * Closes output, input, then socket. An IOException from any of them skips the later steps,
     * including clearing the initialized flag, and is only logged.
     */
    public void closeConnection() {
        try {
            if (os != null) {
                os.close();
                os = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            initialized = false;

        } catch (final IOException e) {
            log.error("", e);

        }
    }

    /**
     * The instance monitor keeps two threads from writing to the stream at once. This throws when
     * the client was never connected or has already been closed.
     */
    public synchronized void writeToSocket(final T message) throws IOException {
        if (socket == null) {
            throw new IOException("socket is null.");
        }

        os.writeMessage(message);
    }

    /**
     * Shares the monitor with writeToSocket, so a blocked read also holds up writes on this
     * instance.
     */
    public synchronized T readFromSocket() throws IOException {
        if (socket == null) {
            throw new IOException("adminSocket is null.");
        }
        return is.readMessage();
    }

    public boolean isInitialized() {
        return initialized;
    }
}
