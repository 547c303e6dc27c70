/* Stand-in for the UIA host library's target word decoder (stubs/): reads target-endian integers. */
package com.ti.uia.host.core;

/** Decodes integers of 1..8 bytes in the target's byte order. */
public class TargetWordDecoder {
    private final boolean bigEndian;

    public TargetWordDecoder(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /**
     * Decodes {@code length} bytes at {@code offset}; sign-extends from the top
     * decoded bit when {@code signed}.
     */
    public long decodeBytes(byte[] buf, int offset, int length, boolean signed) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int idx = bigEndian ? offset + i : offset + length - 1 - i;
            value = (value << 8) | (buf[idx] & 0xFFL);
        }
        if (signed && length < 8) {
            int shift = 64 - 8 * length;
            value = (value << shift) >> shift;
        }
        return value;
    }
}
