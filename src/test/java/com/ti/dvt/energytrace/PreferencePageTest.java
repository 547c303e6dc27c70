/*
 * Drives the EnergyTrace preference page through its SWT widgets and checks what reaches the
 * runtime parameters. Each test opens the preferences dialog on that page without blocking. It
 * picks combos and buttons by their visible text and fires Selection events by hand. It then
 * presses Apply, Restore Defaults or Cancel and reads the stored RuntimeParameter values back off
 * the UI thread. Teardown closes the dialog and resets the listed preference keys, so each test
 * starts from the store defaults.
 */
package com.ti.dvt.energytrace;

import static com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetConnection.*;
import static com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetDevice.*;
import static org.junit.Assert.*;

import com.ti.dvt.energytrace.core.RuntimeParameter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Window > Preferences > EnergyTrace, driven through its widgets. */
public class PreferencePageTest {

    /**
     * Read outside UITest.run after Apply, so the assertions check what the page stored, not what
     * its widgets show.
     */
    final RuntimeParameter params = Activator.getDefault().getRuntimeParameter();
    PreferenceDialog dialog;
    PreferencePage page;

    @Before
    public void openDialog() throws Exception {
        UITest.run(() -> {
            dialog = PreferencesUtil.createPreferenceDialogOn(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), PreferencePage.ID, null, null);
            // Without this, open() would run the modal event loop inside syncExec and the test
            // thread would wait until someone closed the dialog.
            dialog.setBlockOnOpen(false);
            dialog.open();
            page = (PreferencePage) dialog.getSelectedPage();
        });
    }

    @After
    public void closeDialog() throws Exception {
        UITest.run(() -> {
            dialog.close();
            // These keys are reset after the dialog closes, so a value one test applied cannot
            // leak into the next test's defaults check.
            for (String key : ("AutoStart CellType CellVoltage CellCapacity CellPeakCurrentContinuous CellPeakCurrentPulse"
                    + " CellLifetime TargetConnection TargetDevice TargetVoltage").split(" ")) {
                Activator.getDefault().getPreferenceStore().setToDefault(key);
            }
        });
    }

    /**
     * Searches only the group's direct children and takes the first combo whose items contain the
     * text. "Custom" or "XDS110" therefore finds the cell or connection combo whatever its current
     * selection. If no combo matches, it fails with an AssertionError naming the item.
     */
    static Combo combo(Composite group, String item) {
        for (Control c : group.getChildren()) {
            if (c instanceof Combo && ((Combo) c).indexOf(item) >= 0) {
                return (Combo) c;
            }
        }
        throw new AssertionError(item);
    }

    static void choose(Composite group, String item) {
        Combo combo = combo(group, item);
        combo.select(combo.indexOf(item));
        // A programmatic select() sends no event, so the Selection listener that updates the
        // dependent fields is fired explicitly.
        combo.notifyListeners(SWT.Selection, new Event());
    }

    static Button button(Control control, String text) {
        // Depth-first search through nested composites. A control that is not a Composite
        // contributes no children, and the result is null when no button has exactly this text.
        for (Control c : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
            Button b = c instanceof Button && ((Button) c).getText().equals(text) ? (Button) c : button(c, text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    void press(String text) {
        Button button = button(page.getControl(), text);
        // setSelection only changes check-style buttons such as the Auto-Launch checkbox; the
        // notify is what makes the page react. A missing button fails here with a
        // NullPointerException.
        button.setSelection(true);
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Asserts the field's text (unless null) and whether it can be edited. */
    static Text field(StringFieldEditor editor, Composite group, String expected, boolean enabled) {
        Text text = editor.getTextControl(group);
        // With expected null the text is compared with itself, so only the enabled state is really
        // asserted.
        assertEquals(expected == null ? text.getText() : expected, text.getText());
        assertEquals(enabled, text.isEnabled());
        return text;
    }

    @Test
    public void opensWithDefaultsLocksPredefinedCellsAndAppliesThem() throws Exception {
        UITest.run(() -> {
            assertEquals("CR2032", combo(page.cellGroup, "Custom").getText());
            field(page._cellVoltage, page.cellGroup, "3.0", false);
            assertEquals("USB1", combo(page.targetGroup, "XDS110").getText());
            field(page._targetVoltage, page.targetGroup, "3000.0", true);

            // Custom leaves the capacity free to type, so only its enabled state is checked.
            choose(page.cellGroup, "Custom");
            field(page._cellCapacity, page.cellGroup, null, true);

            // A predefined cell fills in and locks its known values: 2250 for capacity. The peak
            // current fields it leaves empty are still locked.
            choose(page.cellGroup, "2xAA");
            field(page._cellCapacity, page.cellGroup, "2250", false);
            field(page._cellPeakCurrentContinuous, page.optionalCellGroup, "", false);
            // lifetime stays editable and is stored after the empty peak currents
            field(page._cellLifetime, page.optionalCellGroup, "", true).setText("365");
            press("Enable Auto-Launch on target connect");
            press(JFaceResources.getString("apply"));
        });
        var battery = params.getBattery();
        assertEquals("2xAA", battery.getName());
        assertEquals(2250, battery.getCapacity(), 0);
        // The empty peak-current field is stored as NaN rather than zero.
        assertTrue(Double.isNaN(battery.getPeakCurrentContinuous()));
        assertEquals(365, battery.getLifetime(), 0);
        assertTrue(params.isAutoStart());
    }

    @Test
    public void connectionSetsDeviceAndVoltageRestoreDefaultsBringsThemBackCancelKeepsThem() throws Exception {
        UITest.run(() -> {
            // Picking XDS110 switches the device combo to MSP432 and empties and disables the
            // target voltage.
            choose(page.targetGroup, "XDS110");
            assertEquals("MSP432", combo(page.targetGroup, "MSP432").getText());
            field(page._targetVoltage, page.targetGroup, "", false);
            choose(page.cellGroup, "Custom");
            press(JFaceResources.getString("apply"));
        });
        assertEquals(XDS_ET, params.getTargetConnection());
        assertEquals(MSP432, params.getTargetDevice());
        // Because the field was disabled and empty, Apply stores no target voltage at all.
        assertNull(params.getTargetVoltage());

        UITest.run(() -> {
            choose(page.targetGroup, "USB2");
            assertEquals("MSP430", combo(page.targetGroup, "MSP432").getText());
            field(page._targetVoltage, page.targetGroup, null, true);

            // Restore Defaults refills every group with the store defaults, but nothing is stored
            // until Apply is pressed next.
            press(JFaceResources.getString("defaults"));
            assertEquals("CR2032", combo(page.cellGroup, "Custom").getText());
            field(page._cellVoltage, page.cellGroup, "3.0", false);
            assertEquals("USB1", combo(page.targetGroup, "XDS110").getText());
            field(page._targetVoltage, page.targetGroup, "3000.0", true);
            press(JFaceResources.getString("apply"));
        });
        assertEquals(USB1, params.getTargetConnection());
        assertEquals(MSP430, params.getTargetDevice());
        assertEquals(3000.0, params.getTargetVoltage(), 0);

        UITest.run(() -> {
            choose(page.targetGroup, "XDS110");
            // Cancel is searched from the dialog shell, because the button bar lies outside the
            // page's control.
            button(dialog.getShell(), IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
        });
        assertEquals(USB1, params.getTargetConnection());
        assertEquals("Cancel keeps the device", MSP430, params.getTargetDevice());
    }
}
