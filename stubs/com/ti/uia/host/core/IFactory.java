/* Stand-in for the UIA host library's factory marker interface (stubs/). */
package com.ti.uia.host.core;

/** Common base for the library's factories. */
public interface IFactory {

    /** Thrown when a factory cannot create an instance. */
    class FactoryException extends Exception {
        private static final long serialVersionUID = 1L;

        public FactoryException(String msg) {
            super(msg);
        }
    }
}
