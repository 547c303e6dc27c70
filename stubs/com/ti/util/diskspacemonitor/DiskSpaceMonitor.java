/* Stand-in (stubs/) for the IDE's disk space monitor, a working one: it watches the free space of a folder. */
package com.ti.util.diskspacemonitor;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiskSpaceMonitor {

    private static DiskSpaceMonitor instance = null;

    private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<IListener>();
    private boolean low = false;

    private DiskSpaceMonitor() {
    }

    /** The first call starts the checking thread. */
    public static synchronized DiskSpaceMonitor getInstance() {
        if (instance == null) {
            instance = new DiskSpaceMonitor();
            Thread thread = new Thread(instance::run, "DiskSpaceMonitor");
            thread.setDaemon(true);
            thread.start();
        }
        return instance;
    }

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    // The first check comes a second after start, so listeners added right after getInstance() hear it.
    private void run() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            check();
        }
    }

    // Listeners hear of low space once per drop below the minimum.
    private void check() {
        String path = System.getProperty("energytrace.diskspace.path", System.getProperty("java.io.tmpdir"));
        long minimum = Long.parseLong(System.getProperty("energytrace.diskspace.minimum", "104857600"));
        long usable = new File(path).getUsableSpace();
        if (usable < minimum) {
            if (!low) {
                low = true;
                for (IListener listener : listeners) {
                    listener.onLowDiskSpace();
                }
            }
        } else if (usable > minimum) {
            low = false;
        }
    }

    public interface IListener {

        void onLowDiskSpace();
    }
}
