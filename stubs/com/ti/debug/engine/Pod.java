/*
 * Stand-in (stubs/) for the EnergyTrace debug probe ("pod"): it plays back a samples file in real time as
 * logger records. Settings: energytrace.pod.connection (USB1, USB2, USB3 or XDS_ET; default USB1) and
 * energytrace.pod.samples (the samples file: lines time_us,current_nA,voltage_mV[,state,pc[,perif]]).
 */
package com.ti.debug.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Pod {

    private static final Pod INSTANCE = new Pod();

    private Playback playback = null;

    private Pod() {
    }

    public static Pod getInstance() {
        return INSTANCE;
    }

    public String getConnection() {
        return System.getProperty("energytrace.pod.connection", "USB1");
    }

    /** The samples file's data lines have state and pc columns. */
    public boolean hasStates() {
        return columns() >= 5;
    }

    /** The samples file's data lines have the peripheral column. */
    public boolean hasPeripherals() {
        return columns() >= 6;
    }

    /**
     * Reads the samples file; playback waits for start(). Records carry {time_us, current_nA, voltage_mV}
     * or, withStates, {time_us, current_nA, voltage_mV, state, pc, perif}.
     */
    public synchronized void open(boolean withStates, IListener listener) {
        String path = System.getProperty("energytrace.pod.samples");
        if (path == null || path.isEmpty()) {
            listener.onError("No samples file: the setting energytrace.pod.samples is not set.");
            return;
        }
        List<long[]> samples;
        try {
            samples = read(path);
        } catch (IOException e) {
            listener.onError("Cannot read the samples file " + path + ": " + e.getMessage());
            return;
        }
        if (samples.isEmpty()) {
            listener.onError("The samples file " + path + " has no samples.");
            return;
        }
        close();
        playback = new Playback(samples.toArray(new long[0][]), withStates, listener);
        playback.thread.start();
    }

    /** Starts or resumes playback. */
    public synchronized void start() {
        if (playback != null) {
            playback.start();
        }
    }

    /** Pauses playback: the playback clock stops. */
    public synchronized void stop() {
        if (playback != null) {
            playback.stop();
        }
    }

    /** Stops playback and ends its thread. */
    public synchronized void close() {
        if (playback != null) {
            playback.stop();
            playback.closed = true;
            playback = null;
        }
    }

    // Fewest columns over the data lines; 0 without a readable file.
    private static int columns() {
        String path = System.getProperty("energytrace.pod.samples");
        if (path == null || path.isEmpty()) {
            return 0;
        }
        try {
            List<long[]> samples = read(path);
            if (samples.isEmpty()) {
                return 0;
            }
            int columns = Integer.MAX_VALUE;
            for (long[] sample : samples) {
                columns = Math.min(columns, sample.length);
            }
            return columns;
        } catch (IOException e) {
            return 0;
        }
    }

    // Data lines as numbers; '#' lines and blank lines are skipped. Numbers are decimal or 0x-prefixed hex.
    private static List<long[]> read(String path) throws IOException {
        List<long[]> samples = new ArrayList<long[]>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(Paths.get(path))) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(",");
            if (fields.length < 3 || fields.length > 6) {
                throw new IOException("line " + lineNumber + ": expected 3 to 6 columns");
            }
            long[] sample = new long[fields.length];
            try {
                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i].trim();
                    if (field.startsWith("0x") || field.startsWith("0X")) {
                        sample[i] = Long.parseLong(field.substring(2), 16);
                    } else {
                        sample[i] = Long.parseLong(field);
                    }
                }
            } catch (NumberFormatException e) {
                throw new IOException("line " + lineNumber + ": " + e.getMessage());
            }
            samples.add(sample);
        }
        return samples;
    }

    public interface IListener {

        void onData(byte[] bytes);

        void onError(String message);
    }

    // One open file being played: its own clock, position and thread.
    private static class Playback implements Runnable {

        final long[][] samples;
        final boolean withStates;
        final IListener listener;
        final long first;
        final long period;
        final Thread thread;
        volatile boolean closed = false;

        int next = 0;
        long pass = 0;
        int sequence = 0;
        long clockUs = 0;
        long runStartNanos = 0;
        boolean running = false;

        Playback(long[][] samples, boolean withStates, IListener listener) {
            this.samples = samples;
            this.withStates = withStates;
            this.listener = listener;
            first = samples[0][0];
            long last = samples[samples.length - 1][0];
            long lastStep = samples.length > 1 ? last - samples[samples.length - 2][0] : 0;
            // A single sample (or times that do not increase) repeats every millisecond.
            period = last - first + lastStep > 0 ? last - first + lastStep : 1000;
            thread = new Thread(this, "EnergyTrace pod playback");
            thread.setDaemon(true);
        }

        synchronized void start() {
            if (!running) {
                runStartNanos = System.nanoTime();
                running = true;
            }
        }

        synchronized void stop() {
            if (running) {
                clockUs += (System.nanoTime() - runStartNanos) / 1000;
                running = false;
            }
        }

        @Override
        public void run() {
            while (!closed) {
                byte[] bytes = due();
                if (bytes.length > 0 && !closed) {
                    listener.onData(bytes);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        // The records of every sample whose time the playback clock has reached.
        private synchronized byte[] due() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!running) {
                return out.toByteArray();
            }
            long clock = clockUs + (System.nanoTime() - runStartNanos) / 1000;
            while (samples[next][0] - first + pass * period <= clock) {
                byte[] record = record(samples[next], samples[next][0] + pass * period);
                out.write(record, 0, record.length);
                next++;
                if (next == samples.length) {
                    next = 0;
                    pass++;
                }
            }
            return out.toByteArray();
        }

        // word0: type 0 << 27 | length in bytes; word1: event 1 << 16 | sequence; then the arguments.
        private byte[] record(long[] sample, long time) {
            long[] args;
            if (withStates) {
                args = new long[] {time, sample[1], sample[2], column(sample, 3), column(sample, 4), column(sample, 5)};
            } else {
                args = new long[] {time, sample[1], sample[2]};
            }
            int length = (2 + args.length) * 4;
            ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt((0 << 27) | length);
            buffer.putInt((1 << 16) | (sequence & 0xFFFF));
            sequence++;
            for (long arg : args) {
                buffer.putInt((int) arg);
            }
            return buffer.array();
        }

        private static long column(long[] sample, int index) {
            return index < sample.length ? sample[index] : 0;
        }
    }
}
