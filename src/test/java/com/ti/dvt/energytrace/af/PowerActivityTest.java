/*
 * Exercises the capture path of the PowerActivity singleton end to end, with samples replayed from
 * a CSV file named by a system property instead of a probe. Tests turn the activity on for a mode,
 * run, pause or stop it as the Dashboard would, and wait on the UI thread for the target stopwatch
 * or state to advance. They then check the energy, power and state tree of the stored session,
 * reference datasets, diffs, exports and graph settings. The activity, runtime parameters and
 * preference store are shared across tests, so tearDown turns the activity off and restores each
 * setting the tests change.
 */
package com.ti.dvt.energytrace.af;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.UITest;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.uia.Transport.ETCallbackMode;
import com.ti.dvt.energytrace.uia.Transport.ETMode;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The capture data path, driven through the activity as the Dashboard drives it. */
public class PowerActivityTest {

    /**
     * Names the samples file for the capture path. The file is read when a run starts: the error
     * test points the property at a missing file after turn-on, and the run then fails.
     */
    static final String SAMPLES = "energytrace.pod.samples";
    /** 1 mA at 3000 mV every 10 ms. */
    static final String CONSTANT = "0,1000000,3000\n10000,1000000,3000\n";
    /** time, nA, mV, state, pc, perif: main, timer_isr, no symbol (AM), then LPM3; TimerA, TimerB. */
    static final String STATES = "0,1000000,3000,0,0x4400,1\n10000,1000000,3000,0,0x4400,1\n"
        + "20000,2000000,3000,0,0x4420,0\n30000,1000000,3000,0,0x5000,0\n40000,500000,3000,4,0,2\n";

    /**
     * Each test gets a fresh folder for sample files, saved references and exports, deleted after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared singletons: state left here by one test would be seen by the next, hence the long
     * tearDown.
     */
    final PowerActivity act = PowerActivity.getDefault();
    final RuntimeParameter rp = Activator.getDefault().getRuntimeParameter();
    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    /**
     * Copy-on-write because warnings are added from whichever thread logs them, while the test
     * reads the list through waitUntil.
     */
    final List<String> warnings = new CopyOnWriteArrayList<String>();
    /**
     * Keeps only WARNING messages. It is attached only in the error test and detached in tearDown;
     * removing it when it was never added does nothing.
     */
    final Handler log = new Handler() {
        public void publish(LogRecord r) {
            if (r.getLevel() == Level.WARNING) {
                warnings.add(r.getMessage());
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @After
    public void tearDown() {
        // Turning off comes first, so the mode, debugger flag and capture period are reset on an
        // idle activity.
        act.onTurnOff();
        rp.setMode(null);
        rp.setNoDebugger(false);
        rp.setFilterName(null);
        act.setCapPeriod(0);
        act.onProgramLoaded(null);
        act.onCpuChange(null);
        act.lastPath = null;
        System.clearProperty(SAMPLES);
        store.setToDefault("AverageLength");
        store.setToDefault("FreeRunning");
        // A turn-on with the debugger attached switches the transport to callbacks only during
        // run; this puts back the mode that the other tests expect.
        Transport.setcallbackMode(ETCallbackMode.ET_CALLBACKS_CONTINUOUS);
        Activator.getLogger().removeHandler(log);
    }

    void samples(String lines) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), lines);
        System.setProperty(SAMPLES, file.getPath());
    }

    /**
     * Samples, mode and debugger flag are set before onTurnOn, because turn-on picks the transport
     * mode and the energy-only model from them.
     */
    void on(EnumMode mode, boolean noDebugger, String lines) throws Exception {
        samples(lines);
        rp.setMode(mode);
        rp.setNoDebugger(noDebugger);
        act.onTurnOn();
    }

    static long elapsed(StatModel model) {
        return model.getTargetStopWatch().getElapsedTime();
    }

    /** Captures until the target has run ms, then stops as the Stop button does. */
    StatModel capture(int ms) throws Exception {
        act.setCapPeriod(ms);
        act.onRun();
        StatModel model = act.getPpSol().getStatModel();
        // The stopwatch counts nanoseconds, so 40 ms waits for 40,000,000. Once it gets there,
        // capture stops as the Stop button would and returns the session stored under the current
        // name.
        UITest.waitUntil(() -> elapsed(model) >= ms * 1000000L, 5000);
        act.onStop();
        return act.getSession(act.getCurrentSession());
    }

    static double value(StatModel model, String node, String field) {
        return model.findNode(model.getRoot(), node, true).getMeasurementValue(field);
    }

    static double energy(StatModel model, String node) {
        return value(model, node, StatModel.FIELD_ENERGY);
    }

