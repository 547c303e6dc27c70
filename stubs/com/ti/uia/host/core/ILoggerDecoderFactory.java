/* Stand-in for the UIA host library's logger decoder factory interface (stubs/). */
package com.ti.uia.host.core;

/** Creates a logger decoder for an endpoint. */
public interface ILoggerDecoderFactory {

    ILoggerDecoder createInstance(Endpoint endpoint) throws IFactory.FactoryException;
}
