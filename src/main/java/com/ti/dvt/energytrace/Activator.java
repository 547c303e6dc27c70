package com.ti.dvt.energytrace;

import com.ti.ccstudio.devicemodel.ISA;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.uia.LoggerDecoder;

import java.util.logging.Logger;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's life cycle: on start it registers the EnergyTrace logger decoder with the UIA
 * session manager.
 */
public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ti.dvt.energytrace";

    public static String ProductNameTM = "EnergyTrace\u2122 Technology";

    public static int engineeringLevel = 0;

    private static Activator plugin;

    private static final Logger logger = Logger.getLogger(PLUGIN_ID);

    private RuntimeParameter runtimeParameter;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        runtimeParameter = new RuntimeParameter(getPreferenceStore());
        LoggerDecoder.registerFactory();
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    public static Logger getLogger() {
        return logger;
    }

    public RuntimeParameter getRuntimeParameter() {
        return runtimeParameter;
    }

    /**
     * The configuration a capture runs with is the runtime parameters themselves.
     */
    public RuntimeParameter getConfig() {
        return runtimeParameter;
    }

    /**
     * MSP432 support is left out when the IDE has no MSP432 instruction set installed.
     */
    public boolean isExcludeMSP432Support() {
        for (ISA isa : ISA.getInstances()) {
            if (isa.getName().equals("MSP432")) {
                return false;
            }
        }
        return true;
    }
}
