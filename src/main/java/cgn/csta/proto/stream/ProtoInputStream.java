/*
 * Reads length-framed Protocol Buffers messages from a wrapped stream, where each frame is a
 * four-byte big-endian length followed by that many body bytes. readMessage pulls one whole frame
 * through readMessageByteArray and turns the body into a T by reflectively calling the static
 * parseFrom(byte[]) of msgClass. read and close pass straight through to the wrapped stream, so
 * any raw read() consumes bytes that the framing would otherwise count.
 */
package cgn.csta.proto.stream;

import cgn.csta.proto.exception.NoMessageException;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 *
 * @param <T> is the class of Protocol Buffers to be transferred.
 */
public class ProtoInputStream<T extends AbstractMessageLite> extends InputStream {

    private InputStream inputStream;
    private static Logger logger = Logger.getLogger(ProtoInputStream.class);
    /**
     * Must name a class with a public static parseFrom(byte[]); this is only checked when
     * readMessage runs.
     */
    final private Class<T> msgClass;

    public ProtoInputStream(InputStream inputStream, Class<T> clazz) {
        this.msgClass = clazz;
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    protected byte[] readMessageByteArray() throws IOException {
        if (inputStream != null) {
            //read all four bytes from the socket
            byte[] header = new byte[4];
            // A -1 here means the stream ended before any header byte arrived and is reported as
            // NoMessageException, while an end partway through a frame raises a plain IOException.
            int readBytes = inputStream.read(header, 0, 4);
            if(readBytes< 0) {
                logger.error("Socket read: -1.");
                throw new NoMessageException("Socket read: -1.");
            }
            // The header too may come in pieces.
            while (readBytes < 4) {
                int nextBytes = inputStream.read(header, readBytes, 4 - readBytes);
                if (nextBytes < 0) {
                    throw new IOException("unexpected end of stream");
                }
                readBytes += nextBytes;
            }

            //transform four bytes into a length
            long length = ((long) (0xff & header[0]) << 24) + ((0xff & header[1]) << 16)
                    + ((0xff & header[2]) << 8) + (0xff & header[3]);

            //check for a valid length (200 KiB max.)
            if (length > 200 * 1024) {
                throw new IOException("invalid message (too long " + length + ")");
            }

            //read the rest of the message
            byte[] body = new byte[(int) length];
            readBytes = inputStream.read(body, 0, (int) length);
            if (readBytes < 0) {
                throw new IOException("unexpected end of stream");
            }
            // Loops until the body is full; a zero length skips the loop and returns an empty
            // array.
            while (readBytes != length) {
                int nextBytes = inputStream.read(body, readBytes, (int)length-readBytes);
                if (nextBytes < 0) {
                    throw new IOException("unexpected end of stream");
                }
                readBytes += nextBytes;
            }
            return body;
        }

        throw new IOException();
    }

    public T readMessage() throws IOException {
        try {
            //get the parsefrom method to create a ProtoBuffers message
            Method method = msgClass.getMethod("parseFrom", byte[].class);
            byte[] msgByteArray = readMessageByteArray();
            if (msgByteArray != null) {
                return (T) method.invoke(null, msgByteArray);
            }
            logger.info("In message was null.");
        } catch (NoSuchMethodException ex) {
            logger.error("", ex);
        } catch (IllegalAccessException ex) {
            logger.error("", ex);
        } catch (InvocationTargetException ex) {
            logger.error("", ex);
        }
        // Every caught reflection failure, including a parse error wrapped in
        // InvocationTargetException, is logged and ends here as an IOException with no message.
        throw new IOException();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
