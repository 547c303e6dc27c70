/*
 * Connects debugger events from the IDE adapter to the EnergyTrace Dashboard through one shared
 * handler instance. For each added CPU that passes the support check it keeps a per-CPU listener
 * in cpuHandlers, keyed by CPU name. When such a CPU connects and its connection test returns an
 * EnergyTrace mode, the handler picks the runtime mode, records the CPU as an endpoint and may
 * open the Dashboard. If no CPU is known and the no-debugger option is off, startupDashboard first
 * launches a hidden debug session from a .ccxml file. Closing the Dashboard or starting a real CCS
 * launch ends that hidden session. Inner listeners for preferences, perspectives, CCS launches and
 * low disk space react to outside events, and the menu item is disabled unless an MSP430 or MSP432
 * ISA is installed.
 */
package com.ti.dvt.energytrace;

import com.ti.ccstudio.debug.CCSLaunchEvents;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfoStore;
import com.ti.dvt.datamodel.ui.RtaPlugin;
import com.ti.dvt.energytrace.actions.DashboardAction;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.views.DSManager;
import com.ti.dvt.energytrace.views.Dashboard;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class IDEHandler implements IDE.IIDEEventListener {

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static IDEHandler ideHandler = null;

    /**
     * On first use, the constructor also registers the handler's listeners through initialize.
     */
    public static IDEHandler getInstance() {
        if (ideHandler != null) {
            return ideHandler;
        }
        ideHandler = new IDEHandler();
        return ideHandler;
    }

    /**
     * IDE adapter set by initialize and reset to null by terminate; it is null when no adapter is
     * current.
     */
    IDE ide = null;

    /**
     * Holds only CPUs that passed isSupported when added, and is cleared when the debugger
     * terminates. startupDashboard reads whether it is empty to decide if a hidden debug session
     * is needed.
     */
    HashMap<String, IDECPUEventListener> cpuHandlers = new HashMap<String, IDECPUEventListener>();
    // Names of the CPUs in the endpoint info store.
    HashSet<String> endpointNames = new HashSet<String>();

    /**
     * Stays null until setDashboardAction is called; until then updateMenuItem returns at once.
     */
    protected DashboardAction dashboardAction = null;

    public void setDashboardAction(DashboardAction dashboardAction) {
        // Disable the menu item, until the presence of the supported ISA is
        // determined.
        dashboardAction.enableAll(false);
        this.dashboardAction = dashboardAction;
        updateMenuItem();
        // The null check registers the preference listener only once, however often the action is
        // set.
        if (preferencePropertyChangeListener == null) {
            preferencePropertyChangeListener = new PropertyChangeListener();
            Activator
                .getDefault()
                .getPreferenceStore()
                .addPropertyChangeListener(preferencePropertyChangeListener);
        }
    }

    /**
     * Created by the first setDashboardAction call and removed from the preference store in
     * terminate.
     */
    PropertyChangeListener preferencePropertyChangeListener = null;

    class PropertyChangeListener implements IPropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event) {
            // Only a change to the AutoStart preference refreshes the menu item; other properties
            // are ignored.
            if (event.getProperty().equals("AutoStart")) {
                updateMenuItem();
            }
        }
    }

    // Terminates the hidden debug session when the Dashboard is disposed
    DashboardDisposeListener dashboardDisposeListener = new DashboardDisposeListener();

    /**
     * showDashboard attaches this listener to each Dashboard instance it shows, so closing the
     * Dashboard ends the hidden session.
     */
    class DashboardDisposeListener implements DisposeListener {

        @Override
        public void widgetDisposed(DisposeEvent event) {
            terminateHiddenDS();
        }
        
    }
    
    /**
     * Each new handler registers its listeners right away, so creating one has side effects.
     */
    public IDEHandler() {
        initialize();
    }

    /**
     * Registers with the current IDE, the perspective events of the workbench windows open now,
     * the disk-space monitor and the CCS launch events. Calling terminate and then initialize
     * registers these again.
     */
    public void initialize() {
        ide = IDEAdapterManager.getCurrentIDE();
        if (ide != null) {
            ide.addEventListener(this);
        }
        if (perspectiveListener != null) {
            perspectiveListener.activate();
        }
        if (myDiskSpaceMonitorListener != null) {
            DiskSpaceMonitor.getInstance().addListener(
                myDiskSpaceMonitorListener);
        }
        CCSLaunchEvents.instance().addEevntListener(etCCSLaunchListener);
    }

    /**
     * Unregisters the IDE, preference, perspective and disk-space listeners and resets ide to
     * null.
     */
    public void terminate() {
        if (ide != null) {
            ide.removeEventListener(this);
        }
        ide = null;
        if (preferencePropertyChangeListener != null) {
            Activator
                .getDefault()
                .getPreferenceStore()
                .removePropertyChangeListener(preferencePropertyChangeListener);
        }
        if (perspectiveListener != null) {
            perspectiveListener.deactivate();
        }
        if (myDiskSpaceMonitorListener != null) {
            DiskSpaceMonitor.getInstance().removeListener(
                myDiskSpaceMonitorListener);
        }
    }

    @Override
    public void onIDEEvent(int event, String data) {
        // Event codes not listed here cause no action, but the menu item below is still refreshed.
        switch (event) {
            case IDE.DEBUGGER_STARTED:
                onDebuggerStarted();
                break;
            case IDE.DEBUGGER_TERMINATED:
                onDebuggerTerminated();
                break;
            case IDE.CPU_ADDED:
                onCpuAdded(data);
                break;
            case IDE.CPU_REMOVED:
                onCpuRemoved(data);
                break;
        }
        updateMenuItem();
    }

    /**
     * Opens the Dashboard only when the AutoStart runtime parameter is set; otherwise it does
     * nothing.
     */
    public void onDebuggerStarted() {
        boolean autoStart = this.getRuntimeParameter().isAutoStart();
        if (!autoStart) {
            return;
        }
        this.startupDashboard();
    }

    private RuntimeParameter getRuntimeParameter() {
        return Activator.getDefault().getRuntimeParameter();
    }

    /**
     * The order matters: the warning dialog comes first, then the hidden session. Analog mode and
     * the no-debugger flag are set only after the session has passed its connection test. Returns
     * false if the user cancels or the session fails, and then no state is changed.
     */
    private boolean preNonDebugStartup() {
        Dialog _dialog = DSManager.createETWarningDialog();
        if (_dialog != null) {
            int _rcode = _dialog.open();
            // Besides OK, Proceed also lets the launch go ahead; any other code cancels it. If no
            // warning dialog is created, the launch proceeds.
            if (_rcode != Window.OK && _rcode != IDialogConstants.PROCEED_ID) {
                return false;
            }
        }
        if (!launchHiddenDS()) {
            return false;
        }
        getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog);
        getRuntimeParameter().setNoDebugger(true);
        return true;
    }

    private String getCCXMLName() {
        String ccxml = PowerActivity.getDefault().getCCXMLName();
        if (ccxml == null) {
            // Signals a missing name when assertions are enabled; otherwise null is returned to
            // the caller.
            assert false;
            return ccxml;
        }
        return ccxml;
    }

    /**
     * Returns bare file names, not paths, of the .ccxml files in the solution directory; File.list
     * returns null if the path is not a readable directory.
     */
    private String[] getPredefinedConfigs() {
        String path = PowerAnalysisSolution.getPath();
        java.io.File dir = new java.io.File(path);
        assert dir.isDirectory();
        String[] cfgs = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(".ccxml")) {
                    return true;
                }
                return false;
            }
        });
        return cfgs;
    }

    /**
     * Tries each predefined configuration in turn. Any configuration whose full path contains
     * exclude is skipped. For each other one, it launches a hidden session, tests the connection
     * and always terminates the session again, so a caller that wants the session must launch it
     * once more. Returns the first path whose test gives a mode, or null. Example: with a.ccxml
     * and b.ccxml and exclude "a.ccxml", only b.ccxml is launched.
     */
    private String detectCfg(String exclude) {
        String result = null;
        String[] cfgs = getPredefinedConfigs();
        String dir = PowerAnalysisSolution.getPath();
        for (String cfg : cfgs) {
            cfg = dir + File.separator + cfg;
            if (!cfg.contains(exclude)) {
                DSManager.DSApp _ds = PowerActivity.getDefault().launchHiddenDS(cfg,
                    null);
                if (_ds != null && _ds.isConfigured()) {
                    Transport.ETMode supportedMode = Transport.testConnection(null);
                    PowerActivity.getDefault().terminateHiddenDS();
                    if (supportedMode != null) {
                        result = cfg;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the path from the solution directory and the configured .ccxml name, then launches
     * the session. Success needs both a configured session and a non-null mode from
     * testConnection. On success the session is left running for the Dashboard.
     */
    private boolean launchHiddenDS() {
        boolean _OK = false;
        String ccxmlPath = "";
        DSManager.DSApp _ds = null;

        try {
            String dir = PowerAnalysisSolution.getPath();
            String name = getCCXMLName();
            assert name != null;
            ccxmlPath = dir + File.separator + name;
            _ds = PowerActivity.getDefault().launchHiddenDS(ccxmlPath, null);
            if (_ds == null) {
                _OK = false;
                assert false;
            } else if (!_ds.isConfigured()) {
                _OK = false;
            } else {
                Transport.ETMode supportedMode = Transport.testConnection(null);
                if (supportedMode != null) {
                    _OK = true;
                } else {
                    _OK = false;
                    // A session that started but failed the connection test is terminated, so none
                    // is left running.
                    terminateHiddenDS();
                }
            }
        } catch (Exception e) {
            // Any exception during launch or test counts as a failure and leads to the dialog
            // below.
            _OK = false;
        }

        if (!_OK) {
            // The dialog receives the session, which may be null if the launch itself failed.
            Dialog _dialog = DSManager.createDSDialog(_ds, null);
            _dialog.open();
        }

        return _OK;
    }

    /**
     * Returns whether PowerActivity reported terminating a session; an exception gives false.
     */
    private boolean terminateHiddenDS() {
        boolean actionTaken = false;
        try {
            actionTaken = PowerActivity.getDefault().terminateHiddenDS();
        } catch (Exception e) {
            assert false;
        }
        return actionTaken;
    }

    public void startupDashboard() {
        // If startupDashboard is being invoked without any CPUs attached
        // and without the no-debugger option selected, then launch the hidden
        // debug session first.
        if (((isCpuListEmpty() && !getRuntimeParameter().isNoDebugger())) == true) {
            boolean okToLaunch = preNonDebugStartup();
            if (okToLaunch == false) {
                return;
            }
        }
        // switch perspective if it's configured so
        if (dashboardAction != null) {
            dashboardAction.switchOperationPerspective();
        }
        showDashboard();
    }

    public void showDashboard() {
        final IWorkbench wb = RtaPlugin.getDefault().getWorkbench();
        // Setup the canOpen flag to let the Dashboard view instance be able to
        // be created.
        Dashboard.setCanOpen(true);
        wb.getDisplay().asyncExec(new Runnable() {
            public void run() {
                String viewID = Dashboard.getExViewID();
                PowerAnalysisSolution.showView(viewID, wb
                    .getActiveWorkbenchWindow());
                // Attached after the view is shown so that this Dashboard's disposal ends the
                // hidden session.
                Dashboard.getInstance().addDisposeListener(
                    dashboardDisposeListener);
            }
        });
    }

    public void teardownDashboard() {
        Dashboard active = null;
        if (Dashboard.getInstance() != null) {
            active = Dashboard.getInstance();
            // Marks the instance as intentionally closed before close() is called on it.
            Dashboard.getInstance().setToBeClosed(true);
            active.close();
        }
    }

    /**
     * Detaches every CPU listener before clearing the map, so no listener stays registered on a
     * CPU.
     */
    public void onDebuggerTerminated() {
        for (String cpuName : cpuHandlers.keySet()) {
            cpuHandlers.get(cpuName).terminate();
        }
        cpuHandlers.clear();
        clearEndpointInfo();
        teardownDashboard();
    }

    private void clearEndpointInfo() {
        // Clearing the names restarts the CpuInfo indices at 0 for the next session.
        endpointNames.clear();
        EndpointInfoStore endpointInfoStore = UIALogSource
            .getTargetMetadataStore().getEndpointInfoStore();
        if (endpointInfoStore != null) {
            endpointInfoStore.clear();
        }
    }

    /**
     * A name stays in endpointNames after its CPU is removed, so reconnecting the same CPU adds no
     * second entry until clearEndpointInfo runs.
     */
    private void addEndpointInfo(IDECPU cpu) {
        EndpointInfoStore endpointInfoStore = UIALogSource
            .getTargetMetadataStore().getEndpointInfoStore();
        // A CPU is stored once, at its first connection: the first stored CPU gets 0, the second 1.
        if (endpointInfoStore != null && endpointNames.add(cpu.getCPU())) {
            // After the add, the set size is n, so the index is n - 1; for example, the third new
            // CPU gets 2.
            CpuInfo cpuInfo = new CpuInfo(endpointNames.size() - 1);
            cpuInfo.setName(cpu.getCPU());
            cpuInfo.setCpuFamily(cpu.getCPUFamily());
            cpuInfo.setCpuSubFamily(cpu.getCPUSubFamily());
            endpointInfoStore.add(cpuInfo);
        }
    }

    public void onCpuAdded(String cpu) {
        if (cpu == null) {
            return;
        }
        // A name seen before keeps its existing listener. An unsupported CPU gets no listener, so
        // its connect events are never handled here.
        if (!cpuHandlers.containsKey(cpu)) {
            IDECPU idecpu = ide.getCPUByName(cpu);
            if (idecpu != null) {
                if (isSupported(idecpu)) {
                    IDECPUEventListener _cpuListener = new IDECPUEventListener(
                        idecpu);
                    cpuHandlers.put(cpu, _cpuListener);
                    // Check the connection right away instead of leaving it
                    // to onDebuggerStarted.
                    _cpuListener.connectionCheck();
                }
            }
        }

        // This runs even when the CPU was unsupported or already known; onDebuggerStarted still
        // opens the Dashboard only if AutoStart is set.
        if (getRuntimeParameter().isNoDebugger() && !Dashboard.isOpened()) {
            // if in "no debug" mode, kick off Dashboard without waiting for
            // a debugger start event
            onDebuggerStarted();
        }

    }

    public void onCpuRemoved(String cpu) {
        if (cpu == null) {
            return;
        }
        // The listener is detached from its CPU before being dropped from the map.
        if (cpuHandlers.containsKey(cpu)) {
            cpuHandlers.get(cpu).terminate();
            cpuHandlers.remove(cpu);
        }
    }

    public boolean isSupported(IDECPU cpu) {
        return PowerActivity.isCpuSupported(cpu);
    }

    public boolean isCapable(IDECPU cpu) {
        return PowerActivity.isCpuCapable(cpu);
    }

    /**
     * Counts supported CPUs that can run EnergyTrace. A CPU with a listener uses the result of its
     * last connection test, and one without a listener uses isCapable. Example: two supported
     * CPUs, one with a capable listener and one without a listener but capable, give 2.
     */
    public int numSupportedCores() {
        int count = 0;
        IDECPU[] _cpus = ide.getCPUList();
        for (IDECPU _cpu : _cpus) {
            if (isSupported(_cpu)) {
                IDECPUEventListener _cpuHandler = cpuHandlers.get(_cpu
                    .toString());
                if (_cpuHandler != null) {
                    if (_cpuHandler.energyTraceCapable == true) {
                        count++;
                    }
                } else {
                    if (isCapable(_cpu)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Empty means no supported CPU has been added since the debugger last terminated.
     */
    private boolean isCpuListEmpty() {
        return this.cpuHandlers.isEmpty();
    }

    public boolean hasSupportedISAInstalled() {
        // Returns true as soon as the installed ISAs contain at least one named MSP430 or MSP432;
        // names are matched exactly.
        Set<ISA> setISA = ISA.getInstances(); 
        Iterator<ISA> itr = setISA.iterator();
        int n430 = 0;
        int n432 = 0;
        while(itr.hasNext()) {
            ISA isa = itr.next();
            String name = isa.getName();
            if (name.equals("MSP430")) {
                n430++;
            } else if (name.equals("MSP432")) {
                n432++;
            }
        }
        // Here only care about two subfamily MSP430 and MSP432
        if (n430 + n432 > 0) {
            return true;
        }
        return false;
    }

    public void updateMenuItem() {
        if (dashboardAction == null) {
            return;
        }
        // The same reason string is added or removed each time, so repeated calls keep one reason
        // in the action.
        String Flag_NoSupportedISA = "No Supported ISA";
        if (! hasSupportedISAInstalled()) {
            dashboardAction.addDisableReason(Flag_NoSupportedISA);
        } else {
            dashboardAction.removeDisableReason(Flag_NoSupportedISA);
        }
    }

    /**
     * this class is always associated with a specific IDECPU instance, given
     * to its constructor. The CPU name is used as key in cpuHandlers for
     * finding a specific CPU's IDECPUEventListener object.
     */
    public class IDECPUEventListener implements IDECPU.IIDECPUEventListener {
        /**
         * Set to null by terminate, after which connectionCheck does nothing.
         */
        IDECPU cpu;
        /**
         * Result of the most recent connection test; numSupportedCores reads it.
         */
        boolean energyTraceCapable = false;

        public IDECPUEventListener(IDECPU cpu) {
            this.cpu = cpu;
            initialize();
        }

        public void initialize() {
            if (cpu != null) {
                cpu.addEventListener(this);
            }
        }

        public void terminate() {
            if (cpu != null) {
                // Reset to null after removal, so calling terminate again does nothing.
                cpu.removeEventListener(this);
                cpu = null;
            }
        }

        public void onIDECPUEvent(int event) {
            switch (event) {
                case IDECPU.CONNECTED:
                    onCpuConnected();
                    break;
                case IDECPU.DISCONNECTED:
                    onCpuDisconnected();
                    break;
                default:
                    boolean dotest = false;
                    if (dotest) {
                        Transport.testConnection(cpu.getCPU());
                    }
                    break;
            }
            // The menu item is refreshed after every CPU event, including ones not handled here.
            updateMenuItem();
        }

        public void onCpuConnected() {
            if (!isSupported(cpu)) {
                return;
            }
            // A null mode means the CPU cannot run EnergyTrace; the flag is cleared and no
            // Dashboard action follows.
            Transport.ETMode modeCapable = Transport.testConnection(cpu.getCPU());
            if (modeCapable == null) {
                energyTraceCapable = false;
                return;
            }
            energyTraceCapable = true;

            // Fall back to analog mode when the JState register is missing
            // or only analog profiling is available.
            if (! MSPPowerAnalyzer.hasJStateReg()) {
                getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog);
            } else {
                if (modeCapable == Transport.ETMode.ET_PROFILING_ANALOG ) {
                    getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog);
                }
            }

            addEndpointInfo(cpu);

            // Only while no Dashboard is open, this CPU becomes the default endpoint and the
            // auto-start path runs.
            if (!Dashboard.isOpened()) {
                PowerActivity.getDefault().setDefaultEndpointName(cpu.getCPU());
                IDEHandler.this.onDebuggerStarted();
            }
        }

        public void onCpuDisconnected() {
            // A disconnect while the Dashboard is closed is ignored; otherwise the Dashboard is
            // switched off.
            if (!Dashboard.isOpened()) {
                return;
            }
            Dashboard.getInstance().powerOff();
        }

        /**
         * Handles a CPU that was already connected when it was added, since no CONNECTED event may
         * arrive for it.
         */
        public void connectionCheck() {
            if (cpu == null) {
                return;
            }
            
            if (cpu.isTargetConnected()) {
                onCpuConnected();
            }
        }

    }

    /**
     * Id of the most recently activated perspective, updated by PerspectiveListener.
     */
    String currentPerspectiveID = null;
    PerspectiveListener perspectiveListener = new PerspectiveListener();

    public class PerspectiveListener implements IPerspectiveListener {

        /**
         * Attaches only to the windows open now; windows opened later are not covered.
         */
        public void activate() {
            for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench()
                .getWorkbenchWindows()) {
                workbenchWindow.addPerspectiveListener(this);
            }

        }

        public void deactivate() {
            for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench()
                .getWorkbenchWindows()) {
                workbenchWindow.removePerspectiveListener(this);
            }
        }

        @Override
        public void perspectiveActivated(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
            // A perspective without an id is ignored, and currentPerspectiveID keeps its old
            // value.
            if (perspective == null || perspective.getId() == null) {
                return;
            }
            currentPerspectiveID = perspective.getId();
            ArrayList<Dashboard> zombies = Dashboard
                .getZombies(currentPerspectiveID);
            if (!zombies.isEmpty()) {
                assert zombies.size() <= 1; // At most only one zombie may exist.
                // Closes the leftover Dashboard tied to the newly active perspective.
                zombies.get(0).close();
            }
        }

        @Override
        public void perspectiveChanged(IWorkbenchPage page,
            IPerspectiveDescriptor perspective, String changeId) {
        }

    }

    ETCCSLaunchListener etCCSLaunchListener = new ETCCSLaunchListener();

    class ETCCSLaunchListener implements CCSLaunchEvents.ICCSLaunchListener {

        @Override
        public boolean canLaunch(ILaunchConfiguration config) {
            // A launch is never vetoed, since this method returns true. The Dashboard is closed
            // before the hidden session ends.
            if (PowerActivity.getDefault().getHiddenDsApp() != null) {
                // A real debug launch replaces the hidden debug session:
                // reset the "No Debugger" flag and close the Dashboard.
                IDEHandler.this.getRuntimeParameter().setNoDebugger(false);
                if (IDEHandler.this.dashboardAction != null) {
                    IDEHandler.this.dashboardAction.setNoRestorePerspective();
                }
                IDEHandler.this.teardownDashboard();
                IDEHandler.this.terminateHiddenDS();
            }
            return true;
        }

        @Override
        public void aboutToLaunch(ILaunchConfiguration config) {
        }

    }

    DiskSpaceMonitorListener myDiskSpaceMonitorListener = new DiskSpaceMonitorListener();

    public class DiskSpaceMonitorListener implements
    DiskSpaceMonitor.IListener {

        @Override
        public void onLowDiskSpace() {
            // Stops the activity only while a Dashboard is open; otherwise low disk space is
            // ignored here.
            if (!Dashboard.isOpened()) {
                return;
            }
            PowerActivity.getDefault().onStop();
        }

    }

}
