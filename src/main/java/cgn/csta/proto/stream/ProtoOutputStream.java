/*
 * Writes Protocol Buffers messages as frames that ProtoInputStream reads back: a four-byte
 * big-endian length header, then the serialized bytes, both sent to the wrapped stream with no
 * buffering or flush of their own.
 */
package cgn.csta.proto.stream;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.io.OutputStream;

public class ProtoOutputStream<T extends AbstractMessageLite> extends OutputStream {

    private OutputStream outputStream;

    public ProtoOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void write(int b) throws IOException {
        outputStream.write(b);
    }

    protected void writeMessage(byte[] msg) throws IOException {
        if (outputStream != null) {
            int length = msg.length;
            //write four bytes of the length to the socket
            byte[] header = new byte[4];
            // Splits the length most significant byte first, e.g. 300 becomes 00 00 01 2C; no size
            // cap is applied here, but the reader rejects bodies over 200 KiB.
            header[0] = (byte) ((length & 0xFF000000) >> 24);
            header[1] = (byte) ((length & 0x00FF0000) >> 16);
            header[2] = (byte) ((length & 0x0000FF00) >> 8);
            header[3] = (byte) (length & 0x000000FF);
            outputStream.write(header);

            outputStream.write(msg);
            return;
        }

        throw new IOException();
    }

    /**
     * Serializes through toByteArray and frames the result with the byte-array overload.
     */
    public void writeMessage(T msg) throws IOException {
        writeMessage(msg.toByteArray());
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
