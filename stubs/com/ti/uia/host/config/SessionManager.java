/* Stand-in for the UIA host library's session manager (stubs/): the registry of logger
   decoder factories, keyed by logger name. */
package com.ti.uia.host.config;

import com.ti.uia.host.core.ILoggerDecoderFactory;

import java.util.HashMap;
import java.util.Map;

/** Process-wide registry of logger decoder factories. */
public class SessionManager {
    private static final SessionManager DEFAULT = new SessionManager();

    private final Map<String, ILoggerDecoderFactory> factories = new HashMap<>();

    public static SessionManager getDefault() {
        return DEFAULT;
    }

    public synchronized void registerLoggerDecoderFactory(String loggerName, ILoggerDecoderFactory f) {
        factories.put(loggerName, f);
    }

    /** The factory registered for {@code loggerName}, or null. */
    public synchronized ILoggerDecoderFactory getLoggerDecoderFactory(String loggerName) {
        return factories.get(loggerName);
    }
}
