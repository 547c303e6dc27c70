/*
 * Feeds little-endian 32-bit words into a UIA input stream and decodes them with the decoder the
 * solution registers under its logger name. A header word carries the type from bit 27 up and the
 * record length in bytes in its low bits; the next word carries the event id from bit 16 up and
 * the sequence number below it. The tests cover a split record, incomplete data and a length that
 * is too short.
 */
package com.ti.dvt.energytrace.uia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class LoggerDecoderTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * stream.
     */
    InputStream in = new InputStream();

    /** The decoder as the plug-in registers it at start. */
    ILoggerDecoder decoder() throws Exception {
        Endpoint endpoint = new Endpoint("EnergyTrace", PowerAnalysisSolution.LOGGER_NAME, null);
        return SessionManager.getDefault().getLoggerDecoderFactory(PowerAnalysisSolution.LOGGER_NAME)
            .createInstance(endpoint);
    }

    void write(int... words) {
        ByteBuffer buffer = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int word : words) {
            buffer.putInt(word);
        }
        in.write(buffer.array(), 0, buffer.capacity());
    }

    @Test
    public void decodesARecordAfterASplitWord() throws Exception {
        ILoggerDecoder decoder = decoder();
        // A two-word record of type 0x1f comes first. Since 8 + 20 bytes are written and none
        // remain at the end, decoding it must consume exactly these two words, so the next decode
        // starts at the 20-byte record.
        write(0x1f << 27 | 8 << 16, 0xdead);
        // A length of 20 bytes covers the two header words plus three arguments, so the payload is
        // 20 - 8 = 12 bytes. The event id is 1 and the sequence number is 7.
        write(20, 1 << 16 | 7, 100, 2000000, 3000);

        assertEquals(0x1f, decoder.decode(in).type);
        EventRecord record = decoder.decode(in);
        assertEquals(1, record.eventID);
        assertEquals(7, record.sequenceNum);
        assertEquals(20, record.recLength);
        assertEquals(12, record.payloadSize);
        assertArrayEquals(new long[] { 100, 2000000, 3000 }, record.args);
        assertEquals(0, in.available());
    }

    @Test
    public void waitsForTheWholeRecordAndRejectsACorruptLength() throws Exception {
        ILoggerDecoder decoder = decoder();
        try {
            decoder.decode(in);
            fail("no data");
        } catch (InsufficientDataException e) {
        }
        // The header promises 20 bytes but only 8 are present. Decoding must throw and leave those
        // 8 bytes unread, so that the three words written next complete the record.
        write(20, 1 << 16);
        try {
            decoder.decode(in);
            fail("half a record");
        } catch (InsufficientDataException e) {
        }
        assertEquals(8, in.available());
        write(1, 2, 3);
        assertEquals(3, decoder.decode(in).args.length);

        // A length of 2 is shorter than the header itself. This fails at once with a
        // RuntimeException rather than waiting for more data.
        write(2, 0);
        try {
            decoder.decode(in);
            fail("length shorter than a word");
        } catch (RuntimeException e) {
            assertEquals("Corrupted data.", e.getMessage());
        }
    }
}
