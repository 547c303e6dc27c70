/*
 * An SWT view that builds three rows of controls, a summary label and a tree, and forwards every
 * button action to the PowerActivity singleton. It opens only after setCanOpen(true); on opening
 * it registers itself as state listener and progress monitor, then turns the activity on, and
 * dispose undoes these three steps. State and progress callbacks may arrive off the UI thread, so
 * they are posted with asyncExec; update enables the controls for the new state and showModel
 * rebuilds the tree. The static instance holds the live view; close defers itself as a zombie
 * while a foreign perspective is active.
 */
package com.ti.dvt.energytrace.views;

import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The EnergyTrace view: it turns the activity on when it opens and off when it closes, and is where
 * a user captures, saves, loads, compares and exports profiles.
 */
public class Dashboard extends ViewPart implements PowerActivity.IStateChangeListener, IProgress.ISource {

    static final String VIEW_ID = "com.ti.dvt.energytrace.views.Dashboard";
    /**
     * Parallel to CAPTURE_LENGTHS: the combo index picks the length, so both arrays must keep the
     * same length and order.
     */
    static final String[] CAPTURE_LABELS = { "10 sec", "30 sec", "1 min", "5 min", "Until stopped" };
    /**
     * Milliseconds matching the labels, e.g. index 2 ("1 min") gives 60000; -1 pairs with "Until
     * stopped".
     */
    static final int[] CAPTURE_LENGTHS = { 10000, 30000, 60000, 300000, -1 };
    static final String[] FILTERS = { "None", "Average" };
    /**
     * Order must match tree columns 1 to 5 ("Energy" through "Voltage"); column 0 is the name and
     * column 6 the reference energy.
     */
    static final String[] FIELDS = { StatModel.FIELD_ENERGY, StatModel.FIELD_CYCLE, StatModel.FIELD_POWER,
        StatModel.FIELD_CURRENT, StatModel.FIELD_VOLTAGE };

    /**
     * One-shot permission: createPartControl consumes it, so every later opening needs another
     * setCanOpen(true).
     */
    static boolean canOpen = false;
    /**
     * Set only by a view that passed the canOpen check; cleared by dispose only when it still
     * points at that view.
     */
    static Dashboard instance = null;

    /**
     * Set by close when another perspective is active; getZombies reads it.
     */
    boolean toBeClosed = false;
    /**
     * Perspective active when the view opened; close and getZombies compare against it.
     */
    String perspectiveID = null;
    Composite top;
    Button onOffButton, startButton, pauseButton, stopButton, runtimeOnlyButton;
    Combo captureCombo, filterCombo, sessionACombo, sessionBCombo;
    Spinner itemsSpinner;
    Label summaryLabel, progressLabel;
    Tree tree;

    PowerActivity activity() {
        return PowerActivity.getDefault();
    }

    public static void setCanOpen(boolean flag) {
        canOpen = flag;
    }

    public static String getExViewID() {
        return VIEW_ID;
    }

    public static Dashboard getInstance() {
        return instance;
    }

    public static boolean isOpened() {
        return instance != null;
    }

    /**
     * @return the Dashboards waiting to close until the given perspective is active again
     */
    public static ArrayList<Dashboard> getZombies(String perspectiveId) {
        // Holds at most one entry, since only the static instance is checked; perspectiveId must
        // not be null because equals is called on it.
        ArrayList<Dashboard> zombies = new ArrayList<Dashboard>();
        if (instance != null && instance.toBeClosed && perspectiveId.equals(instance.perspectiveID)) {
            zombies.add(instance);
        }
        return zombies;
    }

