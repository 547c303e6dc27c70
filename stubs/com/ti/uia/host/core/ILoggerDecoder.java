/* Stand-in for the UIA host library's logger decoder interface (stubs/). */
package com.ti.uia.host.core;

/** Turns a target logger's byte stream into event records. */
public interface ILoggerDecoder {

    EventRecord decode(InputStream in) throws InsufficientDataException;

    EventRecord decode(byte[] buff, int offset) throws InsufficientDataException;
}
