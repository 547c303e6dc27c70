/* Stand-in (stubs/) for the debug engine's event source: listeners of an event that carries an object. */
package com.ti.debug.engine.events;

import com.ti.debug.engine.events.types.IObjectEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectEvent<T> {

    private final CopyOnWriteArrayList<IObjectEventListener<T>> listeners =
        new CopyOnWriteArrayList<IObjectEventListener<T>>();

    public void addIObjectEventListener(IObjectEventListener<T> listener) {
        listeners.add(listener);
    }

    public void removeIObjectEventListener(IObjectEventListener<T> listener) {
        listeners.remove(listener);
    }

    public void fire(T obj) {
        for (IObjectEventListener<T> listener : listeners) {
            listener.onEvent(obj);
        }
    }
}
