/* Stand-in for the UIA host library's "not enough bytes yet" exception (stubs/). */
package com.ti.uia.host.core;

/** Thrown by a decoder when a complete record is not yet available. */
public class InsufficientDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public InsufficientDataException(int needed, int available) {
        super("Insufficient data: needed " + needed + " bytes, available " + available);
    }
}
