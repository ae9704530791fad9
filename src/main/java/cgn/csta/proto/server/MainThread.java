package cgn.csta.proto.server;

import com.google.protobuf.AbstractMessageLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Drains every connection's inbound messages through the MessageHandler and queues the replies.
 * The SocketServer starts in the constructor, so clients can connect and queue messages before
 * run() begins.
 */
public class MainThread<T extends AbstractMessageLite> extends Thread implements ConnectionRegisterable {

    private static final Logger logger = Logger.getLogger(MainThread.class);

    /**
     * Lista postojecih veza sa klijentima.
     */
    private List<SocketClient> connections;

    private volatile boolean shouldStop = false;

    private boolean running;

    /**
     * Objekt koji prati nove veze.
     */
    private SocketServer socketServer;

    private int adminPort;

    private MessageHandler<T> messageHandler;

    private int connectionNum = 0;

    /**
     * The handler is assigned after the delegated constructor has already started the
     * SocketServer.
     */
    public MainThread(final String name, final MessageHandler<T> messageHandler, final int port, final Class<T> msgClass) {
        this(name, port, msgClass);
        this.messageHandler = messageHandler;
    }

    public MainThread(final String name, final int port, final Class<T> msgClass) {
        super(name);
        adminPort = port;
        // Set connections list
        connections = Collections.synchronizedList(new ArrayList<SocketClient>());

        // Inicijaliziraj SocketServer
        socketServer = new SocketServer(adminPort, this, msgClass);

        logger.info("Starting SocketServer");
        socketServer.start();
    }

    public void setMessageHandler(final MessageHandler<T> messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public void addConnection(final SocketClient connection) {
        connections.add(connection);
    }

    @Override
    public void removeConnection(final SocketClient connection) {
        // A connection that ended with messages still unhandled is left for handleMessages to remove.
        if (((Connection<?>) connection).isInListEmpty()) {
            connections.remove(connection);
        }
    }

    public void stopSmoothly() {
        shouldStop = true;
    }

    @Override
    public void run() {

        // Without a handler, run returns at once while the SocketServer keeps accepting.
        if (messageHandler == null) {
            logger.error("MessageHandler hasn't set.");
            return;
        }

        // A Throwable ends one pass and the outer loop starts another. Only stopSmoothly or an
        // interrupt ends the thread.
        while (!shouldStop) {
            try {
                // Inicijalizacija resursa
                init();

                // Glavna petlja
                boolean stop = false;
                while (!shouldStop && !stop) {
                    loopStep();
                    try {
                        // The 10 ms pause plus a connection's 50 ms read timeout bounds how long a
                        // reply waits before it is sent.
                        Thread.sleep(10);
                    } catch (final InterruptedException e) {
                        logger.error("mainLoop interrupted: " + e);
                        stop = true;
                        // close() below stops the SocketServer for good, so the thread ends too.
                        shouldStop = true;
                    }
                }

                // Otpusti sve resurse koje je dretva alocirala
                close();
            } catch (final Throwable t) {
                logger.error("run(): Exception:", t);
            }
        }
    }

    protected void loopStep() {
        handleMessages();
    }

    protected void close() {
        if (socketServer != null) {
            socketServer.stopListening();
        }

        // Stopiraj sve postojece konekcije
        for (SocketClient socketClient : connections) {
            socketClient.stopSmoothly();
        }

        // Izbrisi veze
        connections.clear();

        logger.info("MainThread.run() exit.");
        // Cleared only here; nothing shown reads it.
        running = false;
    }

    protected void init() {
        running = true;
        logger.info("MainThread.realRun() entry.");

    }

    /**
     * Obrada dolaznih poruka iz inList-e. Za svaku poruku se gradi odgovor i, ako postoji, dodaje se u outList.
     */
    @SuppressWarnings("unchecked")
    protected void handleMessages() {
        // Iterating a synchronizedList requires holding its monitor; addConnection and
        // removeConnection block meanwhile. Each connection is drained fully, with the handler
        // called under this lock.
        synchronized (connections) { // Za svaku vezu sa klijentom
            for (Iterator<SocketClient> it = connections.iterator(); it.hasNext();) {
                SocketClient socketClient = it.next();
                // Works because SocketServer registers only Connection instances.
                Connection<T> connection = (Connection<T>) socketClient;
                // Varijabla koja sprema primljene poruke
                T configMsg = connection.getInMessage();
                // Dokle ima dolaznih poruka
                while (configMsg != null) {
                    // Pripremi izlaznu poruku
                    T response = messageHandler.handleMessage(configMsg);
                    if (response != null) {
                        // Dodaj poruku u listu za slanje
                        connection.addOutMessage(response);
                    }

                    // Dohvati iduću poruku
                    configMsg = connection.getInMessage();
                }
                if (!connection.isAlive()) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public int getNumber() {
        // Post-increment, so the first connection is numbered 0.
        return connectionNum++;
    }

    public int getPort() {
        return socketServer.getPort();
    }

}
