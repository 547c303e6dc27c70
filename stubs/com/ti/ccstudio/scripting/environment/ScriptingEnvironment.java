/* Stand-in (stubs/) for the IDE's scripting environment: it hands out the one debug server. */
package com.ti.ccstudio.scripting.environment;

import com.ti.debug.engine.scripting.DebugServer;

public class ScriptingEnvironment {

    private static final ScriptingEnvironment INSTANCE = new ScriptingEnvironment();

    private final DebugServer debugServer = new DebugServer();

    private ScriptingEnvironment() {
    }

    public static ScriptingEnvironment instance() {
        return INSTANCE;
    }

    /** "DebugServer.1" is the only server there is. */
    public Object getServer(String name) throws ScriptingException {
        if ("DebugServer.1".equals(name)) {
            return debugServer;
        }
        throw new ScriptingException("Unknown server: " + name);
    }
}