    /**
     * Visible X spans of the state, power and energy graphs in that order, where -1 means the
     * whole range.
     */
    double[] spans() {
        PowerAnalysisSolution sol = act.getPpSol();
        return new double[] { sol.stateGraph.getXRangeSpan(), sol.powerGraph.getXRangeSpan(),
            sol.energyGraph.getXRangeSpan() };
    }

    @Test
    public void turnOnSetsUpTheDataPathByModeAndTurnOffClearsIt() throws Exception {
        act.setDefaultEndpointName("board/CORTEX_M4_0");
        // Five columns are one short of the peripheral mode, so turn-on drops the mode to
        // Analog_PC. The endpoint's part after the slash becomes the CPU name.
        on(EnumMode.Analog_PC_PERIF, false, "0,1,1,0,0\n");
        assertTrue(act.isOn());
        assertEquals(ActivityState.Standby, act.getState());
        assertEquals(ETMode.ET_PROFILING_ANALOG_DSTATE, Transport.getMode());
        assertEquals(ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN, Transport.getCallbackMode());
        assertFalse(act.getPpSol().getStatModel().isEnergyOnlyMode());
        assertEquals("no peripheral column", EnumMode.Analog_PC, rp.getMode());
        assertEquals("CORTEX_M4_0", act.findCpuName());

        act.onTurnOff();
        assertFalse(act.isOn());
        assertEquals(ActivityState.Off, act.getState());
        assertNull(Transport.getMode());
        assertNull(act.findCpuName());

        // Without a debugger the data arrives continuously, the model keeps energy only, and the
        // CPU name falls back to the default endpoint.
        on(EnumMode.Analog, true, CONSTANT);
        assertEquals(ETMode.ET_PROFILING_ANALOG, Transport.getMode());
        assertEquals(ETCallbackMode.ET_CALLBACKS_CONTINUOUS, Transport.getCallbackMode());
        assertTrue(act.getPpSol().getStatModel().isEnergyOnlyMode());
        assertEquals("default endpoint", "EnergyTrace", act.findCpuName());
    }

    @Test
    public void timedCaptureStopsItselfWithTheEnergyOfTheSamples() throws Exception {
        on(EnumMode.Analog, true, CONSTANT);
        act.setCapPeriod(300);
        act.onRun();
        assertEquals(ActivityState.Running, act.getState());
        UITest.waitUntil(() -> act.getState() == ActivityState.Stopped, 5000);

        StatModel model = act.getSession(act.getCurrentSession());
        // 1 mA at 3000 mV is 3 mW, and 3 mW over the 300 ms period gives 900000 nJ. The cycle
        // field is that same 300 ms in ns, 3E8.
        assertEquals(900000, energy(model, "System"), 1E-6);
        assertEquals(3E8, value(model, "System", StatModel.FIELD_CYCLE), 1E-6);
        assertEquals(3, value(model, "System", StatModel.FIELD_POWER), 1E-9);
        assertEquals(1, value(model, "System", StatModel.FIELD_CURRENT), 1E-9);
        assertEquals(3, value(model, "System", StatModel.FIELD_VOLTAGE), 1E-9);
        // The CR2032 default yields 220 / 1 / 24 for a 1 mA draw.
        assertEquals("CR2032", 220.0 / 1 / 24, value(model, "System", MSPPowerAnalyzer.FIELD_BATTERY_LIFE), 1E-9);
        assertEquals("energy only", 1, model.getRoot().getChildren().size());
        assertArrayEquals("whole range shown after a timed capture", new double[] { -1, -1, -1 }, spans(), 0);
    }

    @Test
    public void pauseHoldsTheTargetClockUntilResumeAndStopEndsTheData() throws Exception {
        on(EnumMode.Analog, true, CONSTANT);
        act.onRun();
        StatModel model = act.getPpSol().getStatModel();
        UITest.waitUntil(() -> elapsed(model) > 0, 5000);
        act.onPause();
        assertEquals(ActivityState.Paused, act.getState());
        // The first sleep lets updates already under way land before the held value is read; the
        // 300 ms after it must not move the clock.
        Thread.sleep(100);
        long held = elapsed(model);
        Thread.sleep(300);
        assertEquals(held, elapsed(model));

        act.onResume();
        assertEquals(ActivityState.Running, act.getState());
        UITest.waitUntil(() -> elapsed(model) > held, 5000);
        act.onStop();
        assertEquals(ActivityState.Stopped, act.getState());
        long end = elapsed(model);
        Thread.sleep(100);
        assertEquals(end, elapsed(model));
    }

