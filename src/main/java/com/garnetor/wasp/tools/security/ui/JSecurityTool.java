/*
 * Wraps a JSecurityToolPanel in a window that has a File menu and a toolbar for opening a
 * configuration from an XML file or from an admin service, refreshing it, and exiting. The
 * constructor builds the panel first and then the frame's own menu bar and toolbar. Only after
 * that does it append the panel's menus and toolbars, so the File menu and the open buttons come
 * first. Every load request, whether it comes from a button, a menu item or main, goes through
 * setConfigFile or setConfigService to the panel. A failure from the file or service dialogs is
 * shown in an error box.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.ToolStyle;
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
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Version;

/**
 * Security tool. Has very own basic window with menu bar
 */ 
public class JSecurityTool extends JFrame {
    
    /**
     * Read once, in the constructor, to decide whether to add a Help menu; main sets it before
     * building its frame. It is static and never reset, so any frame built later in the same JVM
     * also gets the Help menu.
     */
    private static boolean standalone = false;
    
    private JSecurityToolPanel securityToolPanel;
    
    private JButton          openFileButton;
    private JButton          openServiceButton;    
    private JMenuItem        openFileMenuItem;
    private JMenuBar         menuBar;
    private JMenuItem        exitMenuItem;
    private JMenuItem        refreshMenuItem;
    private JMenuItem        openIServiceMenuItem;    
    private JToolBar         toolBar;
    private JPanel           toolPanel;
    private JSeparator       jSeparator2;
    private JSeparator       jSeparator1;
    private JMenu            fileMenu;    

