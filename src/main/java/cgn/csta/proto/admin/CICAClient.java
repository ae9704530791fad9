/*
 * An admin client named "CICA" in errors; the port and optional host go to AdminClient, and the
 * timeout stays at 25000 ms.
 */
package cgn.csta.proto.admin;

public class CICAClient extends AdminClient {

    public CICAClient(final int port) {
        super(port);
    }

    public CICAClient(final int port, final String host) {
        super(port, host);
    }

    @Override
    protected String getName() {
        return "CICA";
    }
}
