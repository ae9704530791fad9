/*
 * An admin client named "cbdriver" in logs and errors; each constructor passes its port, timeout
 * or host straight to AdminClient.
 */
package cgn.csta.proto.admin;

public class CBDriverClient extends AdminClient {

    public CBDriverClient(final int port) {
        super(port);
    }

    public CBDriverClient(final int port, final int timeout) {
        super(port, timeout);
    }

    public CBDriverClient(final int port, final String host) {
        super(port, host);
    }

    @Override
    protected String getName() {
        return "cbdriver";
    }

}
