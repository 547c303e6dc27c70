/* Stand-in (stubs/) for a numeric debugger property (for example the target voltage). */
package com.ti.debug.properties;

public interface INumericProperty {

    void setCurValue(long value);

    long getCurValue();
}
