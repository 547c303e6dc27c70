/* Stand-in (stubs/) for the IDE adapter registry: it hands out the one IDE. */
package com.ti.dvt.ideadapter;

public class IDEAdapterManager {

    private static final IDE IDE_INSTANCE = new IDE();

    private IDEAdapterManager() {
    }

    public static IDE getCurrentIDE() {
        return IDE_INSTANCE;
    }
}
