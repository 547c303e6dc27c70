/* Stand-in (stubs/) for a CPU of the IDE's debug session: name, family, connection; the host calls connect it. */
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a CPU's name, family, subfamily and connected flag; connect and disconnect set the flag
 * first, then notify each listener from a copy of the list taken under the lock.
 */
public class IDECPU {

    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    private final String name;
    private final int family;
    private final int subFamily;
    private final List<IIDECPUEventListener> listeners = new ArrayList<IIDECPUEventListener>();
    private volatile boolean connected = false;

    public IDECPU(String name, int family, int subFamily) {
        this.name = name;
        this.family = family;
        this.subFamily = subFamily;
    }

    public String getCPU() {
        return name;
    }

    public int getCPUFamily() {
        return family;
    }

    public int getCPUSubFamily() {
        return subFamily;
    }

    @Override
    public String toString() {
        return name;
    }

    public synchronized void addEventListener(IIDECPUEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeEventListener(IIDECPUEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isTargetConnected() {
        return connected;
    }

    /** Host call: the debugger connects to this CPU. */
    public void connect() {
        connected = true;
        fire(CONNECTED);
    }

    /** Host call: the debugger disconnects from this CPU. */
    public void disconnect() {
        connected = false;
        fire(DISCONNECTED);
    }

    private void fire(int event) {
        List<IIDECPUEventListener> copy;
        synchronized (this) {
            copy = new ArrayList<IIDECPUEventListener>(listeners);
        }
        for (IIDECPUEventListener listener : copy) {
            listener.onIDECPUEvent(event);
        }
    }

    public interface IIDECPUEventListener {

        void onIDECPUEvent(int event);
    }
}
