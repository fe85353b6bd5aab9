package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.ui.PopupMouseAdapter;
import com.garnetor.wasp.tools.httpproxy.HttpCall;
import com.garnetor.wasp.tools.httpproxy.HttpProxyEvent;
import com.garnetor.wasp.tools.httpproxy.HttpProxyListener;
import com.garnetor.wasp.tools.soapspy.HTTPCall;
import com.garnetor.wasp.tools.soapspy.HTTPCallFactory;
import com.garnetor.wasp.tools.soapspy.HTTPCallList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JSpyPanel extends JPanel {

    private static final Category cat = Category.getCategory("com.garnetor.wasp.tools.soapspy.ui.JSpyPanel");

    private static SpyProxy proxy;

    /**
     * Only the first panel built becomes the shared instance; the static setPort always acts on
     * that panel.
     */
    private static JSpyPanel instance;

    public static JSpyPanel getInstance() {
        return instance;
    }

    /**
     * Creates all ui components
     */
    public JSpyPanel() {
        // This is set before setupSpy, so static callers already see a panel once construction is
        // under way.
        if (instance == null)
            instance = this;
        initComponents();
        callRemove.setAction(callRemoveAction);
        callScrollPane.getViewport().setBackground(callTable.getBackground());

        callScrollPane.addMouseListener(new PopupMouseAdapter(callPopup));
        callTable.addMouseListener(new PopupMouseAdapter(callPopup));
        //
        // calls
        //
        callRemoveAction.setEnabled(false);
        callTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Intermediate events from a drag selection are skipped; only the final selection
                // updates the viewer.
                if (!evt.getValueIsAdjusting()) {
                    callTableSelectionChanged(evt);
                }
            }
        });

        setupSpy();
    }

    public void setupSpy() {
        String host = getHostname();
        int port = getPort();

        // Each call replaces the shared static proxy; it takes the port value from the moment of
        // setup, and startSpy sets the port again before every start.
        proxy = new SpyProxy(new HttpProxyListener() {
            public void messageChanged(HttpProxyEvent e) {
                HTTPCall httpcall = null;
                // Only events whose type and message type are both 1 become list entries; all
                // other proxy events are dropped.
                if (e.getType() == 1 && e.getHttpCall().getMessageType() == 1) {
                    HttpCall comm = e.getHttpCall();
                    httpcall = HTTPCallFactory.getInstance().createHTTPCall(comm.getRequestMessage(), comm.getResponseMessage(), comm.getURL());
                    HTTPCallList.getInstance().addHTTPCall(httpcall);
                }
            }
        }, host, port);

        // List changes can come from the proxy's own threads, so the table update is handed to the
        // Swing event thread.
        HTTPCallList.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                SwingUtilities.invokeLater(new RunnableChange(e));
            }
        });

    }

    private class RunnableChange implements Runnable {
        PropertyChangeEvent e;

        RunnableChange(PropertyChangeEvent e) {
            this.e = e;
        }

        public void run() {
            if (e.getPropertyName().equals("PROP_CALL_ADDED"))
                callTable.addItem(e.getNewValue());
            if (e.getPropertyName().equals("PROP_CALL_REMOVED")) {
                callTable.removeItem(e.getNewValue());
                // After a removal the viewer is cleared whatever was selected before.
                viewerPanel.viewCall(null);
            }

        }
    }

    public String getHostname() {
        // The system property wins; otherwise the local host name is used, and on any lookup
        // failure the name falls back to "localhost".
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

    private static int portNumber = 4444;

    public static int getPort() {
        return portNumber;
    }

    public static void setPort(int portNumber) {
        JSpyPanel.portNumber = portNumber;
        // A running proxy is stopped and started again so it listens on the new port. This throws
        // NullPointerException if no panel has been built yet.
        if (instance.isStarted) {
            instance.startSpy(false);
            instance.startSpy(true);
        }
    }

    private static class CallRemoveAction extends AbstractAction {

        private final JSpyPanel spyPanel;

        public CallRemoveAction(JSpyPanel spyPanel) {
            this.spyPanel = spyPanel;
            putValue(NAME, "Remove Call");
            putValue(SHORT_DESCRIPTION, "Remove Call");
            putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_remove.gif")));

        }

        public void actionPerformed(ActionEvent e) {
            spyPanel.callRemove();
        }

    }

    private Action callRemoveAction = new CallRemoveAction(this);
    private static boolean isRunning = false;

    public static void setRunning(boolean b) {
        isRunning = b;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public Action getCallRemove() {
        return callRemoveAction;
    }

    private boolean isStarted = false;

    private void setStatusBarText(String s) {
        statusLabel.setText(s);
    }

    public void startSpy(boolean start) {

        // Repeated starts or stops are ignored, so callers do not need to check the state first.
        if (start && !isStarted) {
            isStarted = true;
            proxy.setPort(getPort());
            proxy.start();

            setStatusBarText("proxy @ " + proxy.getHost() + ":" + proxy.getPort() + " started...");
        } else if (!start && isStarted) {
            isStarted = false;
            proxy.stop();
            setStatusBarText("proxy stopped...");
        }
    }

    private void updateCalls() {
        updateCallPopupMenu();
    }

    /**
     * Update call popup menu items
     */
    protected void updateCallPopupMenu() {
        // The remove action is enabled only while a row is selected.
        if (callTable.getSelectedRow() < 0) {
            callRemoveAction.setEnabled(false);
            return;
        }
        callRemoveAction.setEnabled(true);
    }

    private void initComponents() {
        callPopup = new JPopupMenu();
        callRemove = new JMenuItem();

        splitPane = new JSplitPane();

        callScrollPane = new JScrollPane();
        callTable = new JCallTable();

        viewerPanel = new JViewerPanel();

        statusLabel = new JLabel();

        callRemove.setMnemonic('r');
        callRemove.setText("Remove Call");
        callRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                callRemoveActionPerformed(evt);
            }
        });

        callPopup.add(callRemove);

        setLayout(new BorderLayout());

        callScrollPane.setPreferredSize(new Dimension(225, 400));
        callScrollPane.setMinimumSize(new Dimension(100, 75));
        callScrollPane.setViewportView(callTable);

        splitPane.setLeftComponent(callScrollPane);

        viewerPanel.setPreferredSize(new Dimension(350, 400));
        viewerPanel.setMinimumSize(new Dimension(250, 75));
        viewerPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        splitPane.setRightComponent(viewerPanel);

        add(splitPane, BorderLayout.CENTER);

        statusLabel.setText("proxy not started ...");
        add(statusLabel, BorderLayout.SOUTH);
    }

    private void callRemoveActionPerformed(ActionEvent evt) {
    }

    private void callTableSelectionChanged(ListSelectionEvent evt) {
        if (callTable.getSelectedItem() == null) {
            viewerPanel.viewCall(null);
        } else {
            HTTPCall httpCall = (HTTPCall) callTable.getSelectedItem();
            viewerPanel.viewCall(httpCall);
        }
        updateCallPopupMenu();

    }

    private void callRemove() {
        // All selected calls are removed from the shared list; the table updates later through the
        // property listener.
        Object[] toRmv = callTable.getSelectedItems();
        for (int i = 0; i < toRmv.length; i++)
            HTTPCallList.getInstance().removeHTTPCall((HTTPCall) toRmv[i]);
    }


    private JPopupMenu callPopup;
    private JScrollPane callScrollPane;
    private JLabel statusLabel;
    protected JCallTable callTable;
    private JViewerPanel viewerPanel;
    private JMenuItem callRemove;
    private JSplitPane splitPane;

}
