/*
 * Configures the shared debug engine for an energy measurement connection and turns the outcome
 * into dialogs for the user; it also opens and closes scripting debug sessions. launchDSApp builds
 * a DSApp, which adds a dialog listener, starts configuration with a completion listener, then
 * polls a volatile flag until that listener clears it or 30 seconds pass. Dialog text and failure
 * messages gathered on the way land in the DSApp's ConfigMessage. createDSDialog reads that
 * ConfigMessage to build an error dialog with a title, trimmed message and suggestion.
 * createETWarningDialog fills static fields of ETWarningDialog before constructing it, and returns
 * null once the stored preference reads "always".
 */
package com.ti.dvt.energytrace.views;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.cce.CCEPropertiesEngine;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.uia.Transport;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/*
 * Helper class used by et view Client to get dialog/message from connection failure.
 */
public class DSManager
{
    /**
     * Line separator for dialog text; two in a row leave a blank line between paragraphs.
     */
    static String CR = "\r\n";
    static String tab = "    ";

    /**
     * Used when there is no DSApp or when it recorded neither a dialog message nor a long message.
     */
    static String defaultMsg = "Error communicating EnergyTrace pod.";
    static String defaultSuggestion = "Please check configuration and connection.";

    /**
     * Points the scripting DebugServer at the ccxml configuration, then opens a session on the
     * named core, or the default session when core is null or empty. ScriptingException is
     * rethrown as IllegalArgumentException carrying only its message, so callers handle one
     * unchecked type.
     */
    public static DebugSession launchDebugSession(String ccxml, String core)
    {
        DebugSession ds = null;
        DebugServer server = null;

        try
        {
            server = (DebugServer)ScriptingEnvironment.instance().getServer("DebugServer.1");
            server.setConfig(ccxml);

            if(core == null || core.isEmpty())
                ds = server.openSession();
            else
                ds = server.openSession(core);
        }
        catch(ScriptingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }

        return ds;
    }

