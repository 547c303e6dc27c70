/*
 * Toolbar action that asks IDEHandler to start the Dashboard and lets other code disable it.
 * init(window) registers this action with IDEHandler and adds a listener for closed parts, which
 * dispose removes. switchOperationPerspective remembers the perspective it leaves. When the
 * Dashboard view closes, the listener restores that perspective once, unless
 * setNoRestorePerspective cleared it first.
 */
package com.ti.dvt.energytrace.actions;

import com.ti.dvt.energytrace.IDEHandler;
import com.ti.dvt.energytrace.views.Dashboard;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * The toolbar button that starts the Dashboard. It is disabled while any disable reason stands,
 * switches to the operation perspective for the Dashboard and restores the previous one when the
 * Dashboard closes.
 */
public class DashboardAction implements IWorkbenchWindowActionDelegate, IActionDelegate2 {

    public static final String OPERATION_PERSPECTIVE_ID = "org.eclipse.debug.ui.DebugPerspective";

    IWorkbenchWindow window = null;
    IAction action = null;
    /**
     * Kept so init(IAction) can apply a state set by enableAll before the action was known.
     */
    boolean enabled = true;
    /**
     * A set, so adding the same reason twice still needs only one removal.
     */
    Set<String> disableReasons = new HashSet<String>();
    String restorePerspectiveID = null;

    IPartListener2 dashboardCloseListener = new IPartListener2() {
        public void partClosed(IWorkbenchPartReference partRef) {
            // Matches the closed part's id against the Dashboard's view id; other parts are
            // ignored.
            if (partRef.getId().equals(Dashboard.getExViewID())) {
                restorePerspective(partRef.getPage());
            }
        }
    };

    @Override
    public void init(IAction action) {
        this.action = action;
        action.setEnabled(enabled);
    }

    @Override
    public void init(IWorkbenchWindow window) {
        this.window = window;
        window.getPartService().addPartListener(dashboardCloseListener);
        IDEHandler.getInstance().setDashboardAction(this);
    }

    @Override
    public void run(IAction action) {
        IDEHandler.getInstance().startupDashboard();
    }

    @Override
    public void runWithEvent(IAction action, Event event) {
        run(action);
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

    @Override
    public void dispose() {
        if (window != null) {
            window.getPartService().removePartListener(dashboardCloseListener);
        }
    }

    /**
     * Leaves disableReasons untouched, so a direct call can enable the action while reasons stand,
     * until the next add or remove recomputes the state.
     */
    public void enableAll(boolean flag) {
        enabled = flag;
        if (action != null) {
            action.setEnabled(flag);
        }
    }

    public void addDisableReason(String reason) {
        disableReasons.add(reason);
        enableAll(false);
    }

    /**
     * Example: add "A", add "B", remove "A" leaves the action disabled; removing "B" then enables
     * it.
     */
    public void removeDisableReason(String reason) {
        disableReasons.remove(reason);
        enableAll(disableReasons.isEmpty());
    }

    /**
     * Switches the window to the operation perspective, remembering the one to restore.
     */
    public void switchOperationPerspective() {
        IWorkbenchPage page = window.getActivePage();
        IPerspectiveDescriptor operation = window.getWorkbench().getPerspectiveRegistry()
            .findPerspectiveWithId(OPERATION_PERSPECTIVE_ID);
        // Returns without recording anything when there is no page, the perspective is not
        // registered or it is already shown, so restorePerspectiveID keeps its earlier value.
        if (page == null || operation == null || page.getPerspective() == null
            || page.getPerspective().getId().equals(OPERATION_PERSPECTIVE_ID)) {
            return;
        }
        restorePerspectiveID = page.getPerspective().getId();
        page.setPerspective(operation);
    }

    public void setNoRestorePerspective() {
        restorePerspectiveID = null;
    }

    void restorePerspective(IWorkbenchPage page) {
        if (restorePerspectiveID == null) {
            return;
        }
        IPerspectiveDescriptor previous = window.getWorkbench().getPerspectiveRegistry()
            .findPerspectiveWithId(restorePerspectiveID);
        // Cleared before switching so the restore happens once; if the remembered perspective is
        // no longer registered, the page stays as it is.
        restorePerspectiveID = null;
        if (previous != null) {
            page.setPerspective(previous);
        }
    }
}
