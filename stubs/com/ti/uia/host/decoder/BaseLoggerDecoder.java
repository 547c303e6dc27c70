/* Stand-in for the UIA host library's base logger decoder (stubs/): common plumbing for
   decoders that turn target words into event records. */
package com.ti.uia.host.decoder;

import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;
import com.ti.uia.host.core.TargetWordDecoder;

import java.util.Arrays;

/** Base class of logger decoders; subclasses decode one record into a given EventRecord. */
public abstract class BaseLoggerDecoder implements ILoggerDecoder {
    protected TargetWordDecoder dec;
    protected int wordSize = 4;
    protected int maxArgs = 8;

    /** A read cursor over a byte array, decoding target words with the decoder's settings. */
    public static class ByteBuffer {
        private final BaseLoggerDecoder decoder;
        private byte[] buff;
        private int offset;
        private int pos;

        public ByteBuffer(BaseLoggerDecoder decoder) {
            this(decoder, 0);
        }

        public ByteBuffer(BaseLoggerDecoder decoder, int size) {
            this.decoder = decoder;
            this.buff = new byte[size];
        }

        /** Grows the buffer to at least {@code n} bytes and rewinds to offset 0. */
        public void checkCapacity(int n) {
            if (buff.length < n) {
                buff = Arrays.copyOf(buff, n);
            }
            offset = 0;
            pos = 0;
        }

        public byte[] getBuff() {
            return buff;
        }

        public int getOffset() {
            return offset;
        }

        /** Wraps {@code buff}; reads start at {@code offset}. */
        public void init(byte[] buff, int offset) {
            this.buff = buff;
            this.offset = offset;
            this.pos = offset;
        }

        /** Reads one unsigned target word at the read position and advances past it. */
        public int readInt() {
            int v = (int) decoder.dec.decodeBytes(buff, pos, decoder.wordSize, false);
            pos += decoder.wordSize;
            return v;
        }
    }

    public void setDec(TargetWordDecoder d) {
        this.dec = d;
    }

    /** Returns {@code (value >> shift) & mask}. */
    protected int mask(int value, int mask, int shift) {
        return (value >> shift) & mask;
    }

    @Override
    public EventRecord decode(InputStream in) throws InsufficientDataException {
        EventRecord rec = new EventRecord();
        decode(rec, in);
        return rec;
    }

    @Override
    public EventRecord decode(byte[] buff, int offset) throws InsufficientDataException {
        EventRecord rec = new EventRecord();
        decode(rec, buff, offset);
        return rec;
    }

    /** Decodes one record from the stream into {@code rec}; returns the bytes consumed. */
    public abstract int decode(EventRecord rec, InputStream in) throws InsufficientDataException;

    /** Decodes one record from {@code buff} at {@code offset} into {@code rec}; returns its length. */
    public abstract int decode(EventRecord rec, byte[] buff, int offset) throws InsufficientDataException;
}
