/*
 * Builds the SOAP Spy window: a spy panel in the centre, a toolbar with a start/stop toggle and a
 * remove-call button, and Spy and Call menus, plus a Help menu when the tool runs on its own. main
 * parses long options and either prints the version or help and exits, or sets the standalone
 * flag, builds the frame, applies any port and shows it. The toggle, the Start and Stop items and
 * startSpy are kept in step, and each forwards the running state to the panel. The proxy port
 * lives in static methods of JSpyPanel. Exiting disposes the frame but ends the JVM only in
 * standalone mode.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.ToolStyle;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;

public class JSpyFrame extends JFrame {
    private static final String TOOLNAME = "JSpyFrame";
    /**
     * Set only by main, before the frame is built. The constructor reads it to add the Help menu,
     * and performExit reads it to decide whether to call System.exit. Being static, it applies to
     * every frame in the JVM.
     */
    private static boolean standalone = false;

    private JSpyPanel spyPanel;
    private JSeparator jSeparator;
    private JMenuItem stopSpyMenuItem;
    private JMenuItem callRemoveMenuItem;
    private JButton callRemoveButton;
    private JMenu callMenu;
    private JMenuItem startSpyMenuItem;
    private JLabel sepLabel;
    private JMenuBar menuBar;
    private JToggleButton startButton;
    private JMenuItem exitMenuItem;
    private JMenu spyMenu;
    private JToolBar iconToolBar;
    private JMenuItem proxyPortMenuItem;

    public JSpyFrame() {
        spyPanel = new JSpyPanel();

        //Set frame icon
        setIconImage(Toolkit.getDefaultToolkit().createImage(
            this.getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/SOAPSpyStartIcon.gif")));

        // The panel goes in the centre first. initComponents then adds the toolbar to the north
        // and creates menuBar, which the Help block below needs, so that block must stay after
        // this call.
        getContentPane().add(spyPanel, BorderLayout.CENTER);
        initComponents();

        if (standalone == true) {
            JMenuItem aboutItem = new JMenuItem();
            aboutItem.setMnemonic('a');
            aboutItem.setText("About");
            aboutItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JNotifyPane.showMessageDialog(JSpyFrame.this,
                        "Soap Spy Tool\n\n" + Version.getVersionDescription() + "\n\n" +
                        Version.getCopyright(), "About Soap Spy Tool", 2);
                }
            });

            JMenu helpMenu = new JMenu();
            helpMenu.setMnemonic('h');
            helpMenu.setText("Help");
            helpMenu.add(aboutItem);

            // Appended last, so Help sits to the right of the Spy and Call menus.
            menuBar.add(helpMenu);
        }

        // The frame starts in the stopped state: only Start Spying is enabled, which matches the
        // unselected toggle.
        startSpyMenuItem.setEnabled(true);
        stopSpyMenuItem.setEnabled(false);

        // The menu item and the button share the panel's remove action, so enabling or disabling
        // that action updates both.
        callRemoveMenuItem.setAction(spyPanel.getCallRemove());
        callRemoveButton.setAction(spyPanel.getCallRemove());
        // setAction copies the action's name onto the button, so the text is cleared afterwards to
        // leave only the toolbar icon; swapping these two lines would bring the text back.
        callRemoveButton.setText("");
    }

    private static void help() {
        System.out.println("GUI tool for spying SOAP conversation.");
        System.out.println();
        System.out.println(" --port - proxy port number");
        System.out.println("          4444 by default");
        System.out.println();
        System.out.println(" --help - this help screen");
        System.out.println(" --version - version of this tool");
    }

    /**
     * Each option maps to the character that main's switch tests: h, v and p. Only port uses the
     * has-argument value 2, while help and version use 0.
     */
    private static LongOpt[] createLongOpts() {
        LongOpt[] longopts = {
            new LongOpt("help", 0, null, 'h'),
            new LongOpt("version", 0, null, 'v'),
            new LongOpt("port", 2, null, 'p')
        };

        return longopts;
    }

    private static void printVersion() {
        System.out.println();
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    //Main entry point for standalone mode
    public static void main(String[] args) {
        ToolStyle.setupLookAndFeel();

        try {
            // An empty short-option string means only the three long options are recognised.
            Getopt getopt = new Getopt(TOOLNAME, args, /* shortopts: */ "", createLongOpts());

            args = getopt.includeArgFiles();

            boolean doVersion = false;
            boolean doHelp = false;

            String portString = null;

            int option;

            // getopt returns -1 once the options are used up. A missing value prints a notice and
            // parsing goes on. An unknown option, or any unexpected result, ends the process with
            // status 1.
            while ((option = getopt.getopt()) != -1) {
                switch (option) {
                case ':':
                    System.out.println("Value is required for option " + (char) getopt.getOptopt());

                    break;

                case '?':
                    System.exit(1);

                    break;

                case 'h':
                    doHelp = true;

                    break;

                case 'v':
                    doVersion = true;

                    break;

                case 'p':
                    portString = getopt.getOptarg();

                    break;

                default:
                    System.exit(1);
                }
            }

            // Version is checked before help, so when both flags are given only the version is
            // printed. Either path exits with status 1 without opening a window.
            if (doVersion) {
                printVersion();
                System.exit(1);
            }

            if (doHelp) {
                help();
                System.exit(1);
            }

            // Must come before the constructor call, which reads the flag.
            standalone = true;

            JSpyFrame frame = new JSpyFrame();

            // A non-numeric value such as --port=abc throws NumberFormatException here. The catch
            // below prints the stack trace and exits with status 1 before the frame is shown.
            if (portString != null) {
                int portNumber = Integer.parseInt(portString);

                frame.setPort(portNumber);
            }

            frame.show();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Brings both menu items and the toggle into line with start, then passes the state to the
     * panel. It is called from the menu items and from the toggle's item listener.
     */
    public void startSpy(boolean start) {
        if (start) {
            startSpyMenuItem.setEnabled(false);
            stopSpyMenuItem.setEnabled(true);

            // setSelected fires the toggle's item listener, which calls startSpy again with the
            // same flag. In that nested call the button already matches, so this branch is skipped
            // and the recursion stops after one level.
            if (!(startButton.isSelected())) {
                startButton.setSelected(true);
            }

            spyPanel.startSpy(true);
        } else {
            startSpyMenuItem.setEnabled(true);
            stopSpyMenuItem.setEnabled(false);

            if (startButton.isSelected()) {
                startButton.setSelected(false);
            }

            spyPanel.startSpy(false);
        }
    }

    /**
     * The port is held statically in JSpyPanel, so every frame reads and writes the same value.
     */
    public int getPort() {
        return JSpyPanel.getPort();
    }

    public void setPort(int portNumber) {
        JSpyPanel.setPort(portNumber);
    }

    private void initComponents() {
        iconToolBar = new JToolBar();
        startButton = new JToggleButton();
        sepLabel = new JLabel();
        callRemoveButton = new JButton();
        menuBar = new JMenuBar();
        spyMenu = new JMenu();
        startSpyMenuItem = new JMenuItem();
        stopSpyMenuItem = new JMenuItem();
        proxyPortMenuItem = new JMenuItem();
        jSeparator = new JSeparator();
        exitMenuItem = new JMenuItem();
        callMenu = new JMenu();
        callRemoveMenuItem = new JMenuItem();

        setTitle("SOAP Spy");
        addWindowListener(new JSpyFrame$2(this));

        startButton.setIcon(new ImageIcon(getClass().getResource(
                "/com/garnetor/wasp/tools/soapspy/resource/SOAPSpyStartIcon.gif")));
        startButton.setToolTipText("Start/Stop Spying");
        // Keeps the toggle at most 23 by 23 pixels inside the toolbar.
        startButton.setMaximumSize(new Dimension(23, 23));
        // Clicking the toggle flips its selection, and the listener passes the new state to
        // startSpy, which then syncs the menu items.
        startButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                startButtonItemStateChanged(evt);
            }
        });

        iconToolBar.add(startButton);

        // A label of three spaces serves as a gap between the two toolbar buttons.
        sepLabel.setText("   ");
        iconToolBar.add(sepLabel);

        callRemoveButton.setIcon(new ImageIcon(
                getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_remove.gif")));
        iconToolBar.add(callRemoveButton);

        getContentPane().add(iconToolBar, BorderLayout.NORTH);

        spyMenu.setMnemonic('s');
        spyMenu.setText("Spy");

        startSpyMenuItem.setMnemonic('a');
        startSpyMenuItem.setText("Start Spying");
        startSpyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startSpyMenuItemActionPerformed(evt);
            }
        });

        spyMenu.add(startSpyMenuItem);

        stopSpyMenuItem.setMnemonic('o');
        stopSpyMenuItem.setText("Stop Spying");
        stopSpyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stopSpyMenuItemActionPerformed(evt);
            }
        });

        spyMenu.add(stopSpyMenuItem);

        proxyPortMenuItem.setMnemonic('p');
        proxyPortMenuItem.setText("Proxy Port ...");
        proxyPortMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                proxyPortMenuItemActionPerformed(evt);
            }
        });

        spyMenu.add(proxyPortMenuItem);

        spyMenu.add(jSeparator);

        exitMenuItem.setMnemonic('e');
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });

        spyMenu.add(exitMenuItem);

        menuBar.add(spyMenu);

        callMenu.setMnemonic('c');
        callMenu.setText("Call");
        callRemoveMenuItem.setMnemonic('r');
        callRemoveMenuItem.setText("Remove Call");
        callMenu.add(callRemoveMenuItem);

        menuBar.add(callMenu);

        setJMenuBar(menuBar);

        pack();
    }

    private void proxyPortMenuItemActionPerformed(ActionEvent evt) {
        proxyPort();
    }

    private void startSpyMenuItemActionPerformed(ActionEvent evt) {
        startSpy(true);
    }

    private void stopSpyMenuItemActionPerformed(ActionEvent evt) {
        startSpy(false);
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        performExit();
    }

    private void startButtonItemStateChanged(ItemEvent evt) {
        startSpy(startButton.isSelected());
    }

    /**
     * Shows an input dialog prefilled with the current port. Cancel returns null and leaves the
     * port alone. Text that is not an integer, such as 44a4, shows an error dialog instead. Only
     * the integer parse is checked before setPort.
     */
    public void proxyPort() {
        try {
            String portString = JNotifyPane.showInputDialog(this,
                "Enter proxy port number: ", "Proxy Port Number", 1, "" + JSpyPanel.getPort());

            if (portString == null) {
                return;
            }

            int portNumber = Integer.parseInt(portString);
            setPort(portNumber);
        } catch (NumberFormatException e) {
            JNotifyPane.showMessageDialog(this,
                "Invalid proxy port number.", "Proxy Port Number Error", 5);
        }
    }

    /**
     * Routes to performExit, the same path as the Exit menu item.
     */
    final void exitForm(WindowEvent evt) {
        performExit();
    }

    /**
     * The frame is always disposed. The JVM is ended only when main created the frame; a frame
     * built any other way leaves the JVM running.
     */
    protected void performExit() {
        dispose();

        if (standalone) {
            System.exit(0);
        }
    }
}
