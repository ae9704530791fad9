package cgn.csta.proto.exception;

import java.io.IOException;

/**
 * No connection to a peer, a failed exchange or an unexpected reply.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(final String message) {
        super(message);
    }

    public CommunicationException(final IOException cause) {
        super(cause);
    }
}
