package cgn.csta.proto.server;

/**
 * SocketClient calls getNumber for its thread name, and registers itself only while realRun runs.
 */
public interface ConnectionRegisterable {

    /**
     * Dodaj novu vezu u listu postojecih.
     * @param connection nova veza.
     */
    void addConnection(SocketClient connection);

    /**
     * Ukloni vezu iz liste postojecih.
     * @param connection veza za uklanjanje.
     */
    void removeConnection(SocketClient connection);

    /**
     * Dohvati sljedeci (idući) broj za vezu.
     * @return sljedeci (idući) broj za vezu.
     */
    int getNumber();

}
