/*
 * Builds the main window of a tool that loads a protected store holding a key store and a user
 * store, and shows each part in its own tab. Each window is recorded in a static list when it is
 * created and removed from it when it is destroyed. When a window finishes closing and the list is
 * empty, the process exits. Every open action first clears the current store, then asks the store
 * provider for a new one and hands its two parts to the panels, updating the status bar and the
 * Close action. The menu bar and toolbar are filled from this frame's actions and from the actions
 * each panel offers.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IPStore;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;
import com.garnetor.wasp.tools.security.userstoretool.UserStoreTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garnetor.security.pstore.BadPasswordException;
import org.ixretia.wasp.webservice.LookupException;

public class MainFrame extends JFrame {

    private JTabbedPane tabbedPanel;
    private KeyStorePanel keyStorePanel;
    private UserStorePanel userStorePanel;
    private JLabel statusBar;
    /**
     * Frame-level actions in a fixed order: open from file, open remote, close, new window. The
     * menu and the toolbar both list them in this order.
     */
    private Action[] actions;
    /**
     * Kept apart from the array so the open and close paths can toggle its enabled state; it is
     * the same object as actions[2].
     */
    private CloseUserStoreAction closeUserStoreAction;
    /**
     * Every frame that has been created and not yet destroyed. It is shared by all windows and
     * decides when the process exits.
     */
    private static ArrayList mainFramesList = new ArrayList();

    /**
     * Private so frames are made only through createMainFrame, which registers them. The steps
     * must run in this order: the toolbar built in initComps reads the actions, the menu bar reads
     * the panels that initComps creates, and setPStore(null) needs both panels to exist.
     */
    private MainFrame() {
        super("PStore Tool");
        initActions();
        initComps();
        initMenuBar();
        // Closing the window goes through destroyMainFrame, so the frame leaves the shared list
        // before it is disposed.
        addWindowListener(new CloseListener(this));
        // Starts with both panels empty. The status bar keeps its initial text because closePStore
        // is not called here.
        setPStore(null);
    }

    /**
     * Registers the new frame so that isAnyFrameOpened and destroyAllMainFrames see it. Nothing
     * here makes the frame visible.
     */
    public static MainFrame createMainFrame() {
        final MainFrame mainFrame = new MainFrame();
        mainFramesList.add(mainFrame);
        return mainFrame;
    }

    /**
     * Removing before dispose matters: dispose leads to windowClosed, whose exit check reads this
     * list, so the frame must already be gone from it.
     */
    public static void destroyMainFrame(final MainFrame mainFrame) {
        mainFramesList.remove(mainFrame);
        mainFrame.dispose();
    }

    public static void destroyAllMainFrames() {
        // Copies to an array first because destroyMainFrame removes each frame from the list;
        // iterating the list itself while removing from it would fail.
        final Object[] frames = mainFramesList.toArray();
        for (int i = 0; i < frames.length; i++) {
            destroyMainFrame((MainFrame) frames[i]);
        }
    }

    public static boolean isAnyFrameOpened() {
        return !mainFramesList.isEmpty();
    }

    private void initActions() {
        actions = new Action[4];
        actions[0] = new MainFrame.OpenUserStoreFromFile(this);
        actions[1] = new MainFrame.OpenUserStoreRemote(this);
        closeUserStoreAction = new MainFrame.CloseUserStoreAction(this);
        // Nothing is open yet, so there is nothing to close.
        closeUserStoreAction.setEnabled(false);
        actions[2] = closeUserStoreAction;
        actions[3] = new MainFrame.NewWindowAction(this);
    }

    private void initMenuBar() {
        final JMenuBar menuBar = new JMenuBar();
        this.setJMenuBar(menuBar);
        JMenu userStoreSourceMenu = new JMenu("PStore");
        menuBar.add(userStoreSourceMenu);
        for (int i = 0; i < actions.length; i++) {
            userStoreSourceMenu.add(actions[i]);
        }
        userStoreSourceMenu.addSeparator();
        userStoreSourceMenu.add(new ExitAction(this));
        final JMenu usersMenu = new JMenu("User Store");
        menuBar.add(usersMenu);
        // Panel actions are shared objects, so when a panel enables or disables them, the matching
        // menu items and toolbar buttons follow.
        final Action[] usersActions = userStorePanel.getUsersPanelActions();
        for (int i = 0; i < usersActions.length; i++) {
            usersMenu.add(usersActions[i]);
        }
        final JMenu propertiesMenu = new JMenu("Properties");
        // Properties actions go into a submenu nested under the User Store menu, not into a
        // top-level menu.
        usersMenu.add(propertiesMenu);
        final Action[] propertiesActions =
                userStorePanel.getPropertiesPanelActions();
        for (int i = 0; i < propertiesActions.length; i++) {
            propertiesMenu.add(propertiesActions[i]);
        }
        final JMenu keyStoreMenu = new JMenu("Key Store");
        menuBar.add(keyStoreMenu);
        final Action[] keyStoreActions = keyStorePanel.getActions();
        for (int i = 0; i < keyStoreActions.length; i++) {
            keyStoreMenu.add(keyStoreActions[i]);
        }
    }

    /**
     * Adds four groups split by separators: frame actions, then key store, user and property
     * actions. Each button's tool tip is the action's Name value.
     */
    private JToolBar createToolBar() {
        final JToolBar toolBar = new JToolBar();
        for (int i = 0; i < actions.length; i++) {
            toolBar.add(actions[i]).setToolTipText(
                    (String) actions[i].getValue("Name"));
        }
        toolBar.addSeparator();
        final Action[] keyStoreActions = keyStorePanel.getActions();
        for (int i = 0; i < keyStoreActions.length; i++) {
            toolBar.add(keyStoreActions[i]).setToolTipText(
                    (String) keyStoreActions[i].getValue("Name"));
        }
        toolBar.addSeparator();
        final Action[] usersActions = userStorePanel.getUsersPanelActions();
        for (int i = 0; i < usersActions.length; i++) {
            toolBar.add(usersActions[i]).setToolTipText(
                    (String) usersActions[i].getValue("Name"));
        }
        toolBar.addSeparator();
        final Action[] propertiesActions =
                userStorePanel.getPropertiesPanelActions();
        for (int i = 0; i < propertiesActions.length; i++) {
            toolBar.add(propertiesActions[i]).setToolTipText(
                    (String) propertiesActions[i].getValue("Name"));
        }
        return toolBar;
    }

    /**
     * This text stays until the first open or close replaces it.
     */
    private JLabel createStatusBar() {
        final JLabel label = new JLabel("No user store");
        label.setBorder(BorderFactory.createEtchedBorder());
        return label;
    }

    /**
     * The toolbar sits above the tabs in one panel, which fills the center of the content pane;
     * the status bar runs along the bottom.
     */
    private void initComps() {
        keyStorePanel = new KeyStorePanel();
        userStorePanel = new UserStorePanel();

        // Key Store is added first, so it is the selected tab when the frame opens.
        tabbedPanel = new JTabbedPane();
        tabbedPanel.addTab("Key Store", keyStorePanel);
        tabbedPanel.addTab("User Store", userStorePanel);
        final TabSelectionListener tabSelectionListener =
                new TabSelectionListener();
        // Each tab switch reruns setSelectedPart, so only the visible panel's actions stay
        // enabled.
        tabbedPanel.addChangeListener(tabSelectionListener);

        final JPanel toolBarPane = new JPanel();
        toolBarPane.setLayout(new BorderLayout());
        toolBarPane.add(createToolBar(), "North");
        toolBarPane.add(tabbedPanel, "Center");

        getContentPane().add(toolBarPane, "Center");

        statusBar = createStatusBar();
        getContentPane().add(statusBar, "South");
    }

    /**
     * Enables the actions of the panel passed in and disables the other panel's. Any other
     * component leaves both unchanged.
     */
    private void setSelectedPart(final Component selectedPart) {
        if (selectedPart == keyStorePanel) {
            keyStorePanel.enablePanelActions(true);
            userStorePanel.enablePanelActions(false);
        } else if (selectedPart == userStorePanel) {
            keyStorePanel.enablePanelActions(false);
            userStorePanel.enablePanelActions(true);
        }
    }

    /**
     * Returns the frame's own array, not a copy.
     */
    public Action[] getActions() {
        return actions;
    }

    /**
     * Null clears both panels. Otherwise each part of the store goes to its panel, and action
     * enablement is reapplied for the current tab.
     */
    private void setPStore(final IPStore pStore) {
        if (pStore == null) {
            keyStorePanel.setKeyStore(null);
            userStorePanel.setUserStore(null);
        } else {
            keyStorePanel.setKeyStore(pStore.getKeyStore());
            userStorePanel.setUserStore(pStore.getUserStore());
            setSelectedPart(tabbedPanel.getSelectedComponent());
        }
    }

    /**
     * Clears first so a failure leaves nothing half loaded. On a bad password or a runtime error,
     * the error is shown and both panels are cleared again. Unlike the file and remote opens, this
     * path leaves Close disabled.
     */
    public void openPStoreCurrent() {
        try {
            closePStore();
            setPStore(MainTool.getPStoreProvider().getPStoreCurrent());
            statusBar.setText("PStore read from current Ixretia Server.");
        } catch (final BadPasswordException e) {
            JOptionPane.showMessageDialog(this, "Can't open user store. "
                    + e.toString(), "Open Current Ixretia Server User Store",
                    JOptionPane.ERROR_MESSAGE);
            closePStore();
        } catch (final RuntimeException e) {
            ErrorDialog.showError("Can't open user store.", e.toString());
            closePStore();
        }
    }

    /**
     * On success, the status bar names the file and Close is enabled. I/O and bad-password
     * failures only show a dialog. The panels are already empty then, because setPStore is not
     * reached when the provider throws.
     */
    public void openPStoreFile(final String file) {
        try {
            closePStore();
            setPStore(MainTool.getPStoreProvider().getPStoreFromFile(file, false));
            statusBar.setText("PStore read from file " + file + ".");
            closeUserStoreAction.setEnabled(true);
        } catch (final java.io.IOException e) {
            JOptionPane.showMessageDialog(this, "Can't open user store. "
                    + e.toString(), "Open User Store from File",
                    JOptionPane.ERROR_MESSAGE);
        } catch (final BadPasswordException e) {
            JOptionPane.showMessageDialog(this, "Can't open user store. "
                    + e.toString(), "Open User Store from File",
                    JOptionPane.ERROR_MESSAGE);
        } catch (final RuntimeException e) {
            JOptionPane.showMessageDialog(this, "Can't open user store. "
                    + e.toString(), "Open User Store from File",
                    JOptionPane.ERROR_MESSAGE);
            // A runtime error may come from setPStore after one panel already took the new store,
            // so both panels are cleared again.
            closePStore();
        }
    }

    /**
     * provider may be null, which the remote panel returns when auto detect is chosen. Each
     * checked failure and any runtime error shows an error and leaves the panels empty.
     */
    public void openPStoreRemote(final String url, final String username,
            final String password, final String provider) {
        try {
            closePStore();
            setPStore(MainTool.getPStoreProvider().getPStoreRemote(url, username, password, provider));
            statusBar.setText("PStore read from url " + url + ".");
            closeUserStoreAction.setEnabled(true);
        } catch (final NoSuchProviderException e) {
            JOptionPane.showMessageDialog(this,
                    "Can't open protected store. " + e.toString(),
                    "Open Remote Protected Store", JOptionPane.ERROR_MESSAGE);
            closePStore();
        } catch (final BadPasswordException e) {
            JOptionPane.showMessageDialog(this,
                    "Can't open protected store. " + e.toString(),
                    "Open Remote Protected Store", JOptionPane.ERROR_MESSAGE);
            closePStore();
        } catch (final LookupException e) {
            JOptionPane.showMessageDialog(this,
                    "Can't open protected store. " + e.toString(),
                    "Open Remote Protected Store", JOptionPane.ERROR_MESSAGE);
            closePStore();
        } catch (final RuntimeException e) {
            ErrorDialog.showError("Can't open protected store.", e.toString());
            closePStore();
        }
    }

    /**
     * Clears both panels, resets the status text and disables Close, since nothing is open
     * afterwards.
     */
    private void closePStore() {
        setPStore(null);
        statusBar.setText("No protected store");
        closeUserStoreAction.setEnabled(false);
    }

    /**
     * Destroys every frame, not just this one; once they are all closed, windowClosed ends the
     * process.
     */
    private void exitTool() {
        destroyAllMainFrames();
    }

    /**
     * Ties window closing to the frame list. The close box destroys this frame, and when the close
     * completes with no frames left, the process exits with status 0.
     */
    static class CloseListener extends WindowAdapter {

        private final MainFrame mainFrame;

        CloseListener(final MainFrame mainFrame) {
            this.mainFrame = mainFrame;
        }

        public void windowClosing(final WindowEvent ev) {
            destroyMainFrame(mainFrame);
        }

        public void windowClosed(final WindowEvent ev) {
            if (!isAnyFrameOpened()) {
                System.exit(0);
            }
        }
    }
    /**
     * Placed after the separator in the PStore menu only; it closes every window rather than just
     * this one.
     */
    static class ExitAction extends AbstractAction {

        private final MainFrame mainFrame;

        public ExitAction(final MainFrame mainFrame) {
            super("Exit");
            this.mainFrame = mainFrame;
        }

        public void actionPerformed(final ActionEvent ev) {
            mainFrame.exitTool();
        }
    }
    /**
     * Starts another window through the tool's start method; none of this frame's state is passed
     * on.
     */
    static class NewWindowAction extends AbstractAction {

        private final MainFrame mainFrame;

        public NewWindowAction(final MainFrame mainFrame) {
            super("New Window", new ImageIcon(mainFrame.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/new_window_obj.gif")));
            this.mainFrame = mainFrame;
        }

        public void actionPerformed(final ActionEvent ev) {
            UserStoreTool.startTool();
        }
    }
    /**
     * The same object is toggled through closeUserStoreAction; triggering it empties both panels.
     */
    static class CloseUserStoreAction extends AbstractAction {

        private final MainFrame mainFrame;

        public CloseUserStoreAction(final MainFrame mainFrame) {
            super("Close", new ImageIcon(mainFrame.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/close_userstore_obj.gif")));
            this.mainFrame = mainFrame;
        }

        public void actionPerformed(final ActionEvent ev) {
            mainFrame.closePStore();
        }
    }
    static class OpenUserStoreRemote extends AbstractAction {

        private OpenRemoteUserStorePanel openRemoteUserStorePanel;
        private final MainFrame mainFrame;

        public OpenUserStoreRemote(final MainFrame mainFrame) {
            super("Open Remote...", new ImageIcon(mainFrame.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/remote_userstore_obj.gif")));
            this.mainFrame = mainFrame;
        }

        public void actionPerformed(final ActionEvent ev) {
            // A fresh form each time, so the fields return to their defaults and nothing typed in
            // an earlier attempt is kept.
            openRemoteUserStorePanel = new OpenRemoteUserStorePanel();
            final int ret =
                    JOptionPane.showConfirmDialog(mainFrame,
                    openRemoteUserStorePanel, "Open Remote Protected Store",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null);
            // Cancel and closing the dialog both skip the open.
            if (ret == JOptionPane.OK_OPTION) {
                mainFrame.openPStoreRemote(openRemoteUserStorePanel.getURL(), openRemoteUserStorePanel.getUsername(), openRemoteUserStorePanel.getPassword(), openRemoteUserStorePanel.getProvider());
            }
        }
    }
    static class OpenUserStoreFromFile extends AbstractAction {

        /**
         * One chooser per action, kept for the frame's life, so it reopens where the user last
         * browsed.
         */
        private JFileChooser fileChooser;
        private final MainFrame mainFrame;

        public OpenUserStoreFromFile(final MainFrame mainFrame) {
            super("Open From File...", new ImageIcon(mainFrame.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/file_userstore_obj.gif")));
            this.mainFrame = mainFrame;
            fileChooser = new JFileChooser();
            final String defaultFilePath = getDefaultFilePath();
            if (defaultFilePath != null) {
                fileChooser.setSelectedFile(new File(defaultFilePath));
            }
        }

        /**
         * Reads a base directory first from a system property, then from a properties file on the
         * classpath, and appends conf and pstore.xml. Example: a base of dir yields dir,
         * separator, conf, separator, pstore.xml. The first separator is added only if the base
         * lacks a trailing one.
         */
        private String getDefaultFilePath() {
            String waspLocation = System.getProperty("wasp.location");
            if (waspLocation == null) {
                try {
                    final Properties props = new Properties();
                    // Any failure here, including a missing resource stream, is swallowed and
                    // leaves the location null.
                    props.load(MainFrame.class.getClassLoader().getResourceAsStream("META-INF/wasp.properties"));
                    waspLocation = props.getProperty("wasp.location");
                } catch (final Exception e) {
                    /* Without readable properties there is no default path */
                }
                if (waspLocation == null) {
                    return null;
                }
            }
            if (!waspLocation.endsWith(java.io.File.separator)) {
                waspLocation += java.io.File.separator;
            }
            return waspLocation + "conf" + java.io.File.separator
                    + "pstore.xml";
        }

        public void actionPerformed(final ActionEvent ev) {
            final int ret = fileChooser.showOpenDialog(mainFrame);
            if (ret == JFileChooser.APPROVE_OPTION) {
                final File file = fileChooser.getSelectedFile();
                // The absolute path is passed, so the status bar shows the full location.
                mainFrame.openPStoreFile(file.getAbsolutePath());
            }
        }
    }
    static class OpenUserStoreCurrent extends AbstractAction {

        private final MainFrame mainFrame;

        public OpenUserStoreCurrent(final MainFrame mainFrame) {
            super("Current Ixretia Server", new ImageIcon(mainFrame.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/userstore_obj.gif")));
            this.mainFrame = mainFrame;
        }

        public void actionPerformed(final ActionEvent ev) {
            mainFrame.openPStoreCurrent();
        }
    }
    /**
     * Inner rather than static because it reads the enclosing frame's tab pane.
     */
    class TabSelectionListener implements ChangeListener {

        public void stateChanged(final ChangeEvent ev) {
            final Component selectedComponent =
                    tabbedPanel.getSelectedComponent();
            setSelectedPart(selectedComponent);
        }
    }
}
