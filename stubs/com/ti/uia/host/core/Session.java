/* Stand-in for the UIA host library's session (stubs/): the endpoints of one capture, the
   event transport feeding them and the input stream the transport writes into. */
package com.ti.uia.host.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** A UIA session built from a {@link Config}. */
public class Session {

    /** What a session is made of: endpoints and an event transport. */
    public static class Config {
        private final ArrayList<Endpoint> endpoints = new ArrayList<>();
        private IEventTransport eventTransport;

        /** Configuration of one endpoint. */
        public static class Endpoint {
            private String name;
            private final String loggerName;
            private String outFile;

            public Endpoint(String name, String loggerName) {
                this.name = name;
                this.loggerName = loggerName;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getLoggerName() {
                return loggerName;
            }

            public void setOutFile(String outFile) {
                this.outFile = outFile;
            }

            public String getOutFile() {
                return outFile;
            }
        }

        /** The live list of endpoint configurations. */
        public ArrayList<Endpoint> getEndpoints() {
            return endpoints;
        }

        public void setEventTransport(IEventTransport eventTransport) {
            this.eventTransport = eventTransport;
        }

        public IEventTransport getEventTransport() {
            return eventTransport;
        }
    }

    private final Config config;
    private final Map<String, com.ti.uia.host.core.Endpoint> endpoints = new LinkedHashMap<>();
    private final InputStream inputStream = new InputStream();
    private IEventTransport connectedTransport;

    public Session(Config config) {
        this.config = config;
        for (Config.Endpoint ce : config.getEndpoints()) {
            endpoints.put(ce.getName(),
                    new com.ti.uia.host.core.Endpoint(ce.getName(), ce.getLoggerName(), ce.getOutFile()));
        }
    }

    public Config getConfig() {
        return config;
    }

    /** Endpoints by name, in configuration order. */
    public Map<String, com.ti.uia.host.core.Endpoint> getEndpoints() {
        return endpoints;
    }

    /** Connects the config's event transport to this session (once). */
    public synchronized void connect() {
        if (connectedTransport == null && config.getEventTransport() != null) {
            connectedTransport = config.getEventTransport();
            connectedTransport.connect(this);
        }
    }

    public synchronized void disconnect() {
        if (connectedTransport != null) {
            IEventTransport t = connectedTransport;
            connectedTransport = null;
            t.disconnect();
        }
    }

    /** Hands the command on to the event transport. */
    public void sendCommand(com.ti.uia.host.core.Endpoint endpoint, int command, String name, long[] args) {
        IEventTransport t = getEventTransport();
        if (t != null) {
            t.sendCommand(endpoint, command, name, args);
        }
    }

    public IEventTransport getEventTransport() {
        return config.getEventTransport();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /** Disconnects if connected and closes the input stream. */
    public void close() {
        disconnect();
        inputStream.close();
    }
}
