/* Stand-in (stubs/) for the IDE's scripting error: what the scripting calls throw. */
package com.ti.ccstudio.scripting.environment;

public class ScriptingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScriptingException(String message) {
        super(message);
    }
}
