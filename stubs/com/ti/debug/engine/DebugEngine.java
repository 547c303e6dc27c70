/*
 * Stand-in (stubs/) for the debug server engine behind a hidden debug session: configure() reads the
 * target configuration (.ccxml) and succeeds only when the pod is on the connection it names.
 */
package com.ti.debug.engine;

import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

public class DebugEngine implements IApplication {

    private static final DebugEngine INSTANCE = new DebugEngine();

    private final ObjectEvent<IBaseDialog> messageDialog = new ObjectEvent<IBaseDialog>();
    private volatile String configuredConnection = null;

    private DebugEngine() {
    }

    public static DebugEngine getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isConfigured() {
        return configuredConnection != null;
    }

    /** The connection of the configuration in use; null when not configured. */
    public String getConfiguredConnection() {
        return configuredConnection;
    }

    @Override
    public ObjectEvent<IBaseDialog> onMessageDialog() {
        return messageDialog;
    }

    /** Synchronous: on failure an ERROR dialog is fired first, then the listener gets the exception. */
    @Override
    public void configure(String ccxml, IObjectEventListener<InitializationException> listener) {
        String connection = readConnection(ccxml);
        if (connection == null) {
            messageDialog.fire(new Dialog("Target configuration",
                "Cannot read the target configuration " + ccxml + ". Click OK to close this message."));
            listener.onEvent(new InitializationException("Cannot read the target configuration " + ccxml + "."));
            return;
        }
        String podConnection = Pod.getInstance().getConnection();
        if (!connection.equals(podConnection)) {
            messageDialog.fire(new Dialog("Target connection", "No EnergyTrace pod found on connection "
                + connection + " (the pod is on " + podConnection + "). Click OK to close this message."));
            listener.onEvent(new InitializationException("No EnergyTrace pod found on connection " + connection + "."));
            return;
        }
        configuredConnection = connection;
        listener.onEvent(null);
    }

    @Override
    public void deConfigure(ISimpleEventListener listener) {
        configuredConnection = null;
        listener.onEvent();
    }

    // The connection attribute of a <configuration> root element; null when the file is no such thing.
    public static String readConnection(String ccxml) {
        if (ccxml == null || !new File(ccxml).isFile()) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(new File(ccxml)).getDocumentElement();
            String connection = root.getAttribute("connection");
            if (!"configuration".equals(root.getTagName()) || connection.isEmpty()) {
                return null;
            }
            return connection;
        } catch (Exception e) {
            return null;
        }
    }

    private static class Dialog implements IBaseDialog {

        private final String title;
        private final String message;

        Dialog(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Icon getIcon() {
            return Icon.ERROR;
        }
    }
}
