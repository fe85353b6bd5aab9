/*
 * Hosts the authorization policy editor in a top-level window and, through main, runs it as a
 * standalone command-line tool. The frame wraps a JAuthorizationPolicyPanel and adds its own File
 * menu and toolbar. It then appends the panel's menus and toolbars, and the panel decides which of
 * those are visible. To open a policy, the frame gathers a file name or login data through a
 * chooser or dialog and hands it to the panel's setPolicyFile or setPolicyService. Closing goes
 * through the panel's queryOnExit before the process exits, and the static standalone flag must be
 * set before construction for the Help menu to appear.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.ToolStyle;
import com.garnetor.wasp.tools.common.ui.CustomFileFilter;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;
import com.ixretia.wasp.bc.SysServices;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;

/**
 * GUI display of server authorization policies, container for
 * JAuthorizationPolicyPanel
 */
public class JAuthorizationPolicy extends javax.swing.JFrame {
    /**
     * Read only by the constructor. main sets it to true before building the frame, so only frames
     * built after that get the Help menu with the About item.
     */
    private static boolean standalone = false;
    private static final String TOOLNAME = "AuthPolicy";
    /**
     * Created with the frame and placed in the content center before initComponents adds the
     * toolbar panel at the north.
     */
    private JAuthorizationPolicyPanel authorizationPolicyPanel = new JAuthorizationPolicyPanel();

    public JAuthorizationPolicy() {
        // The icon is loaded from the classpath, so the resource must be packaged beside these
        // classes.
        setIconImage(Toolkit.getDefaultToolkit().createImage(
                this.getClass().getResource(
                        "/com/garnetor/wasp/tools/security/resource/user.gif")));

        getContentPane().add(authorizationPolicyPanel, BorderLayout.CENTER);
        // Must run before the two loops below, because it creates menuBar and toolPanel. It also
        // adds the File menu first, so the panel's menus land to its right.
        initComponents();
        JMenu[] menus = authorizationPolicyPanel.getMenu();
        for (int i = 0; i < menus.length; i++) {
            // The panel returns the menus of both its tabs. Its synchControls hides those of the
            // tab not shown, so all of them can be added here at once.
            menuBar.add(menus[i]);
        }
        // Appended after the panel's menus, so Help ends up as the last menu on the bar.
        if (standalone) {
            JMenuItem aboutItem = new JMenuItem();
            {
                aboutItem.setMnemonic('a');
                aboutItem.setText("About");
                aboutItem.addActionListener(new ActionListener() {
                    @Override
					public void actionPerformed(ActionEvent evt) {
                        JNotifyPane.showMessageDialog(JAuthorizationPolicy.this,
                                "Authorization Policy Tool\n\n"
                                        + Version.getVersionDescription()
                                        + "\n\n" + Version.getCopyright(),
                                "About Authorization Policy Tool",
                                JNotifyPane.INFORMATION_MESSAGE);
                    }
                });
            }
            JMenu helpMenu = new JMenu();
            helpMenu.setMnemonic('h');
            helpMenu.setText("Help");
            helpMenu.add(aboutItem);
            menuBar.add(helpMenu);

        }
        JToolBar[] tools = authorizationPolicyPanel.getToolBar();
        for (int i = 0; i < tools.length; i++) {
            // Added to the right of the File toolbar in the left-aligned flow. The panel hides
            // whichever toolbar belongs to the unselected tab.
            toolPanel.add(tools[i]);
        }
    }

    /**
     * A null name is passed on as is, and the panel then reports that the default policy file is
     * used. If loading fails, the panel still refreshes its tabs before the exception reaches the
     * caller.
     */
    public void setPolicyFile(String filename) throws RuntimeWrappedException {
        authorizationPolicyPanel.setPolicyFile(filename);
    }

    /**
     * If login fails, the panel has already reset its policy to empty and set its status label
     * when the exception arrives here.
     */
    public void setPolicyService(String server, String username,
            String password, String provider) throws RuntimeWrappedException {
        authorizationPolicyPanel.setPolicyService(server, username, password,
                provider);
    }

