/*
 * Hosts a JSecuritySettingsPanel, whose tabs come from the show mask, in a frame with a File menu
 * and tool bar for opening a config file or logging into an Admin Service. initComponents builds
 * the File menu, the menu bar and the tool-bar strip first. The constructor then appends the
 * panel's own menus and tool bars to them, and pack runs last so the size covers everything added.
 * Opening goes through setConfigFile or setConfigService, which delegate to the panel; the open
 * handlers catch RuntimeWrappedException and report it in an error dialog. The static standalone
 * flag decides whether a Help menu is added and whether closing ends the program.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.CustomFileFilter;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Version;

/**
 * Window around a JSecuritySettingsPanel with the tabs chosen by a bit mask, a File menu and a
 * tool bar to open a config file or a server's Admin Service.
 */
public class JSecuritySettings extends JFrame {

    /**
     * Set by a tool's main before the frame is built; then the frame has a Help menu.
     */
    public static boolean standalone = false;

    /**
     * Mirrors of the panel's tab flags, so callers can pass combinations of them as the show
     * argument without naming the panel class.
     */
    public static int MAIN     = JSecuritySettingsPanel.MAIN;
    public static int PSTORE   = JSecuritySettingsPanel.PSTORE;
    public static int SECURITY = JSecuritySettingsPanel.SECURITY;
    public static int ENDPOINT = JSecuritySettingsPanel.ENDPOINT;

    private JSecuritySettingsPanel settingsPanel;
    private JMenuBar menuBar;
    private JPanel toolPanel;

    public JSecuritySettings(int show) {
        setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/com/garnetor/wasp/tools/security/resource/property.gif")));
        settingsPanel = new JSecuritySettingsPanel(show);
        getContentPane().add(settingsPanel, BorderLayout.CENTER);
        // Must run before the loops below, which add to the menuBar and toolPanel created there.
        initComponents();

        JMenu[] menus = settingsPanel.getMenu();
        for (int i = 0; i < menus.length; i++) {
            menuBar.add(menus[i]);
        }
        // Read once here, so standalone must be set before construction for the Help menu to
        // appear.
        if (standalone) {
            JMenuItem aboutItem = new JMenuItem("About");
            aboutItem.setMnemonic('a');
            aboutItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JNotifyPane.showMessageDialog(JSecuritySettings.this,
                        getTitle() + "\n\n" + Version.getVersionDescription() + "\n\n" + Version.getCopyright(),
                        "About " + getTitle(), JNotifyPane.INFORMATION_MESSAGE);
                }
            });
            JMenu helpMenu = new JMenu("Help");
            helpMenu.setMnemonic('h');
            helpMenu.add(aboutItem);
            menuBar.add(helpMenu);
        }
        // The panel's tool bars go after the File tool bar in the left-aligned strip.
        JToolBar[] tools = settingsPanel.getToolBar();
        for (int i = 0; i < tools.length; i++) {
            toolPanel.add(tools[i]);
        }
        pack();
    }

    public void setConfigFile(String filename) throws RuntimeWrappedException {
        settingsPanel.setConfigFile(filename);
    }

    public void setConfigService(String server, String username, String password, String provider) throws RuntimeWrappedException {
        settingsPanel.setConfigService(server, username, password, provider);
    }

    private void initComponents() {
        setTitle("Security Settings");
        // Closing the window does nothing by itself; the listener routes it through exit, the same
        // path as the Exit menu item.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exit();
            }
        });

        JButton openFileButton = new JButton(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/openFile.gif")));
        openFileButton.setToolTipText("Open File ...");
        openFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openFile();
            }
        });
        JButton openServiceButton = new JButton(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/openService.gif")));
        openServiceButton.setToolTipText("Open Admin Service ...");
        openServiceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openService();
            }
        });
        JToolBar toolBar = new JToolBar();
        toolBar.setName("File");
        toolBar.add(openFileButton);
        toolBar.add(openServiceButton);
        // FlowLayout with zero gaps keeps the tool bars side by side at their preferred size along
        // the top of the frame.
        toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolPanel.add(toolBar);
        getContentPane().add(toolPanel, BorderLayout.NORTH);

        JMenuItem openFileMenuItem = new JMenuItem("Open File ...");
        openFileMenuItem.setMnemonic('f');
        openFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openFile();
            }
        });
        JMenuItem openServiceMenuItem = new JMenuItem("Open Admin Service ...");
        openServiceMenuItem.setMnemonic('s');
        openServiceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openService();
            }
        });
        JMenuItem refreshMenuItem = new JMenuItem("Refresh");
        refreshMenuItem.setMnemonic('r');
        refreshMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Refresh only asks the panel to reload; nothing is reopened.
                settingsPanel.updateServerContent();
            }
        });
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.setMnemonic('x');
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exit();
            }
        });
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('f');
        fileMenu.add(openFileMenuItem);
        fileMenu.add(openServiceMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(refreshMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);
        menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);
    }

    /**
     * A standalone window ends the program; an embedded one only closes.
     */
    private void exit() {
        // dispose runs in both cases; System.exit follows only when standalone is set at the
        // moment of closing.
        dispose();
        if (standalone) System.exit(0);
    }

    private void openFile() {
        JFileChooser chooser = new JFileChooser();
        // The XML filter is added next to the chooser's accept-all filter, so other files can
        // still be chosen.
        chooser.addChoosableFileFilter(new CustomFileFilter(new String[] {"xml"}, "XML Files"));
        // Cancel or a closed dialog returns without touching the current settings.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // toString of the File gives its path, which is also shown in the error message.
        String configFile = chooser.getSelectedFile().toString();
        try {
            setConfigFile(configFile);
        } catch (RuntimeWrappedException e) {
            JNotifyPane.showMessageDialog(this, "Can't open config file: \n" + configFile + "\n" + e.getMessage(),
                                          "File Open Error", JNotifyPane.ERROR_MESSAGE);
        }
    }

    private void openService() {
        JAdminServiceLoginPanel login = new JAdminServiceLoginPanel();
        if (JNotifyPane.showCustomDialog(this, login, "Open Admin Service", JNotifyPane.OK_CANCEL) != 1) return;
        String server = login.getServer();
        // An empty or null server ends the action silently, with no error shown.
        if (server == null || server.length() < 1) return;
        String user = login.getUser();
        // Without a user the password and provider are passed as null too: a null user gives
        // setConfigService(server, null, null, null), whatever the other fields hold.
        String pass = user != null ? login.getPass() : null;
        String provider = user != null ? login.getProvider() : null;
        try {
            setConfigService(server, user, pass, provider);
        } catch (RuntimeWrappedException e) {
            JNotifyPane.showMessageDialog(this, "Can't login to Admin Service: " + server + "\n" + e.getMessage(),
                                          "Admin Service Error", JNotifyPane.ERROR_MESSAGE);
        }
    }
}