    /**
     * A null session is a no-op, so callers can pass the result of a failed launch without
     * checking it.
     */
    public static void terminateDS(DebugSession ds) throws IllegalArgumentException
    {
        if(ds == null)
            return;

        try
        {
            ds.terminate();
        }
        catch(ScriptingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Blocks until configuration finishes or times out; the caller then checks isConfigured and
     * reads getConfigMessage for the reason of a failure.
     */
    public static DSApp launchDSApp(String ccxml, String connection, String core, Integer voltage)
    {
        DSApp dsApp = new DSApp();

        dsApp.launch(ccxml, connection, core, voltage);

        return dsApp;
    }

    /*
     * This is a wrapper class of DSM's IApplication
     */
    public static class DSApp
    {
        /**
         * Non-null after launch only if configuration succeeded; launch clears it on failure and
         * terminate clears it after deconfiguring.
         */
        IApplication app = null;
        IObjectEventListener<IBaseDialog> dialogListener = null;
        IObjectEventListener<IApplication.InitializationException> configureListener = null;
        ISimpleEventListener deconfigureListener = null;
        /**
         * Reused across launches; reset empties it so text from an earlier attempt cannot reach a
         * later dialog.
         */
        ConfigMessage configMessage = null;
        /**
         * Set on the calling thread before configure or deConfigure, cleared by the completion
         * listeners; volatile so the polling loop in waitConfig sees the listener's write.
         */
        volatile boolean configuring = false;

        public DSApp()
        {
            configMessage = new ConfigMessage();
            dialogListener = new DialogListener(this);
            configureListener = new ConfigureListener(this);
            deconfigureListener = new DeconfigureListener(this);
        }

        void reset()
        {
            app = null;
            configuring = false;

            if(configMessage != null)
                configMessage.reset();
        }

        public boolean isConfigured()
        {
            if(app == null)
                return false;

            return app.isConfigured();
        }

        // Polls until configuring is cleared; returns true on timeout.
        boolean waitConfig(long timeStart)
        {
            // Each pass checks the flag, sleeps 200 ms, then measures from timeStart, which the
            // caller takes before starting the engine call, so time spent inside configure counts
            // too. If the listener fires at 1.1 s, the wake at about 1.2 s sees the flag cleared
            // and returns false; after 30000 ms the loop ends. Interrupts are swallowed and
            // polling continues.
            final long timeout = 30*1000; // 30sec
            long timeCurrent, msecElapsed;

            do
            {
                if(!configuring)
                    return false;

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) { }

                timeCurrent = System.currentTimeMillis();
                msecElapsed = timeCurrent - timeStart;
            } while(msecElapsed <= timeout);

            // Reached only when the flag stayed set for the whole timeout; with assertions enabled
            // this stops here.
            assert false;

            return true;
        }

        public ConfigMessage getConfigMessage()
        {
            return configMessage;
        }

        /**
         * Returns null when the properties engine cannot be created; the assertion reports this
         * only when assertions are enabled.
         */
        private IDebugPropertiesManager createDebugPropertiesManager()
        {
            IDebugPropertiesManager mgr = null;

            try
            {
                mgr = CCEPropertiesEngine.createInstance();
            }
            catch(Exception e)
            {
                assert false;
            }

            return mgr;
        }

        public void launch(String ccxml, String connection, String core, Integer voltage)
        {
            IDebugPropertiesManager mgr;
            IDebugProperties props;
            INumericProperty prop;
            String target;
            boolean timeout;

            // Clears the previous app, flag and message before a new attempt.
            reset();

            app = Transport.getDebugEngine();

            assert app != null;

            if(app == null)
            {
                // Error!
                configMessage.setLongMessage("Debug server error.");
            }
            else
            {
                assert !app.isConfigured();

                // The voltage is written only when voltage, connection and core are all given. The
                // property set is looked up by "connection/core", e.g. connection "A" and core "B"
                // give "A/B", under the "MSP430" family.
                if(voltage != null && connection != null && core != null)
                {
                    mgr = createDebugPropertiesManager();
                    target = connection + "/" + core;
                    props = mgr.getDebugProperties(target, "MSP430");
                    prop = (INumericProperty)props.getProperty("TargetVoltage");
                    prop.setCurValue(voltage);
                }

                // Attached only for the duration of configuration, so any dialog the engine raises
                // meanwhile is copied into configMessage; it is removed after the wait.
                app.onMessageDialog().addIObjectEventListener(dialogListener);

                // Must be set before configure: if the listener fired first and cleared it,
                // setting it afterwards would leave waitConfig spinning for the full 30 seconds.
                configuring = true;

                long timeStart = System.currentTimeMillis();

                app.configure(ccxml, configureListener);

                timeout = waitConfig(timeStart);

                app.onMessageDialog().removeIObjectEventListener(dialogListener);

                // A failed configuration leaves app null, so isConfigured reports false and
                // terminate returns without touching the engine.
                if(!app.isConfigured())
                {
                    app = null;
                }

                assert !timeout;
            }
        }

        /**
         * Mirrors launch: sets the flag, starts deconfiguration with its own listener, waits on
         * the same flag and timeout, then drops the app reference.
         */
        public void terminate()
        {
            boolean timeout;

            assert app != null;

            if(app == null)
                return;

            assert app.isConfigured();

            long timeStart = System.currentTimeMillis();

            // Set before deConfigure for the same reason as in launch: the completion listener may
            // run before the wait begins.
            configuring = true;

            app.deConfigure(deconfigureListener);

            timeout = waitConfig(timeStart);

            assert !app.isConfigured();

            app = null;

            assert !timeout;
        }

        // Records the text of a dialog raised by DSM while configuring.
        static class DialogListener implements IObjectEventListener<IBaseDialog>
        {
            DSApp dsApp;

            DialogListener(DSApp dsApp)
            {
                this.dsApp = dsApp;
            }

            /**
             * Copies title, message and icon name; the long message is left as it is.
             */
            public void onEvent(IBaseDialog dialog)
            {
                dsApp.configMessage.set(dialog);
            }
        }

        // Called when configuration has finished, with the failure if there was one.
        static class ConfigureListener implements IObjectEventListener<IApplication.InitializationException>
        {
            DSApp dsApp;

            ConfigureListener(DSApp dsApp)
            {
                this.dsApp = dsApp;
            }

            public void onEvent(IApplication.InitializationException e)
            {
                // A null argument means success. The failure text is stored before the flag is
                // cleared, so the thread waiting on the volatile flag sees the message once
                // waitConfig returns.
                if(e != null)
                    dsApp.configMessage.setLongMessage(e.getMessage());

                dsApp.configuring = false;
            }
        }

        // Called when deconfiguration has finished.
        static class DeconfigureListener implements ISimpleEventListener
        {
            DSApp dsApp;

            DeconfigureListener(DSApp dsApp)
            {
                this.dsApp = dsApp;
            }

            public void onEvent()
            {
                dsApp.configuring = false;
            }
        }
    }

    /*
     * This is the structure containing dialog/message text.
     */
    public static class ConfigMessage
    {
        /**
         * All four start as empty strings, not null, so isEmpty and the dialog code can call
         * string methods on them without a null check unless set or setLongMessage stores null.
         */
        String title;
        String icon;
        String message;
        String longMessage;

        public ConfigMessage()
        {
            title = "";
            icon = "";
            message = "";
            longMessage = "";
        }

        public void reset()
        {
            title = "";
            icon = "";
            message = "";
            longMessage = "";
        }

        /**
         * Leaves longMessage untouched, so a dialog's text and a configuration failure message can
         * both be kept and chosen between later.
         */
        public void set(IBaseDialog dialog)
        {
            if(dialog == null)
                return;

            title = dialog.getTitle();
            message = dialog.getMessage();
            icon = dialog.getIcon().name();
        }

        public String getTitle()
        {
            return title;
        }

        public String getIcon()
        {
            return icon;
        }

        public String getMessage()
        {
            return message;
        }

        public String getLongMessage()
        {
            return longMessage;
        }

        public void setLongMessage(String msg)
        {
            longMessage = msg;
        }

        /**
         * True only when both message and longMessage are empty; title and icon are not
         * considered.
         */
        boolean isEmpty()
        {
            if(message.isEmpty() && longMessage.isEmpty())
                return true;

            return false;
        }
    }

    /*
     * Generate and return ds dialog.
     */
    public static Dialog createDSDialog(DSApp ds, String suggestion)
    {
        DSDialog dialog = new DSDialog(ds, suggestion);

        return dialog;
    }

    /**
     * Error dialog whose title and text come from a DSApp's ConfigMessage, or from runtime
     * parameters and defaults when no DSApp is given.
     */
    private static class DSDialog extends Dialog
    {
        DSApp ds = null;
        String suggestion = null;

        DSDialog(DSApp ds, String suggestion)
        {
            super(PlatformUI.getWorkbench().getDisplay().getActiveShell());

            int style = getShellStyle();
            // XOR flips the close bit, so it removes the title-bar close button only while the
            // inherited style has it set, as the standard dialog trim does.
            style = style ^ SWT.CLOSE;
            style = style | SWT.RESIZE;
            setShellStyle(style);

            this.ds = ds;
            this.suggestion = suggestion;
        }

        /* override */
        protected Button createButton(Composite parent, int id, String label,
                boolean defaultButton)
        {
            //The "Cancel" button is discarded for design.
            if (id == IDialogConstants.CANCEL_ID)
            {
                // Returning null creates no button for the Cancel id, so the dialog can only be
                // dismissed with the remaining button.
                return null;
            }

            return super.createButton(parent, id, label, defaultButton);
        }

        /* override */
        protected Control createDialogArea(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NULL);
            // Two columns: the error icon on the left, the message text on the right.
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
            layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));
            Label imageLabel = new Label(composite, SWT.NULL);
            Image image = getImage();
            image.setBackground(imageLabel.getBackground());
            imageLabel.setImage(image);
            imageLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