    private static void help() {
        System.out
                .println("GUI tool for edititng authorization policy file.");
        System.out.println();

        System.out.println(" --file - authorization policy file");
        System.out.println();

        System.out.println(" --help - this help screen");
        System.out.println(" --version - version of this tool");
    }

    /**
     * Maps each long option to the character that main's switch handles. Since main passes an
     * empty short-option string, these long names are the options it works with.
     */
    private static LongOpt[] createLongOpts() {
        // has_arg: 0 = no argument, 2 = optional argument
        LongOpt[] longopts = new LongOpt[4];

        longopts[0] = new LongOpt("gui", 0, null, 'g');
        longopts[1] = new LongOpt("help", 0, null, 'h');
        longopts[2] = new LongOpt("version", 0, null, 'v');
        longopts[3] = new LongOpt("file", 2, null, 'f');
        return longopts;
    }

    private static void printVersion() {
        System.out.println();
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    /**
     * Parses options, then prints the version or help and exits with status 1, or builds the
     * frame, loads the policy file and shows it. With no --file option, policyFile stays null and
     * the panel falls back to its default-file message.
     */
    public static void main(String args[]) {
        // Set before the frame is constructed so that the constructor adds the Help menu.
        standalone = true;
        ToolStyle.setupLookAndFeel();

        try {
            Getopt g = new Getopt(TOOLNAME, args, "", createLongOpts());
            args = g.includeArgFiles();
            int c;
            boolean doVersion = false;
            boolean doHelp = false;
            String policyFile = null;

            while ((c = g.getopt()) != -1) {
                switch (c) {
                case 'v':
                    doVersion = true;
                    break;
                case 'h':
                    doHelp = true;
                    break;
                case 'f':
                    policyFile = g.getOptarg();
                    break;
                case 'g':
                    break;
                // A missing value only prints a message. Parsing continues and the window still
                // opens.
                case ':':
                    System.out.println("Value is required for option "
                            + (char) g.getOptopt());
                    break;
                // An unknown option, or any code not handled above, ends the process with status 1
                // before any window is built.
                case '?':
                    System.exit(1);
                default:
                    System.exit(1);
                }
            }
            // Checked before help, so when both options are given only the version is printed.
            if (doVersion) {
                printVersion();
                System.exit(1);
            }

            if (doHelp) {
                help();
                System.exit(1);
            }

            // create start frame
            JAuthorizationPolicy frame = new JAuthorizationPolicy();
            // A failed load is swallowed here. The panel has already set its status to say the
            // policy is not available and refreshed its tabs, so the window still opens.
            try {
                frame.setPolicyFile(policyFile);
            } catch (RuntimeWrappedException e) { // empty policy
            }
            frame.show();
        } catch (RuntimeWrappedException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Creates every widget field declared below and builds the File toolbar and File menu, then
     * packs the frame. The constructor depends on menuBar and toolPanel being set when this
     * returns.
     */
    private void initComponents()
    {

        toolPanel = new JPanel();
        toolBar = new JToolBar();
        openFileButton = new JButton();
        openServiceButton = new JButton();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openFileMenuItem = new JMenuItem();
        openIServiceMenuItem = new JMenuItem();
        jSeparator1 = new JSeparator();
        refreshMenuItem = new JMenuItem();
        jSeparator2 = new JSeparator();
        exitMenuItem = new JMenuItem();


        setTitle("Authorization Policy");
        // Swing itself does nothing on close, so the close button goes through exitForm and the
        // panel's empty-entry check instead of closing the window directly.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
			public void windowClosing(WindowEvent evt)
            {
                exitForm();
            }
        });

        // Left-aligned with zero gaps so the File toolbar and the panel's toolbars sit flush side
        // by side.
        toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        toolBar.setName("File");
        openFileButton.setIcon(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/openFile.gif")));
        openFileButton.setToolTipText("Open File ...");
        openFileButton.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                openFileButtonActionPerformed();
            }
        });

