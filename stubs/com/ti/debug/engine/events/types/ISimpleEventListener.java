/* Stand-in (stubs/) for the debug engine's listener of events without data. */
package com.ti.debug.engine.events.types;

public interface ISimpleEventListener {

    void onEvent();
}
