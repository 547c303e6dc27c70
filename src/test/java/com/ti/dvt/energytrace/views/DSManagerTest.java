/*
 * Launches and terminates debug sessions through DSManager, using target configurations kept in
 * the solution directory. The pod's connection is USB1 unless energytrace.pod.connection says
 * otherwise. That is why the USB1 file configures and the USB2 file is refused.
 */
package com.ti.dvt.energytrace.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;

import java.io.File;

import org.junit.Test;

public class DSManagerTest {

    /**
     * Builds the path EnergyTrace_MSP430_<connection>.ccxml inside the solution directory.
     */
    static String ccxml(String connection) {
        return PowerAnalysisSolution.getPath() + File.separator + "EnergyTrace_MSP430_" + connection + ".ccxml";
    }

    @Test
    public void opensAndTerminatesSessionsThroughTheDebugServer() {
        DebugSession session = DSManager.launchDebugSession(ccxml("USB1"), null);
        DSManager.terminateDS(session);
        DSManager.terminateDS(DSManager.launchDebugSession(ccxml("USB1"), "MSP430"));
        // Terminating null returns quietly, but terminating a session a second time throws.
        DSManager.terminateDS(null);
        try {
            DSManager.terminateDS(session);
            fail("terminated twice");
        } catch (IllegalArgumentException e) {
            assertEquals("Debug session already terminated.", e.getMessage());
        }
    }

    @Test
    public void badConfigurationRaisesIllegalArgument() {
        // The missing file fails because it is not a file at all. The USB2 text names the pod's
        // own connection, which the engine puts in its dialog message but not in its
        // InitializationException message.
        String[][] cases = {
            { "none.ccxml", "Cannot read the target configuration none.ccxml." },
            { ccxml("USB2"), "No EnergyTrace pod found on connection USB2 (the pod is on USB1)." } };
        for (String[] c : cases) {
            try {
                DSManager.launchDebugSession(c[0], null);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
