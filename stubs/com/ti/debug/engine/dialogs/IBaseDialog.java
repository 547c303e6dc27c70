/* Stand-in (stubs/) for a message dialog the debug engine raises. */
package com.ti.debug.engine.dialogs;

public interface IBaseDialog {

    String getTitle();

    String getMessage();

    Icon getIcon();

    enum Icon {
        ERROR, WARNING, INFORMATION
    }
}
