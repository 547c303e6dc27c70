/* Stand-in for the UIA host library's event record (stubs/): one decoded target event. */
package com.ti.uia.host.core;

/** A decoded event: header fields plus arguments and raw payload. */
public class EventRecord {
    public int type;
    public int sequenceNum;
    public int payloadSize;
    public int priority;
    public int recLength;
    public int eventID;
    public long[] args;
    public byte[] payload;

    /** Zeroes all header fields and drops arguments and payload. */
    public void reset() {
        type = 0;
        sequenceNum = 0;
        payloadSize = 0;
        priority = 0;
        recLength = 0;
        eventID = 0;
        args = null;
        payload = null;
    }
}
