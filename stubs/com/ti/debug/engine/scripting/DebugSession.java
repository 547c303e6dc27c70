/* Stand-in (stubs/) for a debug session opened through the IDE's debug server: it can only be terminated. */
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

public class DebugSession {

    private boolean terminated = false;

    DebugSession() {
    }

    public synchronized void terminate() throws ScriptingException {
        if (terminated) {
            throw new ScriptingException("Debug session already terminated.");
        }
        terminated = true;
    }
}
