/*
 * Shows the HTTP calls captured by a local spy proxy in a table beside a viewer, and lets the user
 * remove, import, download, export and validate them. The proxy listener turns each completed
 * response into an HTTPCall and adds it to the shared HTTPCallList. The list's property-change
 * events are replayed on the Swing event thread to add or remove table rows. Table selection
 * drives the viewer and which popup actions are enabled. The proxy, the port, the first panel and
 * a running flag are static and shared. The constructor builds the components and creates the
 * proxy, but the proxy only listens once startSpy(true) is called.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.ui.CustomFileFilter;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;
import com.garnetor.wasp.tools.common.ui.PopupMouseAdapter;
import com.garnetor.wasp.tools.httpproxy.HttpCall;
import com.garnetor.wasp.tools.httpproxy.HttpProxyEvent;
import com.garnetor.wasp.tools.httpproxy.HttpProxyListener;
import com.garnetor.wasp.tools.soapspy.HTTPCall;
import com.garnetor.wasp.tools.soapspy.HTTPCallFactory;
import com.garnetor.wasp.tools.soapspy.HTTPCallList;
import com.garnetor.wasp.tools.soapspy.SOAPCall;
import com.garnetor.wasp.tools.soapspy.WSDLCall;
import com.garnetor.wasp.tools.soapspy.export.FileInputStreamProvider;
import com.garnetor.wasp.tools.soapspy.export.FileOutputStreamProvider;
import com.garnetor.wasp.tools.soapspy.export.UrlInputStreamProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.garnetor.wasp.tools.soapspy.export.ExportImportHelper;
import org.garnetor.wasp.tools.soapspy.export.ExportImportProvider;
import org.garnetor.wasp.tools.validator.Validator;
import org.garnetor.wasp.tools.validator.ValidatorException;
import org.garnetor.wasp.tools.validator.ValidatorHelper;
import org.garnetor.wasp.tools.validator.ValidatorProvider;
import org.garnetor.wasp.tools.validator.ValidatorReport;

public class JSpyPanel extends JPanel {
    /**
     * Logger used to warn when the local host name cannot be resolved.
     */
    private final static Category cat = Category.getCategory("com.garnetor.wasp.tools.soapspy.ui.JSpyPanel");

    /**
     * Static, so every panel shares one proxy; each setupSpy call replaces it with a new one built
     * from the current host and port.
     */
    private static SpyProxy proxy;
    /**
     * Holds the first panel constructed; later panels do not replace it. The static setPort works
     * through this reference.
     */
    private static JSpyPanel instance = null;

    public static JSpyPanel getInstance() {
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so the actions already exist when the
     * constructor binds them to the menu items.
     */
    private Action callRemoveAction = new CallRemoveAction(this);

    /**
     * Each of the five actions follows this pattern: a static nested class keeps an explicit panel
     * reference and forwards actionPerformed to one of the panel's private call methods.
     */
    private static class CallRemoveAction extends AbstractAction {

        private final JSpyPanel panel;

        public CallRemoveAction( JSpyPanel panel ) {
            this.panel = panel;
            putValue(Action.NAME, "Remove Call");
            putValue(Action.SHORT_DESCRIPTION, "Remove Call");
            // The leading slash makes the icon path absolute on the classpath rather than relative
            // to this class's package.
            putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_remove.gif")));
        }

        public void actionPerformed( ActionEvent e ) {
            panel.callRemove();
        }
    }

    private Action callImportAction = new CallImportAction(this);

    private static class CallImportAction extends AbstractAction {

        private final JSpyPanel panel;

        public CallImportAction( JSpyPanel panel ) {
            this.panel = panel;
            putValue(Action.NAME, "Import Call ...");
            putValue(Action.SHORT_DESCRIPTION, "Import Call ...");
            putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_import.gif")));
        }

        public void actionPerformed( ActionEvent e ) {
            panel.callImport();
        }
    }

    private Action callDownloadAction = new CallDownloadAction(this);

    private static class CallDownloadAction extends AbstractAction {

        private final JSpyPanel panel;

        public CallDownloadAction( JSpyPanel panel ) {
            this.panel = panel;
            putValue(Action.NAME, "Download Call ...");
            putValue(Action.SHORT_DESCRIPTION, "Download Call ...");
            putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_download.gif")));
        }

        public void actionPerformed( ActionEvent e ) {
            panel.callDownload();
        }
    }

    private Action callExportAction = new CallExportAction(this);

    private static class CallExportAction extends AbstractAction {

        private final JSpyPanel panel;

        public CallExportAction( JSpyPanel panel ) {
            this.panel = panel;
            putValue(Action.NAME, "Export Call ...");
            putValue(Action.SHORT_DESCRIPTION, "Export Call ...");
            putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_export.gif")));
        }

        public void actionPerformed( ActionEvent e ) {
            panel.callExport();
        }
    }

    private Action callValidateAction = new CallValidateAction(this);

    private static class CallValidateAction extends AbstractAction {

        private final JSpyPanel panel;

        public CallValidateAction( JSpyPanel panel ) {
            this.panel = panel;
            putValue(Action.NAME, "Validate Call ...");
            putValue(Action.SHORT_DESCRIPTION, "Validate Call ...");
            putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_validate.gif")));
        }

        public void actionPerformed( ActionEvent e ) {
            panel.callValidate();
        }
    }

    /**
     * Creates new JSpyPanel
     */
    public JSpyPanel() {
        // Only the first panel becomes the shared instance, so getInstance and setPort keep
        // working on that panel.
        if (instance == null) {
            instance = this;
        }

        // initComponents must run first because it creates the menu items. Import, download and
        // validate items exist only when a matching provider was found, which is why those three
        // are null-checked.
        initComponents();
        callRemove.setAction(callRemoveAction);
        if (callImport != null) {
            callImport.setAction(callImportAction);
        }
        if (callDownload != null) {
            callDownload.setAction(callDownloadAction);
        }
        callExport.setAction(callExportAction);
        if (callValidate != null) {
            callValidate.setAction(callValidateAction);
        }

        // Gives the empty viewport area below the last row the table's colour, so the table looks
        // like it fills the pane.
        callScrollPane.getViewport().setBackground(callTable.getBackground());
        // The popup is attached to both the scroll pane and the table, so a right-click below the
        // last row also opens it.
        callScrollPane.addMouseListener(new PopupMouseAdapter(callPopup));
        callTable.addMouseListener(new PopupMouseAdapter(callPopup));

        // Nothing is selected at start, so the selection-dependent actions begin disabled. Import
        // and download stay enabled because they need no selection.
        callRemoveAction.setEnabled(false);
        callExportAction.setEnabled(false);
        if (callValidate != null) {
            callValidateAction.setEnabled(false);
        }

        //add a listener for selection changes in the call table
        callTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged( ListSelectionEvent evt ) {
                // Skips the intermediate events fired while a selection is still being dragged, so
                // the viewer updates once per final selection.
                if (!evt.getValueIsAdjusting()) {
                    callTableSelectionChanged(evt);
                }
            }
        });

        // Creates the proxy only; it stays stopped until startSpy(true).
        setupSpy();
    }

    /**
     * Reads the host and port at call time, so a later port change reaches the proxy only through
     * startSpy. Each call also registers another listener on the shared HTTPCallList.
     */
    public void setupSpy() {
        String host = getHostname();
        int port = getPort();
        proxy = new SpyProxy(new HttpProxyListener() {
            public void messageChanged( HttpProxyEvent e ) {
                HTTPCall httpcall = null;
                // Only events whose type and message type are both RESPONSE become HTTPCalls; all
                // other proxy events are ignored.
                if (e.getType() == HttpCall.RESPONSE && e.getHttpCall().getMessageType() == HttpCall.RESPONSE) {
                    HttpCall comm = e.getHttpCall();
                    // Adding to the shared list fires the PROP_CALL_ADDED change that the listener
                    // below turns into a new table row.
                    httpcall = HTTPCallFactory.getInstance().createHTTPCall(comm.getRequestMessage(), comm.getResponseMessage(), comm.getURL());
                    HTTPCallList.getInstance().addHTTPCall(httpcall);
                }
            }
        }, host, port);

        // Whatever thread fires the list change, the table update is queued onto the Swing event
        // thread with invokeLater.
        HTTPCallList.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent e ) {
                SwingUtilities.invokeLater(new RunnableChange(e));
            }
        });

    }

    /**
     * The call currently shown in the viewer, or null. It is kept so callValidate can redisplay it
     * once validator messages are attached.
     */
    private HTTPCall httpCall = null;

    /**
     * Passing null clears the viewer and forgets the current call.
     */
    private void viewCall( HTTPCall httpCall ) {
        this.httpCall = httpCall;
        viewerPanel.viewCall(httpCall);
    }

    /**
     * Captures the change event so it can be handled later on the event thread.
     */
    private class RunnableChange implements Runnable {
        PropertyChangeEvent e;

        RunnableChange( PropertyChangeEvent e ) {
            this.e = e;
        }

        public void run() {
            // Events are told apart by property name; any other property name leaves the table
            // unchanged.
            if (e.getPropertyName().equals("PROP_CALL_ADDED")) {
                callTable.addItem(e.getNewValue());
            }
            if (e.getPropertyName().equals("PROP_CALL_REMOVED")) {
                callTable.removeItem(e.getNewValue());
                // The viewer is cleared on every removal, even when the removed call was not the
                // one on display.
                viewCall(null);
            }
        }
    }


    public String getHostname() {
        // The ixretia.proxy.host system property overrides the local host name. If name lookup
        // fails for any reason, the host becomes "localhost".
        String host = System.getProperty("ixretia.proxy.host", null);
        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                cat.warn("Hostname resolving failed, set to: localhost");
                host = "localhost";
            }
        }
        return host;
    }

    /**
     * Default listening port, shared by all panels because it is static.
     */
    private static int portNumber = 4242;

    public static int getPort() {
        return portNumber;
    }

    /**
     * If the shared panel's proxy is running, it is stopped and started again. startSpy(true)
     * re-reads getPort, so a proxy on 4242 moves to 8080 after setPort(8080). This reads instance,
     * so a panel must have been constructed first.
     */
    public static void setPort( int portNumber ) {
        JSpyPanel.portNumber = portNumber;
        if (instance.isStarted) {
            instance.startSpy(false);
            instance.startSpy(true);
        }
    }

    /**
     * These getters return the same Action objects the popup uses, so enabling or disabling one
     * affects every component bound to it.
     */
    public Action getCallRemove() {
        return callRemoveAction;
    }

    public Action getCallDownload() {
        return callDownloadAction;
    }

    public Action getCallImport() {
        return callImportAction;
    }

    public Action getCallExport() {
        return callExportAction;
    }

    public Action getCallValidate() {
        return callValidateAction;
    }

    /**
     * Builds the popup, the split pane and the status bar. Which optional menu items exist depends
     * on the export/import and validator providers available at construction time.
     */
    private void initComponents() {
        boolean isImportPresent = false;
        String[] providers = ExportImportHelper.getInstance().getProviders();
        // Import is offered if any provider can read either one message or many; the scan stops at
        // the first match.
        for (int i = 0; i < providers.length; i++) {
            ExportImportProvider provider = ExportImportHelper.getInstance().getProvider(providers[i]);
            if (provider.canReadMessage() || provider.canReadMessages()) {
                isImportPresent = true;
                break;
            }
        }

        // Download needs the provider named xml-conversation, and that provider must be able to
        // read many messages.
        boolean isDownloadPresent = ExportImportHelper.getInstance().getProvider("xml-conversation") != null &&
                ExportImportHelper.getInstance().getProvider("xml-conversation").canReadMessages();

        // Validation is offered only when an xml validator provider exists.
        boolean isValidatorPresent = ValidatorHelper.getInstance().getProvider("xml") != null;
        callPopup = new JPopupMenu();
        callRemove = new JMenuItem();
        if (isDownloadPresent) {
            callDownload = new JMenuItem();
        }
        if (isImportPresent) {
            callImport = new JMenuItem();
        }
        callExport = new JMenuItem();
        if (isValidatorPresent) {
            callValidate = new JMenuItem();
        }
        splitPane = new JSplitPane();
        callScrollPane = new JScrollPane();
        callTable = new JCallTable();
        viewerPanel = new JViewerPanel();
        statusLabel = new JLabel();

        // When the constructor later calls setAction, the item takes its text from the action's
        // name.
        callRemove.setMnemonic('r');
        callRemove.setText("Remove Call");

        // Popup order is remove, then import and download when present, then export, then validate
        // when present.
        callPopup.add(callRemove);

        if (isImportPresent) {
            callImport.setMnemonic('i');
            callImport.setText("Import Call");
            callPopup.add(callImport);
        }
        if (isDownloadPresent) {
            callDownload.setMnemonic('d');
            callDownload.setText("Download Call");
            callPopup.add(callDownload);
        }

        callExport.setMnemonic('e');
        callExport.setText("Export Call");

        callPopup.add(callExport);

        if (isValidatorPresent) {
            callValidate.setMnemonic('v');
            callValidate.setText("Validate Call");
            callPopup.add(callValidate);
        }

        setLayout(new BorderLayout());

        // Preferred sizes set the initial split. The minimum sizes limit how far the divider can
        // be dragged toward either side.
        callScrollPane.setPreferredSize(new java.awt.Dimension(225, 400));
        callScrollPane.setMinimumSize(new java.awt.Dimension(100, 75));
        callScrollPane.setViewportView(callTable);

        splitPane.setLeftComponent(callScrollPane);

        viewerPanel.setPreferredSize(new java.awt.Dimension(350, 400));
        viewerPanel.setMinimumSize(new java.awt.Dimension(250, 75));
        viewerPanel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        splitPane.setRightComponent(viewerPanel);

        add(splitPane, BorderLayout.CENTER);

        // Stays until startSpy changes it.
        statusLabel.setText("proxy not started ...");
        add(statusLabel, BorderLayout.SOUTH);
    }

    /**
     * A null selected item means the selection is now empty, so the viewer is cleared. In either
     * case the action enablement is recomputed.
     */
    private void callTableSelectionChanged( ListSelectionEvent evt ) {
        if (callTable.getSelectedItem() == null) {
            viewCall(null);
        } else {
            HTTPCall httpCall = (HTTPCall)callTable.getSelectedItem();
            viewCall(httpCall);
        }
        updateCallPopupMenu();
    }

    /**
     * Guards startSpy so repeated start or stop requests do nothing.
     */
    private boolean isStarted = false;

    /**
     * Starting applies the current port to the existing proxy before start and shows host:port in
     * the status bar. Stopping resets the flag so a later start works again. setupSpy must have
     * run so that proxy exists.
     */
    public void startSpy( boolean start ) {
        if (start && !isStarted) {
            int port = getPort();
            proxy.setPort(port);
            proxy.start();
            setStatusBarText("proxy @ " + proxy.getHost() + ":" + proxy.getPort() + " started...");
            isStarted = true;
        } else if (!start && isStarted) {
            proxy.stop();
            setStatusBarText("proxy stopped...");
            isStarted = false;
        }
    }

    /**
     * Removes the calls from the shared list only. Table rows disappear afterwards, when the
     * PROP_CALL_REMOVED event runs on the event thread.
     */
    private void callRemove() {
        Object[] toRmv = callTable.getSelectedItems();
        for (int i = 0; i < toRmv.length; i++) {
            HTTPCallList.getInstance().removeHTTPCall((HTTPCall)toRmv[i]);
        }
    }

    /**
     * Built on the first download and reused afterwards, so the provider labels captured then stay
     * in the dialog even though they are recomputed on every call.
     */
    private JServerLoginPanel.Parameters downloadParameters = null;

    private void callDownload() {
        String[] providers = ExportImportHelper.getInstance().getProviders();
        List providerLabels = new ArrayList();
        // Each reading capability becomes one label; a provider able to read one and many messages
        // with description X yields X and Xs.
        for (int i = 0; i < providers.length; i++) {
            ExportImportProvider provider = ExportImportHelper.getInstance().getProvider(providers[i]);
            if (provider.canReadMessage()) {
                providerLabels.add(provider.getDescription());
            }
            if (provider.canReadMessages()) {
                providerLabels.add(provider.getDescription() + "s");
            }
        }
        if (downloadParameters == null) {
            downloadParameters = new JServerLoginPanel.Parameters();
            downloadParameters.serverType = "Log Type: ";
            downloadParameters.serverTypes = (String[])providerLabels.toArray(new String[providerLabels.size()]);
            downloadParameters.serverTitle = "Log URL: ";
            downloadParameters.serverToolTip = "Enter log URL.";
            downloadParameters.serverUrl = "https://localhost:5443/proxy/messages?type=wlm";
        }
        JServerLoginPanel login = new JServerLoginPanel(downloadParameters);
        int resultValue = JNotifyPane.showCustomDialog(this, login, "Download Messages", JNotifyPane.OK_CANCEL);
        // Only a result of 1 continues; any other dialog result abandons the download.
        if (resultValue != 1) {
            return;
        }
        String url = login.getServer();
        if (url == null || url.length() < 1) {
            JNotifyPane.showMessageDialog(this, "Governor Message Log URL is required.", "Invocation Error", JNotifyPane.ERROR_MESSAGE);
            return;
        }
        String user = login.getUser();
        // A password is read only when a user name was returned.
        String pass = (user != null) ? login.getPass() : null;

        String providerLabel = login.getServerType();
        ExportImportProvider provider = null;
        // Picks the first provider whose description is a prefix of the chosen label, so both X
        // and Xs map to the provider described as X.
        for (int i = 0; i < providers.length; i++) {
            provider = ExportImportHelper.getInstance().getProvider(providers[i]);
            if (providerLabel.startsWith(provider.getDescription())) {
                break;
            }
        }
        try {
            // the URL stream provider lives in the validator module and is loaded by name
            Class inputClass = Class.forName("com.garnetor.wasp.tools.validator.xml.XmlUrlInputStreamProvider");
            // Loading by name means a missing class surfaces as ClassNotFoundException, which is
            // reported in the dialog below.
            UrlInputStreamProvider inputProvider = (UrlInputStreamProvider)inputClass.newInstance();
            inputProvider.setPath(url);
            inputProvider.setUser(user);
            inputProvider.setPass(pass);

            // An exact match means the singular label was chosen, so one call is read from one
            // stream. The plural label lets the provider read many calls through the stream
            // provider.
            if (providerLabel.equals(provider.getDescription())) {
                InputStream input = inputProvider.openStream();
                HTTPCall call = provider.readMessage(input);
                input.close();
                HTTPCallList.getInstance().addHTTPCall(call);
            } else {
                HTTPCall[] calls = provider.readMessages(inputProvider);
                for (int i = 0; i < calls.length; i++) {
                    HTTPCallList.getInstance().addHTTPCall(calls[i]);
                }
            }
        } catch (IOException e) {
            // All four failure types are reported in the same way, with the exception's message.
            JNotifyPane.showMessageDialog(this, "Call Download IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        } catch (ClassNotFoundException e) {
            JNotifyPane.showMessageDialog(this, "Call Download IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        } catch (InstantiationException e) {
            JNotifyPane.showMessageDialog(this, "Call Download IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        } catch (IllegalAccessException e) {
            JNotifyPane.showMessageDialog(this, "Call Download IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        }
    }

    /**
     * Offers one file filter per reading capability. Multi-message filters get an s appended to
     * both name and description, and that suffix later tells the two modes apart.
     */
    private void callImport() {
        JFileChooser chooser = new JFileChooser();
        // Without the accept-all filter, the chosen filter is always one of the CustomFileFilters
        // added here, which the cast below relies on.
        chooser.setAcceptAllFileFilterUsed(false);
        String[] providers = ExportImportHelper.getInstance().getProviders();
        for (int i = 0; i < providers.length; i++) {
            ExportImportProvider provider = ExportImportHelper.getInstance().getProvider(providers[i]);
            if (provider.canReadMessage()) {
                FileFilter filter = new CustomFileFilter(provider.getName(), provider.getExtension(), provider.getDescription());
                chooser.addChoosableFileFilter(filter);
            }
            if (provider.canReadMessages()) {
                FileFilter filter = new CustomFileFilter(provider.getName() + "s", provider.getExtension(), provider.getDescription() + "s");
                chooser.addChoosableFileFilter(filter);
            }
        }

        int ret = chooser.showOpenDialog(this);
        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String path = chooser.getSelectedFile().getAbsolutePath();

        CustomFileFilter filter = (CustomFileFilter)chooser.getFileFilter();
        ExportImportProvider provider = null;
        for (int i = 0; i < providers.length; i++) {
            provider = ExportImportHelper.getInstance().getProvider(providers[i]);
            // Name prefix match, so both X and Xs resolve to the provider named X.
            if (filter.getName().startsWith(provider.getName())) {
                break;
            }
        }

        try {
            // The exact name is the single-message filter; otherwise the file is read as many
            // messages through a file stream provider.
            if (filter.getName().equals(provider.getName())) {
                FileInputStream input = new FileInputStream(path);
                HTTPCall call = provider.readMessage(input);
                HTTPCallList.getInstance().addHTTPCall(call);
                input.close();
            } else {
                FileInputStreamProvider inputProvider = new FileInputStreamProvider(path);
                HTTPCall[] calls = provider.readMessages(inputProvider);
                for (int i = 0; i < calls.length; i++) {
                    HTTPCallList.getInstance().addHTTPCall(calls[i]);
                }
            }
        } catch (IOException e) {
            JNotifyPane.showMessageDialog(this, "Call Import IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        }
    }

    private void callExport() {
        // System.arraycopy into an HTTPCall array throws ArrayStoreException if any selected item
        // is not an HTTPCall.
        Object[] tmpArray = callTable.getSelectedItems();
        HTTPCall[] calls = new HTTPCall[tmpArray.length];
        System.arraycopy(tmpArray, 0, calls, 0, tmpArray.length);

        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        String[] providers = ExportImportHelper.getInstance().getProviders();
        for (int i = 0; i < providers.length; i++) {
            ExportImportProvider provider = ExportImportHelper.getInstance().getProvider(providers[i]);

            // With one selected call, only providers that can write that call offer a filter.
            // Otherwise only providers accepting the whole array for a multi-message write offer
            // one.
            if (calls.length == 1) {
                if (provider.canWriteMessage(calls[0])) {
                    FileFilter filter = new CustomFileFilter(provider.getName(), provider.getExtension(), provider.getDescription());
                    chooser.addChoosableFileFilter(filter);
                }
            } else {
                if (provider.canWriteMessages(calls)) {
                    FileFilter filter = new CustomFileFilter(provider.getName() + "s", provider.getExtension(), provider.getDescription() + "s");
                    chooser.addChoosableFileFilter(filter);
                }
            }
        }

        int ret = chooser.showSaveDialog(this);
        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String path = chooser.getSelectedFile().getAbsolutePath();

        CustomFileFilter filter = (CustomFileFilter)chooser.getFileFilter();
        ExportImportProvider provider = null;
        for (int i = 0; i < providers.length; i++) {
            provider = ExportImportHelper.getInstance().getProvider(providers[i]);
            if (filter.getName().startsWith(provider.getName())) {
                break;
            }
        }

        try {
            // The mode again follows the selection count, not the chosen filter: one call goes to
            // a single stream, several go through an output stream provider for the path.
            if (calls.length == 1) {
                FileOutputStream output = new FileOutputStream(path);
                provider.writeMessage(calls[0], output);
                output.close();
            } else {
                FileOutputStreamProvider outputProvider = new FileOutputStreamProvider(path);
                provider.writeMessages(calls, outputProvider);
            }
        } catch (IOException e) {
            JNotifyPane.showMessageDialog(this, "Call Export IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        }
    }

    /**
     * Like downloadParameters, built once on first validation and reused later.
     */
    private JServerLoginPanel.Parameters validationParameters = null;

    private void callValidate() {
        String[] providers = ValidatorHelper.getInstance().getProviders();
        List providerLabels = new ArrayList();
        // Every validator provider contributes exactly one label, its description.
        for (int i = 0; i < providers.length; i++) {
            ValidatorProvider provider = ValidatorHelper.getInstance().getProvider(providers[i]);
            providerLabels.add(provider.getDescription());
        }
        if (validationParameters == null) {
            validationParameters = new JServerLoginPanel.Parameters();
            validationParameters.serverType = "Validator Type: ";
            validationParameters.serverTypes = (String[])providerLabels.toArray(new String[providerLabels.size()]);
            validationParameters.serverTitle = "Server URL: ";
            validationParameters.serverToolTip = "Enter Validation Server URL.";
            validationParameters.serverUrl = "http://localhost:9090/policy/enforcement";
            validationParameters.pathTitle = "Policy Path: ";
            validationParameters.pathToolTip = "Enter Validation Server URL.";
            validationParameters.pathValue = "policies/wsi/BP11";
        }

        JServerLoginPanel login = new JServerLoginPanel(validationParameters);
        int resultValue = JNotifyPane.showCustomDialog(this, login, "Validate messages", JNotifyPane.OK_CANCEL);
        // Any result other than 1 cancels.
        if (resultValue != 1) {
            return;
        }
        String server = login.getServer();
        if (server == null || server.length() < 1) {
            JNotifyPane.showMessageDialog(this, "Policy Manager Server URL is required.", "Invocation Error", JNotifyPane.ERROR_MESSAGE);
            return;
        }
        String policy = login.getPolicy();
        // Both server and policy path must be non-empty before any validator is created.
        if (policy == null || policy.length() < 1) {
            JNotifyPane.showMessageDialog(this, "Policy path is required.", "Invocation Error", JNotifyPane.ERROR_MESSAGE);
            return;
        }
        String user = login.getUser();
        String pass = (user != null) ? login.getPass() : null;

        String providerLabel = login.getServerType();
        ValidatorProvider provider = null;
        for (int i = 0; i < providers.length; i++) {
            provider = ValidatorHelper.getInstance().getProvider(providers[i]);
            // First provider whose description is a prefix of the chosen label.
            if (providerLabel.startsWith(provider.getDescription())) {
                break;
            }
        }
        try {

            // Selection is read after the dialog closes, so it reflects the table at the moment OK
            // was pressed.
            Object[] tmpArray = callTable.getSelectedItems();
            HTTPCall[] calls = new HTTPCall[tmpArray.length];
            System.arraycopy(tmpArray, 0, calls, 0, tmpArray.length);

            for (int i = 0; i < calls.length; i++) {
                // A fresh validator is taken and configured for each call.
                Validator validator = provider.getValidator();
                validator.setServer(server);
                validator.setPolicy(policy);
                validator.setUser(user);
                validator.setPass(pass);
                // SOAP calls are validated by message and WSDL calls by their URL. Any other call
                // kind is skipped and keeps its previous validator messages.
                if (calls[i] instanceof SOAPCall) {
                    ValidatorReport validatorReport = validator.validateSOAPMessage((SOAPCall)calls[i]);
                    calls[i].setValidatorMessages(validatorReport.getMessages());
                } else if (calls[i] instanceof WSDLCall) {
                    ValidatorReport validatorReport = validator.validateWSDL(calls[i].getURL());
                    calls[i].setValidatorMessages(validatorReport.getMessages());
                }
            }
            // Redisplays the current call so the viewer shows any validator messages just
            // attached.
            viewCall(httpCall);
        } catch (ValidatorException e) {
            JNotifyPane.showMessageDialog(this, "Policy Manager Server: \n" + server + "\n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        }
    }

    /**
     * Static flag separate from isStarted; this panel only stores and returns it.
     */
    private static boolean isRunning = false;

    public static void setRunning( boolean b ) {
        isRunning = b;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private JPopupMenu callPopup;
    private JScrollPane callScrollPane;
    private JLabel statusLabel;
    protected JCallTable callTable;
    private JViewerPanel viewerPanel;
    private JMenuItem callRemove;
    /**
     * The import, download and validate items are null when initComponents found no matching
     * provider.
     */
    private JMenuItem callImport;
    private JMenuItem callDownload;
    private JMenuItem callExport;
    private JMenuItem callValidate;
    private JSplitPane splitPane;

    private void setStatusBarText( String s ) {
        statusLabel.setText(s);
    }

    private void updateCalls() {
        updateCallPopupMenu();
    }

    /**
     * With no row selected, the remove, export and validate actions are disabled. Otherwise remove
     * and export are enabled, and validate is enabled only if every selected call is SOAP or WSDL;
     * a selection of one SOAP call and one plain HTTP call disables validate.
     */
    protected void updateCallPopupMenu() {
        if (callTable.getSelectedRow() < 0) {
            callRemoveAction.setEnabled(false);
            callExportAction.setEnabled(false);
            // The validate action object always exists even when its menu item was not created, so
            // toggling it here needs no null check.
            callValidateAction.setEnabled(false);
            return;
        }
        callRemoveAction.setEnabled(true);
        callExportAction.setEnabled(true);

        Object[] tmpArray = callTable.getSelectedItems();
        HTTPCall[] calls = new HTTPCall[tmpArray.length];
        System.arraycopy(tmpArray, 0, calls, 0, tmpArray.length);
        for (int i = 0; i < calls.length; i++) {
            if (!(calls[i] instanceof SOAPCall) && !(calls[i] instanceof WSDLCall)) {
                callValidateAction.setEnabled(false);
                return;
            }
        }
        callValidateAction.setEnabled(true);
    }
}