    @Test
    public void streamAndAnalyzerErrorsStopTheCaptureAndAreReported() throws Exception {
        on(EnumMode.Analog, true, CONSTANT);
        Activator.getLogger().addHandler(log);
        System.setProperty(SAMPLES, new File(tmp.getRoot(), "missing.csv").getPath());
        act.onRun();
        UITest.waitUntil(() -> !warnings.isEmpty(), 5000);
        assertEquals(ActivityState.Stopped, act.getState());
        assertTrue(warnings.get(0), warnings.get(0).startsWith("Cannot read the samples file"));

        warnings.clear();
        samples(CONSTANT);
        act.onRun();
        // An analyzer error during a run must stop the capture and be logged with its message
        // unchanged.
        act.getPpSol().dpPowerAnalyzer.onError("Corrupted data.");
        UITest.waitUntil(() -> !warnings.isEmpty(), 5000);
        assertEquals(ActivityState.Stopped, act.getState());
        assertEquals("Corrupted data.", warnings.get(0));
    }

    @Test
    public void stateCaptureProfilesCpuStatesFunctionsAndPeripherals() throws Exception {
        // Power graph points average the last 2 samples; checked at the end of the test.
        store.setValue("AverageLength", 2);
        on(EnumMode.Analog_PC_PERIF, false, STATES);
        act.onProgramLoaded(new File("src/test/resources/blink.out").getAbsolutePath());
        StatModel model = capture(40);

        assertEquals(EnumMode.Analog_PC_PERIF, rp.getMode());
        // Each sample accounts for the 10 ms before it, so the first sample adds nothing. At 3000
        // mV, 1 mA adds 30000 nJ, 2 mA adds 60000 and 0.5 mA adds 15000. That gives main 30000,
        // timer_isr 60000, 0x5000 30000, AM 120000 and LPM3 15000, for a total of 135000.
        assertEquals(135000, energy(model, "System"), 1E-6);
        assertEquals(120000, energy(model, "AM"), 1E-6);
        assertEquals(3E7, value(model, "AM", StatModel.FIELD_CYCLE), 1E-6);
        assertEquals(15000, energy(model, "LPM3"), 1E-6);
        assertEquals(30000, energy(model, "main"), 1E-6);
        assertEquals(60000, energy(model, "timer_isr"), 1E-6);
        assertEquals("no symbol", 30000, energy(model, "0x5000"), 1E-6);
        // Peripheral energy follows the same rule: TimerA is credited only for the sample at
        // 10000, and TimerB only for the last one.
        assertEquals(30000, energy(model, "TimerA"), 1E-6);
        assertEquals(15000, energy(model, "TimerB"), 1E-6);
        assertEquals("CPU", model.findNode(model.getRoot(), "AM", true).getParent().getName());
        assertEquals("PERIF", model.findNode(model.getRoot(), "TimerB", true).getParent().getName());
        // The last two samples draw 3 mW and 1.5 mW, a mean of 2.25 at x = 40 ms (4E7 ns).
        assertArrayEquals("mean power of the last 2 samples", new double[] { 4E7, 2.25 },
            act.getPpSol().powerGraph.getLastPoint(), 1E-9);
    }

