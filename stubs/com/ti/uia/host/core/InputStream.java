/* Stand-in for the UIA host library's input stream (stubs/): a thread-safe byte FIFO between
   the transport that writes target bytes and the reader thread that decodes them. */
package com.ti.uia.host.core;

import java.io.IOException;

/** Thread-safe, non-blocking byte FIFO. Reads never wait; they take what is there. */
public class InputStream {
    private byte[] data = new byte[4096];
    private int head;       // index of the first unread byte
    private int count;      // number of unread bytes
    private boolean closed;

    /** Appends bytes; ignored once the stream is closed. */
    public synchronized void write(byte[] b, int off, int len) {
        if (closed) {
            return;
        }
        if (count + len > data.length) {
            int cap = data.length;
            while (cap < count + len) {
                cap *= 2;
            }
            byte[] grown = new byte[cap];
            copyOut(grown, 0, count);
            data = grown;
            head = 0;
        }
        int tail = (head + count) % data.length;
        int first = Math.min(len, data.length - tail);
        System.arraycopy(b, off, data, tail, first);
        System.arraycopy(b, off + first, data, 0, len - first);
        count += len;
    }

    public synchronized int available() throws IOException {
        checkOpen();
        return count;
    }

    /** Copies up to {@code len} bytes without consuming them; returns the count copied. */
    public synchronized int peek(byte[] b, int off, int len) throws IOException {
        checkOpen();
        int n = Math.min(len, count);
        copyOut(b, off, n);
        return n;
    }

    /** Discards up to {@code n} bytes; returns the count discarded. */
    public synchronized long skip(long n) throws IOException {
        checkOpen();
        int k = (int) Math.max(0, Math.min(n, count));
        consume(k);
        return k;
    }

    /** Moves up to {@code len} bytes into {@code b}; returns the count read. */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        int n = Math.min(len, count);
        copyOut(b, off, n);
        consume(n);
        return n;
    }

    /** Drops the contents; every later read operation throws. */
    public synchronized void close() {
        closed = true;
        count = 0;
        head = 0;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
    }

    private void copyOut(byte[] b, int off, int n) {
        int first = Math.min(n, data.length - head);
        System.arraycopy(data, head, b, off, first);
        System.arraycopy(data, 0, b, off + first, n - first);
    }

    private void consume(int n) {
        head = (head + n) % data.length;
        count -= n;
        if (count == 0) {
            head = 0;
        }
    }
}
