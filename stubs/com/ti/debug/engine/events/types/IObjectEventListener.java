/* Stand-in (stubs/) for the debug engine's listener of events that carry an object. */
package com.ti.debug.engine.events.types;

public interface IObjectEventListener<T> {

    void onEvent(T obj);
}
