/* Stand-in (stubs/) for the IDE's debug server: takes a target configuration (.ccxml) and opens sessions on it. */
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.DebugEngine;
import com.ti.debug.engine.Pod;

public class DebugServer {

    // Connection named by the current target configuration; null when none is set.
    private String connection = null;

    /** The file must be a target configuration: root element configuration with a connection attribute. */
    public synchronized void setConfig(String ccxml) throws ScriptingException {
        connection = DebugEngine.readConnection(ccxml);
        if (connection == null) {
            throw new ScriptingException("Cannot read the target configuration " + ccxml + ".");
        }
    }

    public DebugSession openSession() throws ScriptingException {
        return openSession(null);
    }

    /** Fails when no configuration is set or when the pod is not on the configuration's connection. */
    public synchronized DebugSession openSession(String core) throws ScriptingException {
        if (connection == null) {
            throw new ScriptingException("No target configuration set.");
        }
        String podConnection = Pod.getInstance().getConnection();
        if (!connection.equals(podConnection)) {
            throw new ScriptingException("No EnergyTrace pod found on connection " + connection
                + " (the pod is on " + podConnection + ").");
        }
        return new DebugSession();
    }
}
