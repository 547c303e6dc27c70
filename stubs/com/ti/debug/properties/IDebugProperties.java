/* Stand-in (stubs/) for the debugger properties of one target. */
package com.ti.debug.properties;

public interface IDebugProperties {

    Object getProperty(String name);
}
