/*
 * Single listener, created and registered with the current IDE on the first getInstance call, that
 * forwards program-load and CPU-change events to the activity set on it.
 */
package com.ti.dvt.energytrace.actions;

import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;

/**
 * Hands the debugger's program-load and CPU-change events to the activity while it is on.
 */
public class DebugSessionHandler implements IDE.IIDEEventListener {

    private static DebugSessionHandler instance = null;

    PowerActivity activity = null;

    public static DebugSessionHandler getInstance() {
        if (instance == null) {
            instance = new DebugSessionHandler();
            IDEAdapterManager.getCurrentIDE().addEventListener(instance);
        }
        return instance;
    }

    public void setActivity(PowerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIDEEvent(int event, String data) {
        // Before setActivity, or after it is given null, events are dropped; events other than
        // these two are always ignored.
        if (activity == null) {
            return;
        }
        if (event == IDE.PROGRAM_LOADED) {
            activity.onProgramLoaded(data);
        } else if (event == IDE.CPU_CHANGED) {
            activity.onCpuChange(data);
        }
    }
}
