package cgn.csta.proto.server;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.exception.NoMessageException;
import cgn.csta.proto.stream.ProtoInputStream;
import cgn.csta.proto.stream.ProtoOutputStream;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Thread for one client socket. Each pass tries to read one message into inList, then sends one
 * from outList. Other threads drain inList and fill outList through the locked accessors.
 */
public class Connection<T extends AbstractMessageLite> extends SocketClient {

    private static Logger logger = Logger.getLogger(Connection.class);

    /**
     * Lista primljenih poruka koje treba obraditi.
     */
    private LinkedList<T> inList;

    /**
     * Lista poruka koje je potrebno poslati klijentu.
     */
    private LinkedList<T> outList;

    /**
     * Lock za inList.
     */
    private final Object inLock = new Object();

    /**
     * Lock za outList.
     */
    private final Object outLock = new Object();

    /**
     * Mrezni utikac spojen s klijentom.
     */
    protected final Socket mySocket;

    private final Class<T> msgClass;

    /**
     * Inicijaliziraj novu instancu Connection dretve.
     *
     * @param s veza sa klijentom.
     * @param connectionRegisterable objekt za registraciju veze.
     * @param msgClass class of message that this connection handles
     */
    public Connection(final Socket s, final ConnectionRegisterable connectionRegisterable,
            final Class<T> msgClass) {
        super(connectionRegisterable);
        mySocket = s;
        logger.info("Connection started with: " + s.toString());
        // Set message lists
        inList = new LinkedList<>();
        outList = new LinkedList<>();

        // The 50 ms read timeout keeps read() from blocking. The loop can then send queued replies
        // and notice shouldQuit within about 50 ms, even when the client is silent. If setting it
        // fails, reads block and queued replies wait for the next incoming message.
        try {
            // Set the socket timeout to 50 milliseconds
            s.setSoTimeout(50);
        } catch (final SocketException e) {
            logger.error("Failed seting timeout on socket " + s.toString());
        }

        this.msgClass = msgClass;
    }

    /**
     * Cita jedan message iz ulaznog streama i dodaje ga u inList.
     */
    private void read() {
        try {
            final InputStream is = mySocket.getInputStream();
            final ProtoInputStream<T> reader = new ProtoInputStream<>(is, msgClass);
            final T msg = reader.readMessage();

            logger.debug("Received message from " + mySocket + ": " + getMessageString(msg));
            synchronized (inLock) {
                inList.addLast(msg);
            }
        } catch (final NoMessageException e) {
            // No message on the stream is treated as the client ending the session.
            stopSmoothly();
        } catch (final SocketTimeoutException e) {
            // Timeout is the normal idle case: nothing arrived, and the loop goes on to write().
            logger.trace("Socket read timeout.");
        } catch (final SocketException e) {
            logger.info("Socket is closed.", e);
            stopSmoothly();
        } catch (final IOException e) {
            logger.error("Error: can't read message.", e);
            stopSmoothly();
        }
    }

    /**
     * Jednu poruku iz liste poruka za slanje posalji klijentu.
     */
    private void write() {
        T msg = null;
        // Only the dequeue holds outLock. The network write happens outside it, so addOutMessage
        // is not held up by a slow client.
        synchronized (outLock) {
            if (outList.isEmpty()) {
                return;
            } // Ako je lista prazna
            msg = outList.pollFirst();
        }

        // addOutMessage accepts null, and LinkedList stores it; such an entry is dropped here.
        if (msg == null) {
            return;
        }

        logger.debug("Sending message to " + this.mySocket + ": " + getMessageString(msg));
        try {
            final OutputStream os = mySocket.getOutputStream();
            final ProtoOutputStream<T> writer = new ProtoOutputStream<>(os);
            writer.writeMessage(msg);
        } catch (final SocketException e) {
            logger.error("Can't write message, socket is closed.", e);
            stopSmoothly();
        } catch (final IOException e) {
            // Other write errors lose this message but keep the connection running.
            logger.error("Error: can't write message:" + e.toString() + "\n");
        }
    }

    /**
     * Odredi je li lista primljenih poruka prazna.
     * <p>
     * Ova metoda je sinkronizirana nad `inLock`.
     * </p>
     *
     * @return <code>true</code> ako je lista prazna.
     */
    public boolean isInListEmpty() {
        synchronized (inLock) {
            return inList.isEmpty();
        }
    }

    /**
     * Odredi je li lista poruka za slanje prazna.
     * <p>
     * Ova metoda je sinkronizirana nad `outLock`.
     * </p>
     *
     * @return <code>true</code> ako je lista prazna.
     */
    public boolean isOutListEmpty() {
        synchronized (outLock) {
            return outList.isEmpty();
        }
    }

    /**
     * Dodaj poruku u listu poruka za slanje.
     * <p>
     * Ova metoda je sinkronizirana nad `outLock`.
     * </p>
     * @param am poruka za slanje.
     */
    public void addOutMessage(final T am) {
        // Does not send; the message goes out on a later pass of realRun, one per pass.
        synchronized (outLock) {
            outList.addLast(am);
        }

    }

    /**
     * Vrati prvu poruku u listi primljenih poruka i obrisi je iz liste.
     * <p>
     * Ova metoda je sinkronizirana nad `inLock`.
     * </p>
     * @return prva poruka iz liste primljenih poruka.
     */
    public T getInMessage() {
        // Returns null when the list is empty; handleMessages relies on that to stop draining.
        synchronized (inLock) {
            return inList.pollFirst();
        }
    }

    /**
     * At most one message is sent per pass, and each pass may wait up to 50 ms in read(). Ten
     * queued replies to an idle client can therefore take about 500 ms.
     */
    @Override
    public void realRun() {
        // Ako pri poceku ima poruka za slanje, posalji jednu
        write();

        // Messages still in outList when shouldQuit is set are never sent.
        while (!shouldQuit) {
            logger.trace("realRun loop");
            // Primi poruku od korisnika, u slucaju da nije stigla (timeout) nastavi dalje
            read();

            // Posalji poruke ako je potrebno
            write();
        }

        // After the socket is closed, SocketClient.run deregisters this connection.
        try {
            // Zatvori mrezni utikac
            mySocket.close();
            logger.info("Connection closed with: " + mySocket.toString());
        } catch (final IOException ex) {
            logger.info("Can't close connection with " + mySocket.toString(), ex);
        }
    }

    /**
     * GET_LOG_RESPONSE bodies are reduced to their type in debug logs; other messages are logged
     * in full.
     */
    private String getMessageString(final T msg) {
        if (msg instanceof AdminMessagesC.AdminMessage) {
            final AdminMessagesC.AdminMessage adminMessage = (AdminMessagesC.AdminMessage) msg;
            if (adminMessage.getMessageType().equals(AdminMessagesC.MessageType.GET_LOG_RESPONSE)) {
                return "message_type: GET_LOG_RESPONSE";
            }
        }
        return msg.toString();
    }

}
