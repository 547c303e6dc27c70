/* Stand-in for the UIA data-management raw-data buffer (stubs/): the records of a capture,
   kept in memory and saved to / loaded from a simple binary file. */
package com.ti.dvt.uia.datamanagement;

import com.ti.uia.host.core.EventRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/** The raw-data buffer of a capture. */
public class UIABuffer {
    private static final int MAGIC = 0x55494142;  // "UIAB"
    private static final String FILE_NAME = "rawdata.bin";

    private final List<EventRecord> records = new ArrayList<>();

    /** Creates {@code parent/names[0]/names[1]/...} and returns that path. */
    public static String createDir(String parent, String[] names) {
        File dir = parent == null ? null : new File(parent);
        for (String n : names) {
            dir = new File(dir, n);
        }
        dir.mkdirs();
        return dir.getPath();
    }

    public UIABuffer() {
    }

    /** Keeps a copy of the record's type, eventID, sequenceNum and args. */
    public synchronized void add(EventRecord r) {
        EventRecord c = new EventRecord();
        c.type = r.type;
        c.eventID = r.eventID;
        c.sequenceNum = r.sequenceNum;
        c.args = r.args == null ? null : r.args.clone();
        records.add(c);
    }

    /** A copy of the list of kept records. */
    public synchronized List<EventRecord> getRecords() {
        return new ArrayList<>(records);
    }

    public synchronized void clear() {
        records.clear();
    }

    /**
     * Writes all records to {@code dir/rawdata.bin} and returns that file's path.
     * An I/O failure is thrown as UncheckedIOException.
     */
    public synchronized String save(String dir) {
        File file = new File(dir, FILE_NAME);
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeInt(records.size());
            for (EventRecord r : records) {
                out.writeInt(r.type);
                out.writeInt(r.eventID);
                out.writeInt(r.sequenceNum);
                out.writeInt(r.args == null ? -1 : r.args.length);
                if (r.args != null) {
                    for (long a : r.args) {
                        out.writeLong(a);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    /** Reads a buffer written by {@link #save(String)}. */
    public static UIABuffer load(String file) throws IOException {
        UIABuffer buffer = new UIABuffer();
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a raw data file: " + file);
            }
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                EventRecord r = new EventRecord();
                r.type = in.readInt();
                r.eventID = in.readInt();
                r.sequenceNum = in.readInt();
                int nargs = in.readInt();
                if (nargs >= 0) {
                    r.args = new long[nargs];
                    for (int k = 0; k < nargs; k++) {
                        r.args[k] = in.readLong();
                    }
                }
                buffer.records.add(r);
            }
        }
        return buffer;
    }
}