    @Test
    public void savedProfileIsReloadedAsReferenceAndComparedWithTheNextCapture() throws Exception {
        on(EnumMode.Analog_PC, false, STATES);
        // Stopped by the 1 s timer tick, so the next capture starts in another second: another name.
        act.setCapPeriod(40);
        act.onRun();
        UITest.waitUntil(() -> act.getState() == ActivityState.Stopped, 5000);
        String first = act.getCurrentSession();
        File xml = new File(tmp.getRoot(), "ref.xml");
        // The raw data is written to a folder named after the session, next to the reference file.
        act.saveRefDataset(xml.getPath());
        File raw = new File(tmp.getRoot(), first);
        assertTrue(xml.isFile());
        assertTrue(new File(raw, "rawdata.bin").isFile());

        capture(20);
        String second = act.getCurrentSession();
        // A later capture does not bring the saved reference back by itself; it must be loaded.
        assertFalse(act.hasRefDataset());
        StatModel ref = act.loadRefDataset(xml.getPath());
        assertEquals(first, ref.getName());
        assertEquals(first, act.getSelectB());
        assertTrue(act.hasRefDataset());
        StatModel current = act.getSession(second);
        // The 20 ms capture covers only the samples at 10000 and 20000: 30000 + 60000.
        assertEquals(90000, energy(current, "System"), 1E-6);
        assertEquals("reference from the raw data", 135000,
            current.findNode(null, "System", true).getRefMeasurementValue(StatModel.FIELD_ENERGY), 1E-6);
        // The compare time is the 40 ms length of the reference capture, in ns.
        assertEquals(4E7, current.getTargetStopWatch().getCompareElapsedTime(), 0);

        // With a capture period of 0 the reset keeps the reference. With 20 ms the reference is
        // dropped and the current session keeps its own values, with NaN as the reference value.
        act.setCapPeriod(0);
        act.resetRefDataset();
        assertTrue("kept while capturing until stopped", act.hasRefDataset());
        act.setCapPeriod(20);
        act.resetRefDataset();
        assertFalse(act.hasRefDataset());
        current = act.getSession(second);
        assertEquals(90000, energy(current, "System"), 1E-6);
        assertTrue(Double.isNaN(current.findNode(null, "System", true).getRefMeasurementValue(StatModel.FIELD_ENERGY)));

        act.selectA(second);
        act.selectB(first);
        StatModel diff = act.diffSessions(act.getSelectA(), act.getSelectB());
        assertEquals(second + "-" + first, diff.getName());
        // The diff is A minus B: 90000 - 135000 = -45000. A node only in B, such as 0x5000, gives
        // 0 - 30000.
        assertEquals(-45000, energy(diff, "System"), 1E-6);
        assertEquals("only in the reference", -30000, energy(diff, "0x5000"), 1E-6);
        // An empty session name yields no diff. The diff also leaves the current session's
        // reference values at NaN.
        assertNull(act.diffSessions(second, ""));
        assertTrue(Double.isNaN(current.findNode(null, "System", true).getRefMeasurementValue(StatModel.FIELD_ENERGY)));

        act.removeRefDataset(xml.getPath());
        assertFalse(xml.exists());
        assertFalse(raw.exists());
        // Read by reflection: removing the reference must not leave its path registered for
        // deletion at exit, or a later save to the same path would vanish at shutdown.
        Field exitFiles = Class.forName("java.io.DeleteOnExitHook").getDeclaredField("files");
        exitFiles.setAccessible(true);
        assertFalse("a profile saved there again stays", ((Set<?>) exitFiles.get(null)).contains(xml.getPath()));
    }

    @Test
    public void exportsTheProfileTheFunctionsAndACommandFileButNotAnEnergyOnlyProfile() throws Exception {
        on(EnumMode.Analog_PC_PERIF, false, STATES);
        act.onProgramLoaded(new File("src/test/resources/blink.out").getAbsolutePath());
        capture(40);
        File profile = tmp.newFile();
        File functions = tmp.newFile();
        File cmd = tmp.newFile();
        // A null model exports the session just captured.
        act.exportProfileToCSV(null, profile.getPath());
        act.exportFunctionProfileToCSV(null, functions.getPath(), true);
        act.exportFunctionProfileToCSTCMD(null, cmd.getPath(), 2);

        List<String> lines = Files.readAllLines(profile.toPath());
        // Rows go level by level: System, then the CPU and PERIF groups, their states and
        // peripherals, then the functions of AM ordered by energy.
        assertEquals(List.of("Item", "System", "CPU", "PERIF", "CPU.AM", "CPU.LPM3", "PERIF.TimerA", "PERIF.TimerB",
            "CPU.AM.timer_isr", "CPU.AM.main", "CPU.AM.0x5000"), lines.stream().map(l -> l.split(",")[0]).toList());
        assertEquals("Item,Runtime (nS),Energy (nJ)", lines.get(0));
        assertEquals(4E7, Double.parseDouble(lines.get(1).split(",")[1]), 1E-6);
        assertEquals(135000, Double.parseDouble(lines.get(1).split(",")[2]), 1E-6);
        // Group rows carry no values of their own.
        assertEquals("CPU,,", lines.get(2));
        assertEquals(List.of("Item,Runtime (nS)", "timer_isr,1.0E7", "main,1.0E7", "0x5000,1.0E7"),
            Files.readAllLines(functions.toPath()));
        lines = Files.readAllLines(cmd.toPath());
        assertEquals(4, lines.size());
        // Four lines for two functions, starting with the hottest function, timer_isr. The fixed
        // options line for main is not asserted beyond its start and end.
        assertEquals("--beginopts timer_isr --opt_level=1 --opt_for_speed=1 --endopts", lines.get(2));
        assertTrue(lines.get(3).startsWith("--beginopts main ") && lines.get(3).endsWith(" --endopts"));

        StatModel fractions = new StatModel("EnergyTrace");
        Node am = fractions.getRoot().addChild(new Node("AM"));
        am.addChild(new Node("f1")).setMeasurementValue(StatModel.FIELD_ENERGY, 0.2);
        am.addChild(new Node("f2")).setMeasurementValue(StatModel.FIELD_ENERGY, 0.7);
        act.exportFunctionProfileToCSV(fractions, functions.getPath(), true);
        // Functions are still ranked by energy when their values differ by less than 1 nJ. The
        // runtime column is empty because no cycle value is set.
        assertEquals("by energy, less than 1 nJ apart", List.of("Item,Runtime (nS)", "f2,", "f1,"),
            Files.readAllLines(functions.toPath()));

        StatModel energyOnly = new StatModel("EnergyTrace");
        energyOnly.setEnergyOnlyMode(true);
        File none = new File(tmp.getRoot(), "none.csv");
        act.exportProfileToCSV(energyOnly, none.getPath());
        act.exportFunctionProfileToCSV(energyOnly, none.getPath(), false);
        act.exportFunctionProfileToCSTCMD(energyOnly, none.getPath(), 0);
        // None of the three exports writes a file for an energy-only model.
        assertFalse(none.exists());
    }

