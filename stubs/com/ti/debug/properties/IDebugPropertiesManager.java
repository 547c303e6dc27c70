/* Stand-in (stubs/) for the debugger's properties manager: the properties of a target. */
package com.ti.debug.properties;

public interface IDebugPropertiesManager {

    IDebugProperties getDebugProperties(String target, String isa);
}
