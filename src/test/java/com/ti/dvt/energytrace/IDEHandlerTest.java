/*
 * JUnit tests that drive the workbench as a user would: they press the toolbar item, find dialog
 * buttons by their text, and fire IDE and launch events from the test thread. They then assert on
 * preferences, RuntimeParameter, the DebugEngine, PowerActivity, the active perspective and the
 * Dashboard. restore runs after each test and resets all of this in a fixed order, so every test
 * starts from the resource perspective with no CPUs, no dialogs and no energytrace system
 * properties. Waits poll with a 5000 ms limit, because the Dashboard opens and closes
 * asynchronously.
 */
package com.ti.dvt.energytrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.debug.CCSLaunchEvents;
import com.ti.debug.engine.DebugEngine;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.views.Dashboard;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.uia.dp.UIALogSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The workbench side as a user meets it. Host events (IDE, launch) are fired on the test thread, as the
 * debugger fires them off the UI thread.
 */
public class IDEHandlerTest {

    static final String DEBUG = "org.eclipse.debug.ui.DebugPerspective";
    /**
     * The baseline perspective that restore sets and that the tests expect after a Dashboard
     * closes.
     */
    static final String RESOURCE = "org.eclipse.ui.resourcePerspective";

    /**
     * JUnit creates a new test instance for each test, but these fields all come from shared
     * singletons, so state outlives a test unless restore resets it.
     */
    IDE ide = IDEAdapterManager.getCurrentIDE();
    IDEHandler handler = IDEHandler.getInstance();
    IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
    RuntimeParameter params = Activator.getDefault().getRuntimeParameter();
    PowerActivity activity = PowerActivity.getDefault();
    DebugEngine engine = DebugEngine.getInstance();

    @After
    public void restore() throws Exception {
        UITest.run(() -> {
            // Closes visible child shells, such as dialogs a failed test left open.
            for (Shell shell : UITest.display().getShells()) {
                if (shell.getParent() != null && shell.isVisible()) {
                    shell.close();
                }
            }
            // Called before the Dashboard is hidden; the perspective is then set to RESOURCE
            // explicitly.
            handler.dashboardAction.setNoRestorePerspective();
            if (Dashboard.isOpened()) {
                page().hideView(Dashboard.getInstance());
            }
            setPerspective(RESOURCE);
        });
        // Tears down the hidden debug session and every CPU before firing DEBUGGER_TERMINATED.
        activity.terminateHiddenDS();
        for (IDECPU cpu : ide.getCPUList()) {
            ide.removeCPU(cpu.getCPU());
        }
        ide.fireEvent(IDE.DEBUGGER_TERMINATED, null);
        params.setMode(null);
        params.setNoDebugger(false);
        activity.onCpuChange(null);
        activity.onProgramLoaded(null);
        for (String key : new String[] { "DontShowETonlyMessage", "AutoStart", "TargetConnection" }) {
            prefs.setToDefault(key);
        }
        // Removes the energytrace.* overrides that individual tests set.
        for (String key : new String[] { "pod.connection", "pod.samples", "isa", "diskspace.minimum" }) {
            System.clearProperty("energytrace." + key);
        }
        // Last, once preferences and properties are back to their defaults.
        handler.updateMenuItem();
    }

