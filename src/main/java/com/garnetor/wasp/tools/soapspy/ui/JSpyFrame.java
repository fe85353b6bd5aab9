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
import java.awt.event.WindowAdapter;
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

    private static boolean standalone = false;

    public JSpyFrame() {
        super();
        setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/SOAPSpyStartIcon.gif")));
        // The panel is built by its field initializer before this constructor body runs, so it is
        // already usable here; constructing it also creates the proxy and registers this panel as
        // the shared instance if none exists yet.
        getContentPane().add(spyPanel, BorderLayout.CENTER);
        initComponents();
        // The static flag is set by main before construction, so only a frame launched from the
        // command line gets the Help menu and exits the VM on close.
        if (standalone) {
            JMenuItem aboutItem = new JMenuItem();
            {
                aboutItem.setMnemonic('a');
                aboutItem.setText("About");

                aboutItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        JNotifyPane.showMessageDialog(JSpyFrame.this, "Soap Spy Tool\n\n" + Version.getVersionDescription() + "\n\n" + Version.getCopyright(), "About Soap Spy Tool", JNotifyPane.INFORMATION_MESSAGE);
                    }
                });
            }

            JMenu helpMenu = new JMenu();
            {
                helpMenu.setMnemonic('h');
                helpMenu.setText("Help");
            }

            {
                helpMenu.add(aboutItem);
                // The Help menu is appended after initComponents has filled the bar, so it always
                // sits to the right of the Spy and Call menus.
                menuBar.add(helpMenu);
            }
        }


        {
            // Spying starts stopped, so only the start item is enabled; startSpy keeps these two
            // items opposite from then on.
            startSpyMenuItem.setEnabled(true);
            stopSpyMenuItem.setEnabled(false);
            // Both controls share the panel's remove action, so they enable and disable together
            // with the call table selection.
            callRemoveMenuItem.setAction(spyPanel.getCallRemove());
            callRemoveButton.setAction(spyPanel.getCallRemove());
            // The action supplies the text "Remove Call", which is cleared after setAction so the
            // toolbar button shows only the icon.
            callRemoveButton.setText("");
        }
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

    private static LongOpt[] createLongOpts() {
        LongOpt[] longopts = new LongOpt[3];

        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        longopts[1] = new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v');
        // The argument mode 2 makes the port value optional, so "--port" with no value yields a
        // null optarg and the default port stays in force.
        longopts[2] = new LongOpt("port", 2, null, 'p');
        return longopts;
    }

    private static void printVersion() {
        System.out.println();
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    public static void main(String args[]) {
        ToolStyle.setupLookAndFeel();

        try {
            Getopt g = new Getopt(TOOLNAME, args, "", createLongOpts());

            // Options may come from argument files, so the expanded array is what the parser reads
            // from here on.
            args = g.includeArgFiles();
            int c;
            boolean doHelp = false;
            boolean doVersion = false;
            String portString = null;
            while ((c = g.getopt()) != -1) {
                switch (c) {
                    case 'v':
                        {
                            doVersion = true;
                            break;
                        }
                    case 'h':
                        {
                            doHelp = true;
                            break;
                        }
                    case 'p':
                        {
                            portString = g.getOptarg();
                            break;
                        }
                    case ':':
                        {
                            // A missing option value is reported but does not stop startup; the
                            // remaining options are still parsed.
                            System.out.println("Value is required for option " + (char) g.getOptopt());
                            break;
                        }
                    case '?':
                        {
                            System.exit(1);
                            break;
                        }
                    default:
                        {
                            System.exit(1);
                        }
                }
            }

            if (doVersion) {
                printVersion();
                // Version and help print their text and exit with status 1, so neither of them
                // opens the window.
                System.exit(1);
            }
            if (doHelp) {
                help();
                System.exit(1);
            }
            // Must be set before construction, because the constructor reads it to decide on the
            // Help menu and performExit reads it to decide on System.exit.
            standalone = true;
            JSpyFrame M = new JSpyFrame();
            if (portString != null) {
                // A non-numeric port throws NumberFormatException, which is caught below and exits
                // with status 1; the number's range is not checked here.
                int portNumber = Integer.parseInt(portString);
                M.setPort(portNumber);
            }
            // The port is set before the frame is shown and before spying starts, so the first
            // start already listens on it.
            M.show();

        } catch (NumberFormatException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Reachable from the menu items and from the toggle button's item listener; the toggle is only
     * changed when its state differs, and the panel ignores a repeated start or stop, so the
     * listener's call back into this method has no further effect.
     */
    public void startSpy(boolean start) {
        if (start) {
            startSpyMenuItem.setEnabled(false);
            stopSpyMenuItem.setEnabled(true);
            if (!startButton.isSelected())
                startButton.setSelected(true);
            spyPanel.startSpy(true);
        } else {
            startSpyMenuItem.setEnabled(true);
            stopSpyMenuItem.setEnabled(false);
            if (startButton.isSelected())
                startButton.setSelected(false);
            spyPanel.startSpy(false);
        }
    }

    public int getPort() {
        // The port is held statically in the panel, so every frame in the VM shares one value.
        return JSpyPanel.getPort();
    }

    public void setPort(int portNumber) {
        JSpyPanel.setPort(portNumber);
    }

    /**
     * Initialized before the constructor body runs, so the constructor can add it to the content
     * pane before initComponents builds the rest.
     */
    private JSpyPanel spyPanel = new JSpyPanel();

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

        //
        // SOAP Spy
        //

        setTitle("SOAP Spy");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        startButton.setIcon(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/SOAPSpyStartIcon.gif")));
        startButton.setToolTipText("Start/Stop Spying");
        startButton.setMaximumSize(new Dimension(23, 23));

        //
        // occurs even when startButton changes state via Actions
        //
        startButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                startButtonItemStateChanged(evt);
            }
        });

        iconToolBar.add(startButton);

        sepLabel.setText("   ");
        iconToolBar.add(sepLabel);

        callRemoveButton.setIcon(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_remove.gif")));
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
        // pack sizes the window from the preferred sizes, so anything added to the menu bar later,
        // like the Help menu, is not included in that sizing.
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

    public void proxyPort() {
        try {
            // The dialog is prefilled with the current port; Cancel returns null and leaves the
            // port as it was.
            String portString = JNotifyPane.showInputDialog(this, "Enter proxy port number: ", "Proxy Port Number", JNotifyPane.PLAIN_MESSAGE, "" + JSpyPanel.getPort());
            if (portString == null)
                return;
            int portNumber = Integer.parseInt(portString);
            // If spying is running, the panel restarts the proxy so the new port takes effect at
            // once.
            setPort(portNumber);
        } catch (NumberFormatException e) {
            JNotifyPane.showMessageDialog(this, "Invalid proxy port number.", "Proxy Port Number Error", JNotifyPane.ERROR_MESSAGE);
        }
    }

    /**
     * Exit the Application
     */
    final void exitForm(WindowEvent evt) {
        performExit();
    }

    protected void performExit() {
        dispose();
        // An embedded frame only disposes itself; a frame started from main also ends the VM.
        if (standalone)
            System.exit(0);
    }

    private JToolBar iconToolBar;
    private JToggleButton startButton;
    private JLabel sepLabel;
    private JButton callRemoveButton;
    private JMenuBar menuBar;
    private JMenu spyMenu;
    private JMenuItem startSpyMenuItem;
    private JMenuItem stopSpyMenuItem;
    private JMenuItem proxyPortMenuItem;
    private JSeparator jSeparator;
    private JMenuItem exitMenuItem;
    private JMenu callMenu;
    private JMenuItem callRemoveMenuItem;

}