    public JSecurityTool() {
        this.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/com/garnetor/wasp/tools/security/resource/property.gif")));
                
        securityToolPanel = new JSecurityToolPanel();
        getContentPane().add(securityToolPanel,BorderLayout.CENTER);

        // Must run before the loops below, because it creates menuBar and toolPanel, which they
        // fill.
        initComponents();

        // The panel's menus are appended after File, so File stays leftmost, followed by the menus
        // of the policy tab and then those of the settings tab.
        JMenu menus[] = securityToolPanel.getMenu();
        for (int i=0;i<menus.length;i++) {
            menuBar.add(menus[i]);
        }
                
        // Added after the panel's menus, so Help ends up last on the bar.
        if (standalone) {
            JMenuItem aboutItem = new JMenuItem();
            aboutItem.setMnemonic('a');
            aboutItem.setText("About");
            aboutItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JNotifyPane.showMessageDialog(JSecurityTool.this, 
                                     "Security Tool\n\n"
                                     + Version.getVersionDescription()
                                     + "\n\n"
                                     + Version.getCopyright(), 
                                     "About Security Tool",
                                      JNotifyPane.INFORMATION_MESSAGE);
                }
            });

            JMenu helpMenu = new JMenu();
            helpMenu.setMnemonic('h');
            helpMenu.setText("Help");
            helpMenu.add(aboutItem);
            menuBar.add(helpMenu);
        }
    
        // Each toolbar goes into toolPanel after the frame's own open toolbar, laid out left to
        // right by its FlowLayout.
        JToolBar tools[] = securityToolPanel.getToolBar();
        for (int i=0;i<tools.length;i++) {
            toolPanel.add(tools[i]);
        }        
    }

    /**
     * Passes straight through to the panel, which sets its status label and refreshes both tabs
     * before any RuntimeWrappedException reaches the caller.
     */
    public void setConfigFile(String filename) throws RuntimeWrappedException {
        securityToolPanel.setConfigFile(filename);
    }
    
    /**
     * Same pass-through as setConfigFile, with the admin service credentials passed unchanged.
     */
    public void setConfigService(String server, String username, String password, String provider) throws RuntimeWrappedException {
        securityToolPanel.setConfigService(server,username,password,provider);    
    }
        
    public static void main(String args[]) {
        standalone = true;
        ToolStyle.setupLookAndFeel();        
        JSecurityTool frame = new JSecurityTool();
        try {
            // The initial load passes a null file name, and a RuntimeWrappedException is ignored
            // so the window still opens; by then the panel has already shown its "not available"
            // status.
            frame.setConfigFile(null);
        } catch (RuntimeWrappedException e) {}
        frame.show();
    }

        
    private void initComponents() {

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

        setTitle("Security Tool");
        // Closing the window does nothing by itself, so it always goes through exitForm, which
        // disposes the frame and ends the JVM.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // Left alignment with zero gaps keeps the toolbars flush against the left edge and against
        // each other.
        toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        openFileButton.setIcon(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/openFile.gif")));
        openFileButton.setToolTipText("Open File ...");
        openFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openFileButtonActionPerformed(evt);
            }
        });

        toolBar.add(openFileButton);

        openServiceButton.setIcon(new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/openService.gif")));
        openServiceButton.setToolTipText("Open Admin Service ...");
        openServiceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openServiceButtonActionPerformed(evt);
            }
        });

        toolBar.add(openServiceButton);

        toolPanel.add(toolBar);

        getContentPane().add(toolPanel, BorderLayout.NORTH);

        fileMenu.setMnemonic('f');
        fileMenu.setText("File");
        openFileMenuItem.setMnemonic('f');
        openFileMenuItem.setText("Open File ...");
        openFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openFileMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(openFileMenuItem);

        openIServiceMenuItem.setMnemonic('s');
        openIServiceMenuItem.setText("Open Admin Service ...");
        openIServiceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openIServiceMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(openIServiceMenuItem);

        fileMenu.add(jSeparator1);

        refreshMenuItem.setMnemonic('r');
        refreshMenuItem.setText("Refresh");
        refreshMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                refreshMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(refreshMenuItem);

        fileMenu.add(jSeparator2);

        exitMenuItem.setMnemonic('x');
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        setJMenuBar(menuBar);

        // Sizes the frame from the preferred sizes of the components present at this point.
        pack();
    }

    private void openFileButtonActionPerformed(ActionEvent evt) {
        // The toolbar button and the File menu item both lead to openFile, so they behave
        // identically.
        openFile();
    }

    private void refreshMenuItemActionPerformed(ActionEvent evt) {
        // Does not reload the configuration; it asks the panel to update both tabs' content and to
        // resync their controls.
        securityToolPanel.updateContent();
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        // Same shutdown as exitForm: dispose the frame, then end the JVM with status 0.
        dispose();
        System.exit(0);
    }

    private void openIServiceMenuItemActionPerformed(ActionEvent evt) {
        // The menu item and the toolbar button share openService.
        openService();    
    }

    private void openServiceButtonActionPerformed(ActionEvent evt) {
        openService();
    }

    private void openFileMenuItemActionPerformed(ActionEvent evt) {
        openFile();
    }

    /** Exit the Application */
    final void exitForm(WindowEvent evt) {
        // Invoked from windowClosing; with DO_NOTHING_ON_CLOSE set, this is the only effect of
        // closing the window.
        dispose();
        System.exit(0);
    }

    
    private void openFile() {
        JFileChooser chooser = new JFileChooser();
        // Adds an XML choice next to the chooser's default filter, so the user can still switch to
        // any file type.
        CustomFileFilter filter = new CustomFileFilter (new String[] {"xml"}, "XML Files");
        chooser.addChoosableFileFilter(filter);
        int returnValue = chooser.showOpenDialog(this);
        // A cancelled or failed dialog returns with the current configuration unchanged.
        if (returnValue != JFileChooser.APPROVE_OPTION) return;
        // The selected file as a full path string, which is also the text shown in the error
        // message.
        String configFile = chooser.getSelectedFile().toString();
        try {
            setConfigFile(configFile);
        } catch (RuntimeWrappedException e) {
            // The panel has already set its status label and refreshed the tabs; this only reports
            // the cause.
            JNotifyPane.showMessageDialog(this, "Can't open config file: \n" + configFile + "\n" + e.getMessage(), "File Open Error", JNotifyPane.ERROR_MESSAGE);    
        }
    }
        
    private void openService() {
        JAdminServiceLoginPanel login = new JAdminServiceLoginPanel();        
        // The panel code treats a result of 1 as confirmation. Any other result cancels.
        int  resultValue = JNotifyPane.showCustomDialog(this, login, "Open Admin Service", JNotifyPane.OK_CANCEL);
        if (resultValue != 1) return;            
        String server = login.getServer();                
        // A null or empty server aborts silently, with no error dialog and no change to the
        // configuration.
        if (server == null || server.length() < 1) {                 
            return;
        }
        String user = login.getUser();
        // With no user name, the password and provider are not read, so setConfigService gets null
        // for all three credentials.
        String pass = user !=null?login.getPass():null;
        String provider = user !=null?login.getProvider():null;

        try {
            setConfigService(server, user, pass, provider);
        } catch (RuntimeWrappedException e) {
            // As with files, the panel has already updated its status label before this dialog
            // appears.
            JNotifyPane.showMessageDialog(this, "Can't login to Admin Service: " + server + "\n" + e.getMessage(), "Admin Service Error", JNotifyPane.ERROR_MESSAGE);
        }
    }
}
