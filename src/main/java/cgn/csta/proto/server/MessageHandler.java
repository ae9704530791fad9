package cgn.csta.proto.server;

import com.google.protobuf.AbstractMessageLite;

/**
 * Called on the MainThread thread. A null reply means nothing is queued for the client.
 */
public interface MessageHandler<T extends AbstractMessageLite> {

    /**
     *
     * @param incoming primljena poruka
     * @return odgovor ili null ako ga ne zelimo
     */
    T handleMessage(T incoming);

}
