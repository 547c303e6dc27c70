/*
 * Eclipse preference page that edits auto-launch, measurement mode, battery cell parameters and
 * target connection settings held in the plugin activator's preference store. The nested
 * initializer writes the defaults, and the nested double editor validates decimal text fields. The
 * constructor fills the predefined battery list, which must happen before the workbench asks for
 * field editors, because the cell combo and the cell checks read that list. After the page is
 * built, propertyChange reacts to cell type and connection changes. It fills the cell fields from
 * a matching battery, maps the connection to a device, and enables or disables the dependent
 * editors.
 */
package com.ti.dvt.energytrace;

import com.ti.dvt.energytrace.core.RuntimeParameter.Battery;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    public static final String ID = "com.ti.dvt.energytrace.preferences.page";

    /**
     * Parent composites of the cell editors; enableCellParams passes them back to setEnabled,
     * which needs the composite each editor was created in.
     */
    Group cellGroup;
    Group optionalCellGroup;
    ComboFieldEditor _cellType;
    StringFieldEditor _cellVoltage;
    IntegerFieldEditor _cellCapacity;
    StringFieldEditor _cellPeakCurrentContinuous;
    StringFieldEditor _cellPeakCurrentPulse;
    StringFieldEditor _cellLifetime;

    /**
     * Parent of the connection, device and voltage editors, reused by every setEnabled call on
     * them.
     */
    Group targetGroup;
    ComboFieldEditor _targetConnection;
    ComboFieldEditor _targetDevice;
    StringFieldEditor _targetVoltage;

    /**
     * Seeds the defaults from the static cellCR2032 battery. A NaN battery value means "not
     * given", so no default is written for that key and the store's own fallback applies.
     */
    public static class PreferenceInitializer extends AbstractPreferenceInitializer
    {
        @SuppressWarnings("deprecation")
        @Override
        public void initializeDefaultPreferences()
        {
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            store.setDefault("AutoStart", false);
            store.setDefault("Mode", EnumMode.Analog.getStrId());

            // cellCR2032 is static, so this static nested class can read it without a page
            // instance.
            Battery defaultBattery = cellCR2032;
            double value = Double.NaN;

            store.setDefault("CellType", defaultBattery.getName());

            value = defaultBattery.getCapacity();
            // The capacity is truncated to an int because an IntegerFieldEditor edits it, e.g.
            // 220.0 becomes 220.
            if (!Double.isNaN(value))
                store.setDefault("CellCapacity", (int) value);

            value = defaultBattery.getVoltage();
            if (!Double.isNaN(value))
                store.setDefault("CellVoltage", value);

            value = defaultBattery.getPeakCurrentContinuous();
            if (!Double.isNaN(value))
                store.setDefault("CellPeakCurrentContinuous", value);

            value = defaultBattery.getPeakCurrentPulse();
            if (!Double.isNaN(value))
                store.setDefault("CellPeakCurrentPulse", value);

            value = defaultBattery.getLifetime();
            if (!Double.isNaN(value))
                store.setDefault("CellLifetime", value);

            store.setDefault("TargetConnection", "USB1");
            store.setDefault("TargetDevice", "MSP430");
            // Stored as the string "3000"; the double editor parses it through getDouble, while
            // autoEnableTargetVoltage reads it back as the text "3000".
            store.setDefault("TargetVoltage", "3000");
        }
    }

    /**
     * Text field that accepts a decimal number within [min, max], or empty text when marked
     * optional.
     */
    public static class DoubleFieldEditor extends StringFieldEditor
    {
        /**
         * Character limit applied by the three-argument constructor.
         */
        private final static int DEFAULT_TEXT_LIMIT = 10;
        // Lower bound of the valid range. The default is 0.
        private double m_minValidValue;
        // Upper bound of the valid range. The default is Double.MAX_VALUE.
        private double m_maxValidValue = Double.MAX_VALUE;
        // May this field be left empty? The default is false.
        private boolean m_optional = false;

        /**
         * Does no setup; a subclass using it must call init and createControl itself.
         */
        protected DoubleFieldEditor()
        {
        }

        public DoubleFieldEditor(String name, String labelText, Composite parent)
        {
            this(name, labelText, parent, DEFAULT_TEXT_LIMIT);
        }

        /**
         * init sets the name and label before createControl builds the widgets. The parse error
         * message stands until setValidRange replaces it.
         */
        public DoubleFieldEditor(String name, String labelText, Composite parent, int textLimit)
        {
            init(name, labelText);
            setTextLimit(textLimit);
            setEmptyStringAllowed(false);
            setErrorMessage(getMessage_notDouble());
            createControl(parent);
        }

        /**
         * Reuses the library's integer error text, with the type word swapped.
         */
        private static String getMessage_notDouble()
        {
            String message = JFaceResources.getString("IntegerFieldEditor.errorMessage");

            return replaceInteger_withDouble(message);
        }

        private static String getMessage_invalidRange(double min, double max)
        {
            String message = JFaceResources.format("IntegerFieldEditor.errorMessageRange", new Object[]
                { new Double(min), new Double(max) });

            return replaceInteger_withDouble(message);
        }

        /**
         * Only the first "Integer" is replaced, e.g. "a Integer b Integer" becomes "a Double b
         * Integer"; text without it is returned unchanged.
         */
        private static String replaceInteger_withDouble(String message)
        {
            int index = message.indexOf("Integer");

            if (index != -1)
            {
                String prefix = message.substring(0, index);
                String suffix = message.substring(index + "Integer".length());

                message = prefix + "Double" + suffix;
            }

            return message;
        }

        /*
         * (non-Javadoc) Method declared on StringFieldEditor (and Field). Checks
         * whether the text input field contains a valid double within the valid
         * range; an empty optional field is accepted.
         */
        protected boolean checkState()
        {
            // Before createControl has run there is no text control, so the field counts as
            // invalid.
            Text text = getTextControl();

            if (text == null)
            {
                return false;
            }

            String numberString = text.getText();

            // Empty text passes only when optional; otherwise it reaches the parse, where
            // Double.valueOf("") throws and the error is shown.
            if (isOptional() && (numberString == null || numberString.isEmpty()))
            {
                clearErrorMessage();
                return true;
            }

            try
            {
                // "NaN" parses but fails both comparisons, and a negative value fails the default
                // minimum of 0, so both are rejected. The message shown is the one last set,
                // either the parse text or the range text.
                double number = Double.valueOf(numberString);

                // check against the valid range
                if (number >= m_minValidValue && number <= m_maxValidValue)
                {
                    clearErrorMessage();
                    return true;
                }
                // value does not lie in specified range
                showErrorMessage();
                return false;
            }
            catch (NumberFormatException e1)
            {
                showErrorMessage();
            }

            return false;
        }

        /*
         * (non-Javadoc) Method declared on StringFieldEditor.
         */
        protected void doLoad()
        {
            Text text = getTextControl();
            if (text != null)
            {
                // Shows the stored value in Java double form, e.g. a stored 3 appears as "3.0".
                double value = getPreferenceStore().getDouble(getPreferenceName());
                text.setText("" + value);
            }
        }

        /*
         * (non-Javadoc) Method declared on StringFieldEditor.
         */
        protected void doLoadDefault()
        {
            Text text = getTextControl();
            if (text != null)
            {
                // Unlike doLoad, this calls valueChanged afterwards, so listeners and validity are
                // refreshed after Restore Defaults.
                double value = getPreferenceStore().getDefaultDouble(getPreferenceName());
                text.setText("" + value);
            }
            valueChanged();
        }

        /*
         * (non-Javadoc) Method declared on StringFieldEditor.
         */
        protected void doStore()
        {
            Text text = getTextControl();
            // An empty optional field is saved as an empty string rather than a number; any other
            // text is parsed, which throws if it is not a number.
            if (text != null && isOptional() && text.getText().isEmpty())
            {
                getPreferenceStore().setValue(getPreferenceName(), "");
            }
            else if (text != null)
            {
                Double value = new Double(text.getText());
                getPreferenceStore().setValue(getPreferenceName(), value.doubleValue());
            }
        }

        /**
         * Returns this field editor's current value as a double
         * 
         * @exception NumberFormatException
         *                if the <code>String</code> does not contain a parsable
         *                double
         */
        public double getDoubleValue() throws NumberFormatException
        {
            // Parses the current text on each call, so any text that checkState would reject
            // throws here.
            return new Double(getStringValue());
        }

        /**
         * Sets the tooltip on both the label and the text control.
         * 
         * @param text
         */
        public void setToolTipText(String text)
        {
            // Both controls exist only after createControl, which the public constructors run.
            getLabelControl().setToolTipText(text);
            getTextControl().setToolTipText(text);
        }

        /**
         * Set the minimum and maximum valid double values.
         * 
         * @param min
         * @param max
         */
        public void setValidRange(double min, double max)
        {
            // The message is switched to the range text, so after this call a parse failure also
            // shows the range message.
            m_minValidValue = min;
            m_maxValidValue = max;
            setErrorMessage(DoubleFieldEditor.getMessage_invalidRange(min, max));
        }

        public void setOptional(boolean flag)
        {
            m_optional = flag;
        }

        public boolean isOptional()
        {
            return m_optional;
        }
    }

    /**
     * GRID layout places each label and its control in two columns. The store is set before any
     * editor is created, so every editor reads and writes the activator store.
     */
    public PreferencePage()
    {
        super(FieldEditorPreferencePage.GRID);

        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        String description = null;
        String descAnalog = EnumMode.Analog.getTradeMarkName()
                + " technology enables analog energy measurement to determine the energy consumption of an application. "
                + "This feature is available for all devices with selected debuggers.\n\n";

        String descAnalogPcPerif = EnumMode.Analog_PC_PERIF.getTradeMarkName()
                + " technology in addition supports an enhanced energy-based code and peripheral analysis tool that is useful for measuring and viewing the application\u2019s energy profile and correlating with the device\u2019s CPU and peripheral states and optimizing it for ultra-low power consumption. "
                + "This feature is available on selected MSP430 devices and selected debuggers. "
                + "Please check the \"CCS for MSP430 User's Guide\" for details.\n\n";

        String descAnalogPc = "";
        // The middle paragraph is added only when that support is not excluded; the three texts
        // are joined in the order analog, the optional one, then peripheral.
        if (!Activator.getDefault().isExcludeMSP432Support())
        {
            descAnalogPc = EnumMode.Analog_PC.getTradeMarkName()
                    + " technology in addition supports an energy-based code analysis tool that is useful for measuring and viewing the application\u2019s energy profile and correlating with the device\u2019s CPU state and optimizing it for ultra-low power consumption. "
                    + "This feature is available on MSP432 devices and selected debuggers. "
                    + "Please check the \"CCS for MSP432 User's Guide\" for details.\n\n";

        }

        description = descAnalog + descAnalogPc + descAnalogPcPerif;
        assert (description != null);
        setDescription(description);

        // The list field is initialized before this constructor body runs, so the batteries can be
        // added here, before createFieldEditors reads them.
        initPredefinedBatteries();
    }

    @Override
    public void init(IWorkbench workbench)
    {
    }

    @Override
    protected void createFieldEditors()
    {
        BooleanFieldEditor autoStartEditor = new BooleanFieldEditor("AutoStart", "Enable Auto-Launch on target connect",
                getFieldEditorParent());
        addField(autoStartEditor);

        // One column and two choices. Each row is {label, stored value}; the first shows its own
        // id, and the second shows a composed label but stores the peripheral mode id.
        RadioGroupFieldEditor modeEditor = new RadioGroupFieldEditor(
                "Mode",
                "",
                1,
                new String[][]
                {
                        {
                                EnumMode.Analog.getStrId(),
                                EnumMode.Analog.getStrId() },
                        {
                                EnumMode.Analog.getStrId() + "+[CPU State]+[Peripheral States]",
                                EnumMode.Analog_PC_PERIF.getStrId() } },
                getFieldEditorParent(), true);

        int jStateVersion = MSPPowerAnalyzer.getJStateVersion();
        // When the reported version is 0, the mode choice is still shown but cannot be changed.
        if (jStateVersion == 0)
        {

            modeEditor.setEnabled(false, getFieldEditorParent());
        }
        addField(modeEditor);

        createAdvancedFieldEditors();
    }

    private void createAdvancedFieldEditors()
    {

        cellGroup = new Group(getFieldEditorParent(), SWT.NONE);

        GridData gd;
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalIndent = 8;
        gd.horizontalSpan = 2;
        cellGroup.setLayoutData(gd);
        Composite _parent = cellGroup;

        // One row per predefined battery plus a last "Custom" row. With three batteries that makes
        // four rows, and i ends at 3 for the Custom row.
        String[][] items = new String[predefinedBatteries.size() + 1][2];
        int i = 0;
        for (Battery battery : predefinedBatteries)
        {
            items[i][0] = battery.getName();
            items[i][1] = battery.getName();
            i++;
        }
        items[i][0] = "Custom";
        items[i][1] = "Custom";

        // Label and value are both the battery name, so the stored CellType is the same name
        // getPredefinedCell matches.
        _cellType = new ComboFieldEditor("CellType", "Cell Type", items, _parent);
        _cellVoltage = new DoubleFieldEditor("CellVoltage", "Cell voltage (V)", _parent);
        _cellCapacity = new IntegerFieldEditor("CellCapacity", "Cell capacity (mAh)", _parent);

        addField(_cellType);
        addField(_cellVoltage);
        addField(_cellCapacity);

        // optional cell parameters
        optionalCellGroup = new Group(cellGroup, SWT.NONE);
        optionalCellGroup.setText("Optional");
        optionalCellGroup.setLayoutData(gd);
        _parent = optionalCellGroup;

        _cellPeakCurrentContinuous = new DoubleFieldEditor("CellPeakCurrentContinuous",
                "Peak current - continuous (mA)", _parent);
        _cellPeakCurrentPulse = new DoubleFieldEditor("CellPeakCurrentPulse", "Peak current - pulse (mA)", _parent);
        _cellLifetime = new DoubleFieldEditor("CellLifetime", "Target lifetime (days)", _parent);

        ((DoubleFieldEditor) _cellPeakCurrentContinuous).setOptional(true);
        ((DoubleFieldEditor) _cellPeakCurrentPulse).setOptional(true);
        ((DoubleFieldEditor) _cellLifetime).setOptional(true);

        addField(_cellPeakCurrentContinuous);
        addField(_cellPeakCurrentPulse);
        addField(_cellLifetime);

        // Connection information
        targetGroup = new Group(getFieldEditorParent(), SWT.NONE);
        targetGroup.setText("Target Connection");

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalIndent = 8;
        targetGroup.setLayoutData(gd);

        _parent = targetGroup;
        // The XDS110 row stores "XDS_ET"; the code elsewhere tests startsWith("XDS") against that
        // stored value.
        String[][] _connItems =
            { { "USB1", "USB1" }, { "USB2", "USB2" }, { "USB3", "USB3" }, { "XDS110", "XDS_ET" } };
        String[][] _deviceItems =
            { { "MSP430", "MSP430" }, { "MSP432", "MSP432" } };
        // When that support is excluded, only the USB connections and a single device are offered.
        if (Activator.getDefault().isExcludeMSP432Support())
        {
            _connItems = new String[][]
                { { "USB1", "USB1" }, { "USB2", "USB2" }, { "USB3", "USB3" } };
            _deviceItems = new String[][]
                { { "MSP430", "MSP430" } };
        }
        _targetConnection = new ComboFieldEditor("TargetConnection", "Connection", _connItems, _parent);
        _targetDevice = new ComboFieldEditor("TargetDevice", "Device", _deviceItems, _parent);
        _targetVoltage = new DoubleFieldEditor("TargetVoltage", "Voltage (mV)", _parent);

        ((DoubleFieldEditor) _targetVoltage).setOptional(true);

        addField(_targetConnection);
        addField(_targetDevice);
        addField(_targetVoltage);

        // Reads the saved CellType, not any unsaved edit, to decide whether the cell values are
        // locked.
        enableCellParams(!isPredefinedCell());

        // the device is inferred from the connection type, so it is not editable
        _targetDevice.setEnabled(false, targetGroup);

        // null makes it fall back to the saved connection, so the voltage field's enabled state
        // matches it when the page opens.
        autoEnableTargetVoltage(null);

    }

    @Override
    protected Control createContents(final Composite parent)
    {

        // register the context help for this page
        PlatformUI
                .getWorkbench()
                .getHelpSystem()
                .setHelp(parent,
                        Activator.getDefault().getBundle().getSymbolicName() + ".preferences");

        return super.createContents(parent);
    }

    /**
     * Clears each cell field, so a value the next battery lacks (NaN) does not keep the previous
     * cell's number.
     */
    private void resetCellInfo()
    {
        _cellCapacity.setStringValue(null);
        _cellVoltage.setStringValue(null);
        _cellPeakCurrentContinuous.setStringValue(null);
        _cellPeakCurrentPulse.setStringValue(null);
        _cellLifetime.setStringValue(null);
    }

    /**
     * Clears all fields first, then writes each value the battery defines.
     */
    private void updateCellInfo(Battery battery)
    {
        resetCellInfo();

        double voltage = battery.getVoltage();
        if (!Double.isNaN(voltage))
            _cellVoltage.setStringValue(Double.toString(voltage));

        double capacity = battery.getCapacity();
        if (!Double.isNaN(capacity))
            _cellCapacity.setStringValue(Integer.toString((int) capacity));

        double peakCont = battery.getPeakCurrentContinuous();
        if (!Double.isNaN(peakCont))
            _cellPeakCurrentContinuous.setStringValue(Double.toString(peakCont));

        double peakPulse = battery.getPeakCurrentPulse();
        if (!Double.isNaN(peakPulse))
            _cellPeakCurrentPulse.setStringValue(Double.toString(peakPulse));

        double lifetime = battery.getLifetime();
        if (!Double.isNaN(lifetime))
            _cellLifetime.setStringValue(Double.toString((int) lifetime));
    }

    /**
     * Locks or unlocks capacity, voltage and both peak currents. Target lifetime is not touched,
     * so it stays editable even for a predefined cell.
     */
    private void enableCellParams(boolean flag)
    {

        Composite _parent = cellGroup;
        _cellCapacity.setEnabled(flag, _parent);
        _cellVoltage.setEnabled(flag, _parent);

        _parent = optionalCellGroup;
        _cellPeakCurrentContinuous.setEnabled(flag, _parent);
        _cellPeakCurrentPulse.setEnabled(flag, _parent);

    }

    private void autoEnableTargetVoltage(String conn)
    {
        // Without an argument it uses the saved connection; an empty saved value does not start
        // with "XDS", so the voltage field is then enabled.
        if (conn == null || conn.isEmpty())
        {
            conn = Activator.getDefault().getPreferenceStore().getString("TargetConnection");
        }

        if (conn.startsWith("XDS"))
        {
            // An XDS connection blanks and disables the voltage, which is allowed because the
            // field is optional.
            _targetVoltage.setStringValue("");
            _targetVoltage.setEnabled(false, targetGroup);
        }
        else
        {
            // Other connections show the saved voltage text again, not any value typed earlier in
            // this session.
            String volt = Activator.getDefault().getPreferenceStore().getString("TargetVoltage");
            _targetVoltage.setStringValue(volt);
            _targetVoltage.setEnabled(true, targetGroup);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {

        // super runs first so the page still tracks editor validity before the early return below.
        super.propertyChange(event);

        // Events whose value did not change are ignored, so re-selecting the same entry does
        // nothing.
        if (event.getNewValue().equals(event.getOldValue()))
            return;

        Object source = event.getSource();
        if (source instanceof FieldEditor)
        {
            FieldEditor sourceEditor = (FieldEditor) source;
            String preferenceName = sourceEditor.getPreferenceName();

            if (preferenceName.equals("CellType"))
            {

                String newVal = (String) event.getNewValue();
                // A predefined name fills the cell values and locks them. "Custom" or any other
                // name unlocks them and keeps what is currently shown.
                Battery predefined = getPredefinedCell(newVal);
                if (predefined != null)
                {
                    updateCellInfo(predefined);
                    enableCellParams(false);
                }
                else
                {
                    enableCellParams(true);
                }
            }
            else if (preferenceName.equals("Mode"))
            {
                String newValue = (String) event.getNewValue();

            }
            else if (preferenceName.equals("AutoStart"))
            {
                Boolean newValue = (Boolean) event.getNewValue();
            }
            else if (preferenceName.equals("TargetConnection"))
            {
                String newVal = (String) event.getNewValue();
                // TargetDevice is loaded into the disabled combo and, like the other fields, stored
                // on Apply or OK. USB connections map to MSP430 and XDS connections map to MSP432.
                if (newVal.startsWith("USB"))
                {
                    loadTargetDevice("MSP430");
                    autoEnableTargetVoltage(newVal);
                }
                else if (newVal.startsWith("XDS"))
                {
                    loadTargetDevice("MSP432");
                    autoEnableTargetVoltage(newVal);
                }
                else
                {
                    assert (false);
                }

            }
        }
    }

    /**
     * Shows the device in its combo without writing the page's store.
     */
    private void loadTargetDevice(String device)
    {
        // A temporary in-memory store supplies the value to load(). The page store must be put
        // back afterwards, or Apply would write TargetDevice into the temporary store.
        PreferenceStore values = new PreferenceStore();
        values.setValue("TargetDevice", device);
        _targetDevice.setPreferenceStore(values);
        _targetDevice.load();
        _targetDevice.setPreferenceStore(getPreferenceStore());
    }

    @Override
    protected void performDefaults()
    {

        // super reloads every editor from its default. The cell fields are then overwritten from
        // the default battery, and the lock state is set to match.
        super.performDefaults();

        String type = getPreferenceStore().getDefaultString("CellType");

        // update the cell info
        Battery predefined = getPredefinedCell(type);
        if (predefined != null)
        {
            updateCellInfo(predefined);
            enableCellParams(false);
        }
        else
        {
            enableCellParams(true);
        }

        // The voltage follows the default connection; its default value is already loaded.
        _targetVoltage.setEnabled(!getPreferenceStore().getDefaultString("TargetConnection").startsWith("XDS"), targetGroup);
    }

    /**
     * The list order sets the combo order. The static batteries are shared with
     * PreferenceInitializer, which takes its defaults from cellCR2032.
     */
    ArrayList<Battery> predefinedBatteries = new ArrayList<Battery>();
    static Battery cellCR2032 = new Battery("CR2032", 220.0, 3.0);
    static Battery cellAAA2x = new Battery("2xAAA", 1150.0, 3.0);
    static Battery cellAA2x = new Battery("2xAA", 2250.0, 3.0);

    private void initPredefinedBatteries()
    {
        predefinedBatteries.add(cellCR2032);
        predefinedBatteries.add(cellAAA2x);
        predefinedBatteries.add(cellAA2x);
    }

    /**
     * Linear, case-insensitive name match; returns null for "Custom" or any unknown name.
     */
    private Battery getPredefinedCell(String type)
    {
        Iterator<Battery> iterator = predefinedBatteries.iterator();
        while (iterator.hasNext())
        {
            Battery b = iterator.next();

            if (type.equalsIgnoreCase(b.getName()))
                return b;
        }
        return null;
    }

    private boolean isPredefinedCell()
    {
        // Reads the saved value from the activator store, the same store the page edits.
        String type = Activator.getDefault().getPreferenceStore().getString("CellType");
        return isPredefinedCell(type);
    }

    private boolean isPredefinedCell(String type)
    {
        Battery b = getPredefinedCell(type);
        if (b != null)
            return true;
        else
            return false;
    }
}