    @Test
    public void captureLengthAndFilterReachTheGraphs() throws Exception {
        double[] before = spans();
        act.setCapPeriod(500);
        // A period set while off leaves the graphs alone. Turn-on applies it: 500 ms gives a span
        // of 5E8 ns, and a period of 0 shows the whole range again.
        assertArrayEquals("nothing set while off", before, spans(), 0);
        on(EnumMode.Analog, true, CONSTANT);
        assertArrayEquals(new double[] { 5E8, 5E8, 5E8 }, spans(), 0);
        act.setCapPeriod(0);
        assertArrayEquals(new double[] { -1, -1, -1 }, spans(), 0);

        act.onApplyFilter("Average");
        assertEquals("Average", act.getPpSol().powerGraph.getProperty("Filter"));
        // NONE clears the stored filter name and shows None on the graph.
        act.onApplyFilter("NONE");
        assertNull(rp.getFilterName());
        assertEquals("None", act.getPpSol().powerGraph.getProperty("Filter"));
    }

    @Test
    public void namesTheTargetConfigurationAndJudgesCpusAndAccuracy() throws Exception {
        // Built from the default device MSP430 and connection USB1.
        assertEquals("EnergyTrace_MSP430_USB1.ccxml", act.getCCXMLName());
        assertTrue("shipped", new File(act.getFullPathCCXML()).isFile());

        assertFalse(PowerActivity.isCpuSupported(null));
        assertTrue(PowerActivity.isCpuSupported(new IDECPU("MSP430", 430, 0)));
        assertTrue(PowerActivity.isCpuSupported(new IDECPU("MSP432", 432, 7)));
        assertTrue(PowerActivity.isCpuSupported(new IDECPU("M4", 470, 14)));
        // The two 470 CPUs differ only in the last argument, and only the one with 14 is
        // supported.
        assertFalse(PowerActivity.isCpuSupported(new IDECPU("R4", 470, 13)));
        assertTrue(PowerActivity.isCpuSupported(new IDECPU("Cortex_M3_0", 1, 0)));
        IDE ide = IDEAdapterManager.getCurrentIDE();
        IDECPU c28 = new IDECPU("C28xx_CPU1", 28, 0);
        assertFalse(PowerActivity.isCpuSupported(c28));
        // Being capable needs the CPU to be known to the IDE and connected. The finally removes it
        // again, so other tests do not see an extra CPU.
        assertFalse("not in the IDE", PowerActivity.isCpuCapable(c28));
        ide.addCPU(c28);
        try {
            assertFalse("not connected", PowerActivity.isCpuCapable(c28));
            c28.connect();
            assertTrue(PowerActivity.isCpuCapable(c28));
        } finally {
            ide.removeCPU(c28.getCPU());
        }

        rp.setNoDebugger(true);
        rp.setMode(EnumMode.Analog_PC);
        // Without a debugger the data counts as accurate even in Analog_PC. With one, states halt
        // the target, and even plain Analog stops counting once FreeRunning is off.
        assertTrue("no debugger", act.isDataAccurate());
        rp.setNoDebugger(false);
        assertFalse("states halt the target", act.isDataAccurate());
        rp.setMode(EnumMode.Analog);
        assertTrue(act.isDataAccurate());
        store.setValue("FreeRunning", false);
        assertFalse(act.isDataAccurate());

        act.onCpuChange("MSP430_1");
        // The CPU name set by onCpuChange is returned even while the activity is off.
        assertEquals("the active CPU, even while off", "MSP430_1", act.findCpuName());
    }
}