    static IWorkbenchWindow window() {
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    static IWorkbenchPage page() {
        return window().getActivePage();
    }

    static void setPerspective(String id) {
        page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id));
    }

    static String perspective() throws Exception {
        return UITest.call(() -> page().getPerspective().getId());
    }

    /** Presses the toolbar button; it may open modal dialogs, so it runs later on the UI thread. */
    static void pressToolbar() {
        // Posted with asyncExec so the test thread keeps running and can find the modal dialog; a
        // synchronous press would block until the dialog closed.
        UITest.display().asyncExec(() -> toolItem().notifyListeners(SWT.Selection, new Event()));
    }

    /** The toolbar start with the warning already declined for good: waits for the Dashboard. */
    void startStandAlone() throws Exception {
        // The "always" value skips the stand-alone warning, as the first two tests show.
        prefs.setValue("DontShowETonlyMessage", "always");
        pressToolbar();
        UITest.waitUntil(Dashboard::isOpened, 5000);
    }

    static Shell shell(String title) throws Exception {
        Shell[] found = new Shell[1];
        UITest.waitUntil(() -> {
            for (Shell shell : UITest.display().getShells()) {
                // The last matching visible shell wins; the search repeats until one is found or
                // 5000 ms pass.
                if (shell.isVisible() && shell.getText().contains(title)) {
                    found[0] = shell;
                }
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /** The first widget (control or tool item) under the composite that matches. */
    static Widget find(Composite parent, Predicate<Widget> match) {
        // Depth-first over the children in order; ToolItems are not Controls, so toolbar items are
        // checked separately. Returns null when nothing matches.
        for (Control child : parent.getChildren()) {
            List<Widget> widgets = new ArrayList<Widget>(List.of(child));
            if (child instanceof ToolBar) {
                widgets.addAll(List.of(((ToolBar) child).getItems()));
            }
            for (Widget widget : widgets) {
                if (match.test(widget)) {
                    return widget;
                }
            }
            Widget found = child instanceof Composite ? find((Composite) child, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static ToolItem toolItem() {
        return (ToolItem) find(window().getShell(),
            w -> w instanceof ToolItem && "EnergyTrace".equals(((ToolItem) w).getToolTipText()));
    }

    static void press(Composite parent, String text) throws Exception {
        UITest.run(() -> {
            Button button = (Button) find(parent,
                w -> w instanceof Button && ((Button) w).getText().replace("&", "").equals(text));
            // Selection is set first so a check box, such as "Do not show this message again",
            // counts as ticked when its listeners run.
            button.setSelection(true);
            button.notifyListeners(SWT.Selection, new Event());
        });
    }

    static List<String> endpoints() {
        List<String> names = new ArrayList<String>();
        for (CpuInfo info : UIALogSource.getTargetMetadataStore().getEndpointInfoStore().getCpuInfos()) {
            // Formats each endpoint as index and name, e.g. "0:MSP430".
            names.add(info.getIndex() + ":" + info.getName());
        }
        return names;
    }

    static String samples(String lines) throws Exception {
        File file = File.createTempFile("samples", ".csv");
        // The temporary CSV is deleted on JVM exit; its path goes into energytrace.pod.samples.
        file.deleteOnExit();
        Files.writeString(file.toPath(), lines);
        return file.getPath();
    }

    @Test
    public void standAloneStartFromTheToolbarAndClose() throws Exception {
        // Analog_PC is set here, but Analog is expected after the stand-alone start.
        params.setMode(EnumMode.Analog_PC);
        pressToolbar();
        Shell warning = shell("Stand-alone Measurement Mode");
        press(warning, "Do not show this message again");
        press(warning, "Proceed");
        UITest.waitUntil(Dashboard::isOpened, 5000);
        assertEquals("always", prefs.getString("DontShowETonlyMessage"));
        assertEquals("USB1", engine.getConfiguredConnection());
        assertEquals(EnumMode.Analog, params.getMode());
        assertTrue(params.isNoDebugger());
        assertEquals(DEBUG, perspective());
        assertTrue(activity.isOn());

        // Hiding the view is expected to unconfigure the engine, turn the activity off and return
        // to RESOURCE.
        UITest.run(() -> page().hideView(Dashboard.getInstance()));
        assertFalse(engine.isConfigured());
        assertFalse(activity.isOn());
        assertEquals(RESOURCE, perspective());
    }

    @Test
    public void cancelStopsTheStartAndTheRememberedChoiceSkipsTheWarning() throws Exception {
        pressToolbar();
        // Cancel must leave the engine, the no-debugger flag and the perspective untouched.
        press(shell("Stand-alone Measurement Mode"), "Cancel");
        assertFalse(UITest.call(Dashboard::isOpened));
        assertFalse(engine.isConfigured());
        assertFalse(params.isNoDebugger());
        assertEquals(RESOURCE, perspective());

        startStandAlone();
        assertTrue(engine.isConfigured());
    }

    @Test
    public void podOnAnotherConnectionShowsTheDebugServerError() throws Exception {
        // The pod is placed on USB2 while the preference names USB1, so the start fails with the
        // error dialog checked below.
        System.setProperty("energytrace.pod.connection", "USB2");
        prefs.setValue("TargetConnection", "USB1");
        prefs.setValue("DontShowETonlyMessage", "always");
        pressToolbar();
        Shell error = shell("Target connection");
        String message = UITest.call(() -> ((Text) find(error, w -> w instanceof Text)).getText());
        assertEquals("No EnergyTrace pod found on connection USB1 (the pod is on USB2). \r\n\r\n"
            + "Please check configuration and connection.", message);
        press(error, "OK");
        assertFalse(UITest.call(Dashboard::isOpened));
        assertFalse(engine.isConfigured());
        assertFalse(params.isNoDebugger());
        assertEquals(RESOURCE, perspective());
    }

    @Test
    public void debugSessionOpensFeedsAndClosesTheDashboard() throws Exception {
        // With AutoStart on, connecting a CPU opens the Dashboard without the toolbar.
        prefs.setValue("AutoStart", true);
        params.setMode(EnumMode.Analog_PC);
        IDECPU cpu = new IDECPU("MSP430", 430, 0);
        ide.addCPU(cpu);
        cpu.connect();
        UITest.waitUntil(Dashboard::isOpened, 5000);
        assertEquals(EnumMode.Analog, params.getMode());
        assertEquals(List.of("0:MSP430"), endpoints());
        assertEquals(DEBUG, perspective());
        assertTrue(activity.isOn());
        // cpuProgram is private, so it is read by reflection.
        Field program = PowerActivity.class.getDeclaredField("cpuProgram");
        program.setAccessible(true);
        ide.fireEvent(IDE.PROGRAM_LOADED, "blink.out");
        ide.fireEvent(IDE.CPU_CHANGED, "MSP430");
        assertEquals("blink.out", program.get(activity));
        assertEquals("MSP430", activity.findCpuName());

        // After the disconnect, a CPU_CHANGED for "Other" must not replace the CPU name, and
        // reconnecting must not add a second endpoint.
        cpu.disconnect();
        assertFalse(activity.isOn());
        ide.fireEvent(IDE.CPU_CHANGED, "Other");
        assertEquals("MSP430", activity.findCpuName());
        cpu.connect();
        assertEquals("stored once", List.of("0:MSP430"), endpoints());

        // Termination must empty the CPU handlers and endpoints and close the Dashboard.
        ide.fireEvent(IDE.DEBUGGER_TERMINATED, null);
        assertTrue(handler.cpuHandlers.isEmpty());
        assertTrue(endpoints().isEmpty());
        UITest.waitUntil(() -> !Dashboard.isOpened(), 5000);
        assertEquals(RESOURCE, perspective());
    }

    @Test
    public void cpuSupportCapabilityAndModeFallback() throws Exception {
        // While this samples file is set, only the connected MSP430 counts as supported and
        // Analog_PC is kept; C28xx gets no handler.
        System.setProperty("energytrace.pod.samples", samples("0,1000,3000,0,0x4400\n"));
        params.setMode(EnumMode.Analog_PC);
        IDECPU msp430 = new IDECPU("MSP430", 430, 0);
        IDECPU msp432 = new IDECPU("CORTEX_M4_0", 432, 0);
        msp430.connect();
        ide.addCPU(msp430);
        ide.addCPU(msp432);
        ide.addCPU(new IDECPU("C28xx", 280, 0));
        assertEquals(Set.of("MSP430", "CORTEX_M4_0"), handler.cpuHandlers.keySet());
        assertEquals(EnumMode.Analog_PC, params.getMode());
        assertEquals(1, handler.numSupportedCores());

        System.clearProperty("energytrace.pod.samples");
        // Once the property is cleared and the second core connects, the mode falls back to Analog
        // and the endpoints are indexed 0 and 1; AutoStart is off, so no Dashboard opens.
        msp432.connect();
        assertEquals(EnumMode.Analog, params.getMode());
        assertEquals(2, handler.numSupportedCores());
        assertEquals(List.of("0:MSP430", "1:CORTEX_M4_0"), endpoints());
        assertFalse(UITest.call(Dashboard::isOpened));
    }

    @Test
    public void toolbarActionNeedsAnMSPInstructionSet() throws Exception {
        // The toolbar item is expected disabled with "C28,msp430" and enabled with "C28,MSP432".
        System.setProperty("energytrace.isa", "C28,msp430");
        UITest.run(() -> prefs.setValue("AutoStart", true));
        assertFalse(UITest.call(() -> toolItem().getEnabled()));
        System.setProperty("energytrace.isa", "C28,MSP432");
        UITest.run(() -> prefs.setValue("AutoStart", false));
        assertTrue(UITest.call(() -> toolItem().getEnabled()));
    }

    @Test
    public void debugLaunchReplacesTheHiddenSession() throws Exception {
        startStandAlone();
        // A debug launch with a null argument must succeed, end stand-alone mode and close the
        // Dashboard while the debug perspective stays active.
        assertTrue(CCSLaunchEvents.instance().launch(null));
        assertFalse(params.isNoDebugger());
        assertFalse(engine.isConfigured());
        UITest.waitUntil(() -> !Dashboard.isOpened(), 5000);
        assertEquals(DEBUG, perspective());
    }

    @Test
    public void lowDiskSpaceStopsTheCapture() throws Exception {
        System.setProperty("energytrace.pod.samples", samples("0,1000,3000\n1000,1000,3000\n"));
        startStandAlone();
        // Pressed on the window shell, which finds the Dashboard's Start button.
        press(window().getShell(), "Start");
        UITest.waitUntil(() -> activity.getState() == ActivityState.Running, 5000);
        // No disk can satisfy Long.MAX_VALUE free bytes, so the running capture must stop.
        System.setProperty("energytrace.diskspace.minimum", String.valueOf(Long.MAX_VALUE));
        UITest.waitUntil(() -> activity.getState() == ActivityState.Stopped, 5000);
    }

    @Test
    public void zombieDashboardClosesWhenItsPerspectiveIsBack() throws Exception {
        startStandAlone();
        UITest.run(() -> setPerspective(RESOURCE));
        // Terminating under a foreign perspective leaves the Dashboard open as a zombie; returning
        // to the debug perspective closes it.
        ide.fireEvent(IDE.DEBUGGER_TERMINATED, null);
        assertTrue(UITest.call(Dashboard::isOpened));
        UITest.run(() -> setPerspective(DEBUG));
        UITest.waitUntil(() -> !Dashboard.isOpened(), 5000);
        assertFalse(engine.isConfigured());
    }
}
