package cgn.csta.proto.exception;

import java.io.IOException;

/**
 * The stream ended before a message header; Connection takes it as the client ending the session.
 */
public class NoMessageException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoMessageException(final String message) {
        super(message);
    }
}
