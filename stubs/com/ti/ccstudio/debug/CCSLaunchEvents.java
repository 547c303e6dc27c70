/* Stand-in (stubs/) for the IDE's debug launch events: listeners may veto a launch and hear it is about to happen. */
package com.ti.ccstudio.debug;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.ILaunchConfiguration;

public class CCSLaunchEvents {

    private static final CCSLaunchEvents INSTANCE = new CCSLaunchEvents();

    private final CopyOnWriteArrayList<ICCSLaunchListener> listeners =
        new CopyOnWriteArrayList<ICCSLaunchListener>();

    private CCSLaunchEvents() {
    }

    public static CCSLaunchEvents instance() {
        return INSTANCE;
    }

    public void addEevntListener(ICCSLaunchListener listener) {
        listeners.add(listener);
    }

    /** Host call: a debug launch. Every listener is asked; only if all agree is the launch announced. */
    public boolean launch(ILaunchConfiguration config) {
        boolean ok = true;
        for (ICCSLaunchListener listener : listeners) {
            if (!listener.canLaunch(config)) {
                ok = false;
            }
        }
        if (!ok) {
            return false;
        }
        for (ICCSLaunchListener listener : listeners) {
            listener.aboutToLaunch(config);
        }
        return true;
    }

    public interface ICCSLaunchListener {

        boolean canLaunch(ILaunchConfiguration config);

        void aboutToLaunch(ILaunchConfiguration config);
    }
}