        toolBar.add(openFileButton);

        openServiceButton.setIcon(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/openService.gif")));
        openServiceButton.setToolTipText("Open Admin Service ...");
        openServiceButton.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                openServiceButtonActionPerformed();
            }
        });

        toolBar.add(openServiceButton);

        toolPanel.add(toolBar);

        getContentPane().add(toolPanel, BorderLayout.NORTH);

        fileMenu.setMnemonic('f');
        fileMenu.setText("File");
        openFileMenuItem.setMnemonic('f');
        openFileMenuItem.setText("Open File ...");
        openFileMenuItem.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                openFileMenuItemActionPerformed();
            }
        });

        fileMenu.add(openFileMenuItem);

        openIServiceMenuItem.setMnemonic('s');
        openIServiceMenuItem.setText("Open Admin Service ...");
        openIServiceMenuItem.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                openServiceMenuItemActionPerformed();
            }
        });
        fileMenu.add(openIServiceMenuItem);

        fileMenu.add(jSeparator1);

        refreshMenuItem.setMnemonic('r');
        refreshMenuItem.setText("Refresh");
        refreshMenuItem.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                refreshMenuItemActionPerformed();
            }
        });

        fileMenu.add(refreshMenuItem);

        fileMenu.add(jSeparator2);

        exitMenuItem.setMnemonic('x');
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                exitMenuItemActionPerformed();
            }
        });

        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        setJMenuBar(menuBar);

        pack();
    }

    /**
     * Reloads both tabs from the panel's helper, whichever tab is selected.
     */
    private void refreshMenuItemActionPerformed()
    {
    	authorizationPolicyPanel.updateContent();
    }

    private void openServiceButtonActionPerformed()
    {
    	openService();
    }

    private void openServiceMenuItemActionPerformed()
    {
    	openService();
    }

    private void openFileButtonActionPerformed()
    {
        openFile();
    }

    private void openFileMenuItemActionPerformed()
    {
        openFile();
    }

    private void exitMenuItemActionPerformed()
    {
        // Exits only when the panel agrees. If the user declines the confirmation, the menu item
        // leaves everything as it was.
        if(authorizationPolicyPanel.queryOnExit())
        {
        	dispose();
        	System.exit(0);
        }
    }

    /** Exit the Application */
    final void exitForm()
    {
        // Same check as the Exit menu item. It is reached from the window's close button because
        // the default close operation is disabled.
        if(authorizationPolicyPanel.queryOnExit())
        {
            dispose();
            System.exit(0);
        }
    }

    /**
     * Carries the last chosen file, or a starting directory, from one openFile call to the next.
     * It stays null until a file is chosen or a configured location is found, so the first-use
     * lookup repeats until then.
     */
    private File lastOpenedFile = null;
    private JButton openFileButton;
    private JButton openServiceButton;
    private JMenuItem openFileMenuItem;
    private JMenuBar menuBar;
    private JMenuItem exitMenuItem;
    private JMenuItem refreshMenuItem;
    private JMenuItem openIServiceMenuItem;
    private JToolBar toolBar;
    private JPanel toolPanel;
    private JSeparator jSeparator2;
    private JSeparator jSeparator1;
    private JMenu fileMenu;

    /**
     * Opens a file chooser filtered to policy files, starting where the last choice left off. If
     * the user approves, it remembers the choice and loads it through setPolicyFile.
     */
    private void openFile()
    {
        JFileChooser chooser = new JFileChooser();
        CustomFileFilter filter = new CustomFileFilter(new String[]{"policy"},
                "Ixretia Server Policy File");
        chooser.addChoosableFileFilter(filter);
        // First use: seed the chooser from system properties instead of the working directory.
        if (lastOpenedFile == null)
        {
            // first usage, try set default directory to "wasp.location"
            String waspLoc = System.getProperty("wasp.location", null);
            if (waspLoc != null)
            {
                // Makes sure exactly one separator precedes "conf": "/opt/wasp" becomes
                // "/opt/wasp/conf", and "/opt/wasp/" does not get a doubled separator.
                if (!waspLoc.endsWith(File.separator))
                {
                    waspLoc += File.separator;
                }
                File waspDir = new File(waspLoc + "conf");
                chooser.setCurrentDirectory(waspDir);
                // Storing a directory sends the next call through the isDirectory branch below.
                lastOpenedFile=waspDir;
            }
            // set default Authorization Policy File, if possible
            if (System.getProperty("wasp.policy.xml.file")!=null)
            {
                try {
                    File defaultFile = new File(System.getProperty("wasp.policy.xml.file")); //NOI18N
                    // The default policy file replaces the conf directory as the remembered choice
                    // only if it exists. Any exception from building or checking it is ignored,
                    // and the directory setting stays.
                    if (defaultFile.exists())
                    {
                        lastOpenedFile = defaultFile;
                        chooser.setSelectedFile(lastOpenedFile);
                    }
                } catch (Exception ignore) {
                    // ignore problem
                }
            }
        } else if (lastOpenedFile.isDirectory())
        {
            // Later calls open in the remembered directory when no file has been chosen yet.
            chooser.setCurrentDirectory(lastOpenedFile);
        } else
        {
            // Otherwise the file chosen last time is preselected, which also puts the chooser in
            // that file's folder.
            chooser.setSelectedFile(lastOpenedFile);
        }

        int returnValue = chooser.showOpenDialog(this);
        // A cancel leaves lastOpenedFile unchanged, so the next dialog starts at the same place.
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            lastOpenedFile = chooser.getSelectedFile();
            // The choice is remembered before loading, so a file that fails to load is still
            // preselected next time.
            setPolicyFile(chooser.getSelectedFile().toString());
        }
    }

    /**
     * Asks for server and login data in a dialog, fills in a security provider by lookup when none
     * was given, and hands everything to setPolicyService. Errors are shown in dialogs rather than
     * thrown.
     */
    private void openService()
    {
        final JAdminServiceLoginPanel login = new JAdminServiceLoginPanel();
        login.setAllowsAutoDetectSecurityProvider(true);
        int resultValue = JNotifyPane.showCustomDialog(this, login,
                "Open Policy Management Service", JNotifyPane.OK_CANCEL);
        // Any dialog result other than 1, which is treated as confirmation, ends here without
        // changing the policy.
        if (resultValue != 1)
        {
            return;
        }
        String server = login.getServer();
        // A null or empty server ends the call silently.
        if (server == null || server.length() < 1)
        {
            return;
        }
        String user = login.getUser();
        // Without a user, pass and provider stay null, which forces the provider autodetection
        // below.
        String pass = user != null ? login.getPass() : null;
        String provider = user != null ? login.getProvider() : null;

        // Also runs when a user was given but the dialog returned no provider.
        if (provider == null) {
            try {
                String[] providers = SysServices
                        .getAnRequirementsForEndpoint(server,
                                "Policy Management");
                // Only the first requirement reported for the endpoint is used. A null or empty
                // result leaves provider null.
                if (providers != null && providers.length > 0) {
                    provider = providers[0];
                }
            } catch (WebServiceLookupException e) {
                // A lookup failure is reported, but the login below is still attempted with a null
                // provider.
                JNotifyPane.showMessageDialog(this,
                        "Can't autodetect security requirements: " + server + "\n"
                                + e.getMessage(),
                        "Policy Management Service Lookup Error",
                        JNotifyPane.ERROR_MESSAGE);
            }
        }

        try
        {
            // On failure the panel has already reset its policy to empty and updated its status;
            // the dialog only shows the message.
            setPolicyService(server, user, pass, provider);
        } catch (RuntimeWrappedException e)
        {
            // open refused
            JNotifyPane.showMessageDialog(this,
                    "Can't login to Admin Service: " + server + "\n"
                            + e.getMessage(),
                    "Policy Management Service Error",
                    JNotifyPane.ERROR_MESSAGE);
        }
    }

}
