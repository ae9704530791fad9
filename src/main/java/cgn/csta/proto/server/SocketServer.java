package cgn.csta.proto.server;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * Accept loop. Each accepted socket gets its own Connection thread, registered with
 * connectionRegister.
 */
public class SocketServer extends Thread {

    private static Logger logger = Logger.getLogger(SocketServer.class);

    /** Port na kojem prati. */
    private final int serverPort;

    /** Mrezni utikac na kojem prati nove veze. */
    private ServerSocket serverSocket = null;

    /**
     * Objekt koji registrira nove veze.
     */
    private final ConnectionRegisterable connectionRegister;
    private final Class<? extends AbstractMessageLite> msgClass;

    public SocketServer(final int port, final ConnectionRegisterable connectionRegister,
            final Class<? extends AbstractMessageLite> msgClass) {
        super("SocketServer");
        serverPort = port;
        this.connectionRegister = connectionRegister;
        this.msgClass = msgClass;

        try {
            serverSocket = new ServerSocket(serverPort);
            // accept wakes every 500 ms, so stopListening takes effect within about half a second.
            serverSocket.setSoTimeout(500);
        } catch (final IOException e) {
            logger.error("Could not listen on port: " + serverPort, e);
            // Failing to bind the port terminates the whole JVM with status -1.
            System.exit(-1);
        }
    }

    /** Nadzor da li je pokrenut. */
    volatile boolean listening = true;

    /**
     * Prekini osluskivati dolazne konekcije.
     */
    public void stopListening() {
        listening = false;
    }

    @Override
    public void run() {
        // Prati serverSocket
        // Za svaku novu vezu, inicijaliziraj novu Connection dretvu
        while (listening) {
            // Connections already started are not stopped when listening ends; MainThread.close
            // stops them.
            try {
                // Cekaj dolazni zahtjev za vezom
                final Socket socket = serverSocket.accept();
                // Inicijaliziraj vezu sa dretvom `connectionRegister`
                final Connection<? extends AbstractMessageLite> connection =
                        new Connection<>(socket, connectionRegister, msgClass);
                // Pokreni vezu
                connection.start();
            } catch (final SocketTimeoutException e) {
            } catch (final IOException e) {
                logger.error("IOException in SocketServer's accept.", e);
            } catch (final Throwable t) {
                logger.error("", t);
            }
        }

        // OPusti mrezni utikac
        try {
            serverSocket.close();
        } catch (final IOException e) {
            logger.error("IOException in server socket close.", e);
        }
    }

    /**
     * Returns the actually bound port, which differs from the requested one when port 0 asked for
     * an ephemeral port.
     */
    public int getPort() {
        if (serverSocket == null) {
            return -1;
        }
        return serverSocket.getLocalPort();
    }
}