    /**
     * Shows the error at the top of the Dashboard; callable from any thread.
     */
    public static void reportError(final String message) {
        // Logged at once on the calling thread; the description is set later on the UI thread,
        // after checking the view still exists.
        Activator.getLogger().log(Level.WARNING, message);
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            if (instance != null) {
                instance.setContentDescription(message);
            }
        });
    }

    @Override
    public void createPartControl(Composite parent) {
        top = new Composite(parent, SWT.NONE);
        top.setLayout(new GridLayout(1, false));
        // The refused part builds no controls and never touches the activity; hiding is queued
        // until after part creation returns.
        if (!canOpen) {
            // Only the toolbar action or a debug session opens the Dashboard.
            parent.getDisplay().asyncExec(() -> {
                getSite().getPage().hideView(Dashboard.this);
            });
            return;
        }
        // Consumed here so that a second opening attempt is refused unless setCanOpen is called
        // again.
        canOpen = false;
        instance = this;
        perspectiveID = getSite().getPage().getPerspective().getId();

        Composite row = newRow();
        onOffButton = newButton(row, "On/Off", () -> activity().onToggleOnOff());
        startButton = newButton(row, "Start", () -> {
            // The period is set from the combo just before running, e.g. "5 min" at index 3 gives
            // 300000.
            activity().setCapPeriod(CAPTURE_LENGTHS[captureCombo.getSelectionIndex()]);
            activity().onRun();
        });
        pauseButton = newButton(row, "Pause", () -> {
            // One button toggles by reading the activity's state; update relabels it "Resume"
            // while paused.
            if (activity().getState() == ActivityState.Paused) {
                activity().onResume();
            } else {
                activity().onPause();
            }
        });
        stopButton = newButton(row, "Stop", () -> activity().onStop());
        new Label(row, SWT.NONE).setText("Capture:");
        captureCombo = newCombo(row, CAPTURE_LABELS);
        new Label(row, SWT.NONE).setText("Filter:");
        filterCombo = newCombo(row, FILTERS);
        filterCombo.addListener(SWT.Selection, e -> activity().onApplyFilter(filterCombo.getText()));
        progressLabel = new Label(row, SWT.NONE);
        // Blank text gives the label an initial width before canContinue writes progress into it.
        progressLabel.setText("            ");

        row = newRow();
        newButton(row, "Save...", () -> {
            String file = askFile(SWT.SAVE, "*.xml");
            if (file != null) {
                activity().saveRefDataset(file);
                // Refreshes the session combos so the saved profile is listed.
                updateSessions();
            }
        });
        newButton(row, "Load Reference...", () -> {
            String file = askFile(SWT.OPEN, "*.xml");
            if (file != null) {
                activity().loadRefDataset(file);
                // Redraws the tree so the loaded reference fills the "Reference Energy" column.
                showCurrentModel();
            }
        });
        newButton(row, "Reset Reference", () -> {
            activity().resetRefDataset();
            showCurrentModel();
        });
        newButton(row, "Delete Saved...", () -> {
            String file = askFile(SWT.OPEN, "*.xml");
            if (file != null) {
                activity().removeRefDataset(file);
            }
        });

        row = newRow();
        new Label(row, SWT.NONE).setText("A:");
        sessionACombo = newCombo(row, new String[0]);
        new Label(row, SWT.NONE).setText("B:");
        sessionBCombo = newCombo(row, new String[0]);
        newButton(row, "Compare", () -> {
            activity().selectA(sessionACombo.getText());
            activity().selectB(sessionBCombo.getText());
            // When diffSessions returns null, for example with B left blank, the tree shows
            // session A alone.
            StatModel diff = activity().diffSessions(sessionACombo.getText(), sessionBCombo.getText());
            showModel(diff != null ? diff : activity().getSession(sessionACombo.getText()));
        });
        newButton(row, "Export Profile...", () -> {
            String file = askFile(SWT.SAVE, "*.csv");
            if (file != null) {
                // Exports whatever the tree shows, which may be a diff, or null when nothing is
                // shown.
                activity().exportProfileToCSV(shownModel(), file);
            }
        });
        newButton(row, "Export Functions...", () -> {
            String file = askFile(SWT.SAVE, "*.csv");
            if (file != null) {
                activity().exportFunctionProfileToCSV(shownModel(), file, runtimeOnlyButton.getSelection());
            }
        });
        runtimeOnlyButton = new Button(row, SWT.CHECK);
        runtimeOnlyButton.setText("Runtime only");
        newButton(row, "Export Command File...", () -> {
            String file = askFile(SWT.SAVE, "*.txt");
            if (file != null) {
                // The spinner value is the number of functions to write; 0 means all, per its
                // tooltip.
                activity().exportFunctionProfileToCSTCMD(shownModel(), file, itemsSpinner.getSelection());
            }
        });
        itemsSpinner = new Spinner(row, SWT.BORDER);
        itemsSpinner.setToolTipText("Functions to write (0: all)");

        summaryLabel = new Label(top, SWT.WRAP);
        summaryLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tree = new Tree(top, SWT.BORDER | SWT.FULL_SELECTION);
        tree.setHeaderVisible(true);
        tree.setLayoutData(new GridData(GridData.FILL_BOTH));
        String[] columns = { "Name", "Energy (nJ)", "Runtime (ns)", "Power (mW)", "Current (mA)", "Voltage (V)",
            "Reference Energy (nJ)" };
        for (String column : columns) {
            TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT);
            treeColumn.setText(column);
            treeColumn.setWidth(column.equals("Name") ? 200 : 120);
        }

        // Listener and monitor are registered before onTurnOn so any state change it triggers
        // already reaches this view.
        activity().addStateChangeListener(this);
        activity().setProgressMonitor(this);
        activity().onTurnOn();
        // Matches the combo's initial selection, index 0 (10000 for "10 sec").
        activity().setCapPeriod(CAPTURE_LENGTHS[0]);
    }

    /**
     * Lets button lambdas throw FileNotFoundException, which newButton catches.
     */
    interface Action {
        void run() throws FileNotFoundException;
    }

    Composite newRow() {
        Composite row = new Composite(top, SWT.NONE);
        row.setLayout(new RowLayout());
        return row;
    }

    Combo newCombo(Composite parent, String[] items) {
        // Read-only with index 0 selected, so a non-empty combo such as captureCombo never reports
        // selection index -1.
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        combo.setItems(items);
        combo.select(0);
        return combo;
    }

    /**
     * A button whose action reports its failure in the Dashboard.
     */
    Button newButton(Composite parent, String text, final Action action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> {
            try {
                // Clears the previous error first; only FileNotFoundException is caught, and
                // reportError shows it asynchronously after this handler returns.
                setContentDescription("");
                action.run();
            } catch (FileNotFoundException e1) {
                reportError(e1.getMessage());
            }
        });
        return button;
    }

    String askFile(int style, String extension) {
        FileDialog dialog = new FileDialog(top.getShell(), style);
        dialog.setFilterExtensions(new String[] { extension });
        dialog.setFilterPath(activity().getLastPath());
        dialog.setOverwrite(true);
        // Returns null when the user cancels, which every caller checks; setOverwrite asks before
        // replacing an existing file on save.
        return dialog.open();
    }

    StatModel shownModel() {
        // The model last passed to showModel, possibly null.
        return (StatModel) tree.getData();
    }

    void updateSessions() {
        // The current session comes first, then each other name once, e.g. current "S1" with
        // sessions S1 and S2 gives A: S1, S2 and B: "", S1, S2.
        ArrayList<String> names = new ArrayList<String>();
        if (activity().getCurrentSession() != null) {
            names.add(activity().getCurrentSession());
        }
        for (StatModel model : activity().getSessions()) {
            if (!names.contains(model.getName())) {
                names.add(model.getName());
            }
        }
        sessionACombo.setItems(names.toArray(new String[0]));
        sessionACombo.select(0);
        // The blank first entry lets B stay empty, which makes Compare show A alone.
        names.add(0, "");
        sessionBCombo.setItems(names.toArray(new String[0]));
    }

    /**
     * Shows the model's tree and, for the System node, a summary with the settings in use.
     */
    void showModel(StatModel model) {
        tree.removeAll();
        // Stored on the tree so the export buttons act on exactly what is displayed.
        tree.setData(model);
        // Mode and battery are shown even when the model is null.
        String summary = "Mode: " + Activator.getDefault().getRuntimeParameter().getMode().getStrId();
        RuntimeParameter.Battery battery = Activator.getDefault().getRuntimeParameter().getBattery();
        summary += "    Battery: " + battery.getName();
        if (model != null) {
            summary += "    Profile: " + model.getName();
            for (Node node : model.getRoot().getChildren()) {
                addItems(null, node);
            }
            Node system = model.getRoot().findChild("System", false);
            if (system != null) {
                // Cycle values in ns are scaled by 1E-09 and energy in nJ by 1E-06, e.g. 2.5E9 ns
                // shows as 2.500 s; battery life is printed unscaled.
                summary += String.format("    Duration: %.3f s    Energy: %.3f mJ    Battery life: %.1f days",
                    system.getMeasurementValue(StatModel.FIELD_CYCLE) * 1E-09,
                    system.getMeasurementValue(StatModel.FIELD_ENERGY) * 1E-06,
                    system.getMeasurementValue(MSPPowerAnalyzer.FIELD_BATTERY_LIFE));
            }
        }
        summaryLabel.setText(summary);
        // Relayout because the wrapped summary may change height.
        top.layout(true, true);
    }

    void addItems(TreeItem parent, Node node) {
        // Depth-first: each node becomes an item with its children nested beneath it and expanded.
        TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
        item.setText(0, node.getLongOrShortName());
        for (int i = 0; i < FIELDS.length; i++) {
            item.setText(i + 1, format(node.getMeasurementValue(FIELDS[i])));
        }
        // Column FIELDS.length + 1, i.e. 6, holds the reference energy.
        item.setText(FIELDS.length + 1, format(node.getRefMeasurementValue(StatModel.FIELD_ENERGY)));
        for (Node child : node.getChildren()) {
            addItems(item, child);
        }
        item.setExpanded(true);
    }

    static String format(double value) {
        // NaN gives an empty cell; other values keep three decimals, e.g. 1.23456 becomes "1.235".
        return Double.isNaN(value) ? "" : String.format("%.3f", value);
    }

    void showCurrentModel() {
        showModel(activity().getSession(activity().getCurrentSession()));
        updateSessions();
    }

    /**
     * Enables the controls that fit the state, and shows the current profile once stopped.
     */
    void update(ActivityState state) {
        // Posted updates can arrive after disposal, or for a refused view that never created its
        // buttons.
        if (top.isDisposed() || startButton == null) {
            return;
        }
        startButton.setEnabled(state == ActivityState.Standby || state == ActivityState.Stopped);
        pauseButton.setEnabled(state == ActivityState.Running || state == ActivityState.Paused);
        pauseButton.setText(state == ActivityState.Paused ? "Resume" : "Pause");
        stopButton.setEnabled(state == ActivityState.Running || state == ActivityState.Paused);
        // The capture length is locked while a capture runs or is paused.
        captureCombo.setEnabled(state != ActivityState.Running && state != ActivityState.Paused);
        if (state == ActivityState.Stopped) {
            // Stopped shows the finished profile and refreshes the session lists; Off clears the
            // tree.
            showCurrentModel();
        } else if (state == ActivityState.Off) {
            showModel(null);
        }
    }

    @Override
    public void stateChanged(final ActivityState newState, ActivityState oldState) {
        Display.getDefault().asyncExec(() -> update(newState));
    }

    @Override
    public boolean canContinue(final long progress, final long total) {
        Display.getDefault().asyncExec(() -> {
            if (!progressLabel.isDisposed()) {
                // Values are milliseconds shown as whole seconds, e.g. progress 12500 with total
                // 30000 reads "12 / 30 s", and with total 0 reads "12 s".
                progressLabel.setText(total > 0 ? (progress / 1000) + " / " + (total / 1000) + " s" : (progress / 1000) + " s");
                // Each progress tick rebuilds the tree from the live model.
                showModel(activity().getPpSol().getStatModel());
            }
        });
        // Always true, so this view never cancels a capture.
        return true;
    }

    @Override
    public void done() {
    }

    public void addDisposeListener(DisposeListener listener) {
        top.addDisposeListener(listener);
    }

    public void setToBeClosed(boolean flag) {
        toBeClosed = flag;
    }

    /**
     * Closes the view; while another perspective than its own is active, it waits as a zombie until
     * its perspective is active again.
     */
    public void close() {
        // Off the UI thread Display.getCurrent() is null; syncExec reruns close on the UI thread
        // and blocks until it finishes.
        if (Display.getCurrent() == null) {
            // Debugger events (which tear the Dashboard down) come on the debugger's thread.
            PlatformUI.getWorkbench().getDisplay().syncExec(this::close);
            return;
        }
        IWorkbenchPage page = getSite().getPage();
        // Under a foreign perspective the view is only marked; a caller of getZombies later closes
        // it. With no perspective at all it hides directly.
        if (page.getPerspective() != null && !page.getPerspective().getId().equals(perspectiveID)) {
            toBeClosed = true;
            return;
        }
        page.hideView(this);
    }

    public void powerOff() {
        // Turns the activity off without closing the view.
        activity().onTurnOff();
    }

    @Override
    public void setFocus() {
        top.setFocus();
    }

    @Override
    public void dispose() {
        // Only the registered view unregisters and turns the activity off; a refused view leaves
        // it alone.
        if (instance == this) {
            instance = null;
            activity().removeStateChangeListener(this);
            activity().setProgressMonitor(null);
            activity().onTurnOff();
        }
        super.dispose();
    }
}
