/*
 * Checks that ProtoOutputStream writes PCM messages as frames and that ProtoInputStream reads them
 * back. It tries several frames in one stream and a frame delivered in small pieces, then the
 * three cases in which a read must fail. The frames helper writes through the real output stream
 * into memory, so each test reads exactly the bytes a sender would produce.
 */
package cgn.csta.proto.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgn.csta.proto.exception.NoMessageException;
import cgn.jss.process.PCMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class ProtoStreamTest {

    private static final PCMessage.PCM ACK = PCMessage.PCM.newBuilder()
            .setMessageType(PCMessage.MessageType.PC_ACK).setAck(PCMessage.Ack.ACK_OK).build();

    private static final PCMessage.PCM LIST = PCMessage.PCM.newBuilder()
            .setMessageType(PCMessage.MessageType.PC_REGISTERED_LIST)
            .setRegisteredList(PCMessage.RegisteredList.newBuilder().addRegistered(
                    PCMessage.Register.newBuilder().setProcessName("configdb").setAdminPort(9913)))
            .build();

    private static ProtoInputStream<PCMessage.PCM> in(final InputStream stream) {
        return new ProtoInputStream<>(stream, PCMessage.PCM.class);
    }

    private static byte[] frames(final PCMessage.PCM... messages) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ProtoOutputStream<PCMessage.PCM> out = new ProtoOutputStream<>(bytes);
        for (PCMessage.PCM message : messages) {
            out.writeMessage(message);
        }
        return bytes.toByteArray();
    }

    @Test
    public void messagesComeBackInOrder() throws IOException {
        final ProtoInputStream<PCMessage.PCM> in = in(new ByteArrayInputStream(frames(LIST, ACK)));
        assertEquals(LIST, in.readMessage());
        // Two frames in one buffer show that a read stops at the end of its own frame and leaves
        // the next one intact.
        assertEquals(ACK, in.readMessage());
    }

    @Test
    public void frameArrivingInSeveralReadsIsAssembled() throws IOException {
        // Each read gives at most three bytes, so the header and the body both come in pieces.
        final InputStream slow = new FilterInputStream(new ByteArrayInputStream(frames(LIST))) {
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                // Only the array form of read is narrowed; FilterInputStream's read(byte[]) also
                // passes through it.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        // Passing shows that the reader keeps reading until the header and body are both complete,
        // rather than relying on one read.
        assertEquals(LIST, in(slow).readMessage());
    }

    @Test
    public void badFramesAreRefused() throws IOException {
        try {
            // With no bytes at all the reader must throw NoMessageException, which marks an ended
            // session, not some other IOException.
            in(new ByteArrayInputStream(new byte[0])).readMessage();
            fail("empty stream");
        } catch (final NoMessageException expected) {
        }
        // Read as a big-endian length, the first four bytes give 3*65536 + 32*256 + 1 = 204801,
        // one more than the 204800 bytes of 200 KiB. The array holds all 204801 body bytes after
        // the header, so only the length check can refuse the frame.
        final byte[] tooLong = Arrays.copyOf(new byte[] {0, 3, 32, 1}, 204805);
        try {
            in(new ByteArrayInputStream(tooLong)).readMessage();
            fail("frame over 200 KiB");
        } catch (final IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("too long 204801"));
        }
        final byte[] whole = frames(LIST);
        try {
            // Dropping two bytes leaves the header whole, so the read fails on a short body
            // instead of raising NoMessageException.
            in(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 2))).readMessage();
            fail("truncated body");
        } catch (final IOException expected) {
            assertEquals("unexpected end of stream", expected.getMessage());
        }
    }
}
