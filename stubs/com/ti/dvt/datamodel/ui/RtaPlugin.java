/* Stand-in for the data-visualisation UI plug-in (stubs/): gives access to the workbench. */
package com.ti.dvt.datamodel.ui;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Plain singleton standing in for the UI plug-in's activator. */
public class RtaPlugin {
    private static final RtaPlugin DEFAULT = new RtaPlugin();

    public static RtaPlugin getDefault() {
        return DEFAULT;
    }

    public IWorkbench getWorkbench() {
        return PlatformUI.getWorkbench();
    }
}