            // A read-only, scrolling, wrapping Text instead of a Label, so a long engine message
            // fits the 400 by 120 hint and can still be scrolled and selected.
            Text messageLabel = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.heightHint = 120;
            gd.widthHint = 400;

        	messageLabel.setLayoutData(gd);

            String title = Activator.ProductNameTM;
            String message = "";

            {
                // With no DSApp the title names the target connection and device from the runtime
                // parameters and the text is the default message.
                if(ds == null) //empty -- using default message and title
                {
                    //not set, using defaults
                    //Format: "<product> - <connection>/<device>"
                    title = title + " - ";
                    title = title + Activator.getDefault().getRuntimeParameter().getTargetConnection().name();
                    title = title + "/";
                    title = title + Activator.getDefault().getRuntimeParameter().getTargetDevice().name();

                    message += defaultMsg;
                }
                else
                {
                    String _title = ds.configMessage.getTitle();

                    if(_title != null && !_title.isEmpty())
                        title = title + " - " + _title;

                    String _msg = ds.configMessage.getMessage();

                    // Fallback order: dialog message, then long message, then defaultMsg.
                    if(_msg == null || _msg.isEmpty())
                        _msg = ds.configMessage.getLongMessage();

                    if(_msg == null || _msg.isEmpty())
                    {
                        _msg = defaultMsg;
                    }
                    else
                    {
                        //Cut off any "Click ..." instructions from DSM.
                        String lcMsg = _msg.toLowerCase();
                        // The search runs on a lowercased copy so "Click" or "CLICK" match, while
                        // the cut is made on the original text. With "Connection failed. Click
                        // OK", idx is 19 and the text becomes "Connection failed. ". A message
                        // that starts with "click" gives idx 0 and is kept whole because the test
                        // is idx > 0.
                        int idx = lcMsg.indexOf("click");

                        if(idx > 0)
                            _msg = _msg.substring(0, idx);
                    }

                    message += _msg;
                }

                // Two separators leave a blank line between the message and the suggestion.
                message = message + CR;
                message = message + CR;

                // A null or empty suggestion falls back to defaultSuggestion.
                if(suggestion != null && !suggestion.isEmpty())
                    message = message + suggestion;
                else
                    message += defaultSuggestion;
            }

