/* Stand-in for the UIA log source data processor (stubs/): reads the session's input stream
   through the endpoint's logger decoder on its own thread and hands the records on. */
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.metadata.target.EndpointInfoStore;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;
import com.ti.uia.host.core.Session;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Decodes a UIA session's event stream on a reader thread. */
public class UIALogSource {
    private static final int SPLIT_WORD_TYPE = 0x1f;
    private static final TargetMetadataStore TARGET_METADATA_STORE = new TargetMetadataStore();

    /** Metadata about the target, shared by all log sources. */
    public static class TargetMetadataStore {
        private final EndpointInfoStore endpointInfoStore = new EndpointInfoStore();

        public EndpointInfoStore getEndpointInfoStore() {
            return endpointInfoStore;
        }
    }

    /** Receives decoded records and errors, on the reader thread. */
    public interface IRecordListener {
        void onRecord(EventRecord record, Endpoint endpoint);

        void onError(String message);
    }

    /** The running part of the source: the UIA session. */
    public class Engine {
        private final Session session;

        Engine(Session session) {
            this.session = session;
        }

        public Session getUiaSession() {
            return session;
        }
    }

    /** One run of the reader thread, with its own stop flags. */
    private final class Reader implements Runnable {
        final Session session;
        final Thread thread;
        volatile boolean stopRequested;
        volatile boolean haltRequested;

        Reader(Session session) {
            this.session = session;
            this.thread = new Thread(this, "UIALogSource reader");
            thread.setDaemon(true);
        }

        @Override
        public void run() {
            Iterator<Endpoint> it = session.getEndpoints().values().iterator();
            if (!it.hasNext()) {
                fireError("No endpoint in the UIA session");
                return;
            }
            Endpoint endpoint = it.next();
            ILoggerDecoder decoder;
            try {
                decoder = endpoint.getLoggerDecoder();
            } catch (IFactory.FactoryException e) {
                fireError(e.getMessage());
                return;
            }
            InputStream in = session.getInputStream();
            while (!haltRequested) {
                try {
                    in.available();  // throws once the session's stream is closed
                } catch (IOException e) {
                    return;
                }
                EventRecord rec;
                try {
                    rec = decoder.decode(in);
                } catch (InsufficientDataException e) {
                    if (stopRequested) {
                        return;  // no complete record left
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ie) {
                        // re-check the flags
                    }
                    continue;
                } catch (RuntimeException e) {
                    fireError(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                // recLength 0 outside a split word: the decoder consumed nothing (stream closed).
                if (rec.type == SPLIT_WORD_TYPE || rec.recLength == 0) {
                    continue;
                }
                for (IRecordListener l : listeners) {
                    l.onRecord(rec, endpoint);
                }
            }
        }
    }

    private Session.Config config;
    private volatile Engine engine;
    private final List<IRecordListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Reader reader;

    public static TargetMetadataStore getTargetMetadataStore() {
        return TARGET_METADATA_STORE;
    }

    public UIALogSource(Session.Config config) {
        this.config = config;
    }

    /** Sets the config used by the next {@link #createEngine()}. */
    public synchronized void setUiaSessionConfig(Session.Config config) {
        this.config = config;
    }

    public void addRecordListener(IRecordListener l) {
        listeners.add(l);
    }

    /** The engine, or null before createEngine / after shutdownEngine. */
    public Engine getEngine() {
        return engine;
    }

    public synchronized void createEngine() {
        engine = new Engine(new Session(config));
    }

    /** Stops the reader thread at once, closes the session and drops the engine. */
    public void shutdownEngine() {
        Reader r;
        synchronized (this) {
            r = reader;
            reader = null;
        }
        if (r != null) {
            r.haltRequested = true;
            r.thread.interrupt();
            if (r.thread != Thread.currentThread()) {
                try {
                    r.thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        synchronized (this) {
            if (engine != null) {
                engine.getUiaSession().close();
                engine = null;
            }
        }
    }

    /** Creates the engine if needed and starts the reader thread (if not already running). */
    public synchronized void start() {
        if (engine == null) {
            createEngine();
        }
        if (reader != null && reader.thread.isAlive()) {
            return;
        }
        reader = new Reader(engine.getUiaSession());
        reader.thread.start();
    }

    /** Asks the reader thread to end once the complete records in the stream are drained. */
    public void stop() {
        Reader r = reader;
        if (r != null) {
            r.stopRequested = true;
        }
    }

    /** True when no reader thread is running. */
    public boolean isThreadDone() {
        Reader r = reader;
        return r == null || !r.thread.isAlive();
    }

    private void fireError(String message) {
        for (IRecordListener l : listeners) {
            l.onError(message);
        }
    }
}
