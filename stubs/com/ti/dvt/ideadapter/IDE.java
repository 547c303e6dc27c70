/* Stand-in (stubs/) for the IDE's debugger view: its CPUs and debug events; the host calls fire them. */
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IDE {

    public static final int DEBUGGER_STARTED = 0;
    public static final int DEBUGGER_TERMINATED = 1;
    public static final int PROGRAM_LOADED = 2;
    public static final int CPU_CHANGED = 3;
    public static final int CPU_ADDED = 6;
    public static final int CPU_REMOVED = 7;

    private final List<IIDEEventListener> listeners = new ArrayList<IIDEEventListener>();
    private final Map<String, IDECPU> cpus = new LinkedHashMap<String, IDECPU>();

    IDE() {
    }

    public synchronized void addEventListener(IIDEEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeEventListener(IIDEEventListener listener) {
        listeners.remove(listener);
    }

    public synchronized IDECPU getCPUByName(String name) {
        return cpus.get(name);
    }

    public synchronized IDECPU[] getCPUList() {
        return cpus.values().toArray(new IDECPU[0]);
    }

    /** Host call: sends an event to a copy of the listeners. */
    public void fireEvent(int event, String data) {
        List<IIDEEventListener> copy;
        synchronized (this) {
            copy = new ArrayList<IIDEEventListener>(listeners);
        }
        for (IIDEEventListener listener : copy) {
            listener.onIDEEvent(event, data);
        }
    }

    /** Host call: a CPU appears in the debug session. */
    public void addCPU(IDECPU cpu) {
        synchronized (this) {
            cpus.put(cpu.getCPU(), cpu);
        }
        fireEvent(CPU_ADDED, cpu.getCPU());
    }

    /** Host call: a CPU leaves the debug session. */
    public void removeCPU(String name) {
        synchronized (this) {
            cpus.remove(name);
        }
        fireEvent(CPU_REMOVED, name);
    }

    public interface IIDEEventListener {

        void onIDEEvent(int event, String data);
    }
}