            getShell().setText(title);
            messageLabel.setText(message);

            applyDialogFont(composite);

            return composite;
        }

        private Image getImage()
        {
            // Display.getCurrent is the display of the calling UI thread; called from
            // createDialogArea, which runs on that thread.
            return Display.getCurrent().getSystemImage(SWT.ICON_ERROR);
        }
    }

    /**
     * Return a dialog for general ET messages (Warning Dialog)
     * @return dialog the dialog window with customized text, or null if the user chose not to show it again
     */
    public static Dialog createETWarningDialog()
    {
        //Test if checkbox was checked previously... if so, do nothing.
        String prefValue = Activator.getDefault().getPreferenceStore().getString(ETWarningDialog.prefKey);

        // "always" is the value MessageDialogWithToggle stores under the key when its toggle is
        // checked and an affirmative button is pressed; in that case no dialog is created and the
        // caller gets null.
        if ("always".compareTo(prefValue) == 0)
        {
            return null;
        }

        // The constructor passes these static fields to its superclass, so they must be filled
        // before construction; being static, the values of the latest call are the ones used.
        ETWarningDialog.shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        ETWarningDialog.dialogTitle = Activator.ProductNameTM + " Stand-alone Measurement Mode";

        String message = "";
        message += "Vendor\u2019s EnergyTrace Technology uses analog energy measurement to determine the energy ";
        message += "consumption of an application. This capability is available for all MSP (MSP430 && MSP432) ";
        message += "microcontrollers when using CCS. ";
        message += CR;
        message += "The Stand-alone measurement allows CCS to collect the application\u2019s energy usage, ";
        message += "without starting the debugger or downloading anything to the target. If you wish to ";
        message += "download your program or perform other debugging steps along with power profiling - ";
        message += "you should run EnergyTrace while in a CCS Debug session. ";
        message += CR;
        message += CR;
        message += "Using EnergyTrace stand-alone mode:";
        message += CR;
        message += "1. Invoking EnergyTrace from the CCS Edit perspective causes it to run in the stand-alone ";
        message += "mode. This can be entered by clicking the EnergyTrace\u2122 Technology toolbar icon. ";
        message += "When the EnergyTrace window appears, click the green arrow on its toolbar to start ";
        message += "measuring energy usage. ";
        message += CR;
        message += "2. After the measurement is complete, save the energy measurement data and then close the ";
        message += "EnergyTrace window. Closing the window will return you back to the Edit perspective. ";
        message += CR;
        message += CR;

        ETWarningDialog.message = message;

        ETWarningDialog dialog = new ETWarningDialog();

        return dialog;
    }

    static class ETWarningDialog extends MessageDialogWithToggle
    {
        static Shell shell = null;
        static String dialogTitle = null;
        static Image image = null;
        static String message = null;
        static int dialogImageType = MessageDialogWithToggle.INFORMATION;
        /**
         * MessageDialogWithToggle maps these labels to button ids; defaultIndex 1 makes the second
         * label, Cancel, the default button.
         */
        static String[] dialogButtonLabels = { IDialogConstants.PROCEED_LABEL,IDialogConstants.CANCEL_LABEL };
        static int defaultIndex = 1; //Cancel is the default
        static String toggleMessage = "Do not show this message again";
        static boolean toggleState = false;
        /**
         * The preference name under which the toggle's choice is saved and read back by
         * createETWarningDialog.
         */
        static String prefKey = "DontShowETonlyMessage";

        public ETWarningDialog()
        {
            super(shell, dialogTitle, image, message, dialogImageType, 
                  dialogButtonLabels, defaultIndex, toggleMessage, toggleState);

            // With both a store and a key set, MessageDialogWithToggle persists the toggle choice
            // when a button is pressed.
            setPrefStore(Activator.getDefault().getPreferenceStore());
            setPrefKey(prefKey);
        }

        protected Control createMessageArea(Composite composite)
        {
            Composite messageArea = (Composite) super.createMessageArea(composite);

            // One listener instance serves both links, since it only opens the address carried by
            // the event.
            Listener linkListener = new LinkListener();

            Label blankLabel = new Label(messageArea, SWT.NONE);
            // The blank labels are added to messageArea while the links go to the parent
            // composite, so each link follows the message area in the parent's layout.
            Link link = new Link(composite, SWT.NONE);
            link.setText("For further details about EnergyTrace and how to use it, please refer to\n<a href=\"http://www.vendor.example/lit/pdf/slau157\">CCS for MSP430</a> and <a href=\"http://www.vendor.example/lit/pdf/slau575\">CCS for MSP432</a> User Guides");
            link.addListener(SWT.Selection, linkListener);

            Label blankLabel2 = new Label(messageArea, SWT.NONE);
            Link link2 = new Link(composite, SWT.NONE);
            link2.setText("For a list of supported hardware tools, please refer to: <a href=\"http://www.vendor.example/energytrace\">MSP EnergyTrace Technology</a>");
            link2.addListener(SWT.Selection, linkListener);

            return messageArea;
        }

        protected void buttonPressed(int buttonId)
        {
            super.buttonPressed(buttonId);

        }

        // Opens the clicked link.
        static class LinkListener implements Listener
        {
            public void handleEvent(Event event)
            {
                // For a Link selection, event.text holds the href of the clicked anchor;
                // Program.launch hands it to the operating system's default handler.
                Program.launch(event.text);
            }
        }
    }
}
