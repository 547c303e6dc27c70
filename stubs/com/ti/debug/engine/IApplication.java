/* Stand-in (stubs/) for the debug engine's application interface: configure a target, report dialogs. */
package com.ti.debug.engine;

import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

public interface IApplication {

    boolean isConfigured();

    ObjectEvent<IBaseDialog> onMessageDialog();

    /** The listener gets null on success, the failure otherwise. */
    void configure(String ccxml, IObjectEventListener<InitializationException> listener);

    void deConfigure(ISimpleEventListener listener);

    class InitializationException extends Exception {

        private static final long serialVersionUID = 1L;

        public InitializationException(String message) {
            super(message);
        }
    }
}
