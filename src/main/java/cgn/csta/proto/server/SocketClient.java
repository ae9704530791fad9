/*
 * Base class for per-connection threads. run registers the thread with its ConnectionRegisterable,
 * runs realRun, and unregisters in a finally block, so removal happens even when realRun throws.
 * stopSmoothly only sets the volatile shouldQuit flag, which subclass loops poll.
 */
package cgn.csta.proto.server;

import org.apache.log4j.Logger;

public abstract class SocketClient extends Thread {

    /** Objekt koji prihvaca nove veze. */
    protected final ConnectionRegisterable connectionRegisterable;

    protected volatile boolean shouldQuit = false;

    private static final Logger logger = Logger.getLogger(SocketClient.class);

    public SocketClient(final ConnectionRegisterable connectionRegisterable) {
        // getNumber runs during construction, so each client takes the registrar's next number for
        // its thread name.
        super("SocketClient-" + connectionRegisterable.getNumber());
        this.connectionRegisterable = connectionRegisterable;
    }

    @Override
    public final void run() {
        if (connectionRegisterable != null) {
            connectionRegisterable.addConnection(this);
            try {
                realRun();
            } finally {
                connectionRegisterable.removeConnection(this);
            }
        } else {
            realRun();
        }
    }

    protected abstract void realRun();

    public void stopSmoothly() {
        logger.trace("stopSmoothly()");
        shouldQuit = true;
    }

}
