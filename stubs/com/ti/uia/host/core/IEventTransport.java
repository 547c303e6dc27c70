/* Stand-in for the UIA host library's event transport interface (stubs/). */
package com.ti.uia.host.core;

/** Moves target bytes into {@code session.getInputStream()} and commands to the target. */
public interface IEventTransport {

    void connect(Session session);

    void disconnect();

    void sendCommand(Endpoint endpoint, int command, String name, long[] args);
}
