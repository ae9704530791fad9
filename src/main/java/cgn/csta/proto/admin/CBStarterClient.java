/*
 * An admin client fixed to port 8912 on the loopback address, named "CBStarter" in errors.
 */
package cgn.csta.proto.admin;

public class CBStarterClient extends AdminClient {

    public CBStarterClient() {
        super(8912);
    }

    @Override
    protected String getName() {
        return "CBStarter";
    }
}
