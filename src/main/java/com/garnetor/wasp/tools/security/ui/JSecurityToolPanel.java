/*
 * Shows an authorization policy tab and a providers tab, with an optional status label at the
 * bottom, inside a host that has no window of its own. It gathers the sub-panels' menus and
 * toolbars once, at construction, for the host to install through getMenu and getToolBar. Loading
 * from a file or an admin service sets the status text and refreshes both tabs in a finally block
 * even when the load fails, then rethrows the RuntimeWrappedException. Each tab change calls
 * synchControls, which hides the unselected tab's controls and syncs the selected one's.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Security tool. Does not have own window
 */ 
public class JSecurityToolPanel extends JPanel {
        
    /**
     * Filled once by initControls, policy panel entries before settings panel entries, and never
     * rebuilt.
     */
    JMenu     menus[];
    JToolBar  tools[];
        
    private JTabbedPane tabbedPane;
    private JAuthorizationPolicyPanel authorizationPolicyPanel;
    private JLabel statusLabel;
    private JSecuritySettingsPanel securitySettingsPanel;
        
    public JSecurityToolPanel() {        
        this(true);
    }

    /**
     * With status false the label is never added to the layout, but setConfigFile and
     * setConfigService still update its text.
     */
    public JSecurityToolPanel(boolean status) {        
        // Creates the sub-panels that initControls then reads menus and toolbars from, so this
        // order is required.
        initComponents();                
        initControls();
                
        tabbedPane.addChangeListener(new ChangeListener() { 
            public void stateChanged(ChangeEvent e) {
                synchControls(); 
            }
        });
        if (status) {
            add(statusLabel, BorderLayout.SOUTH);
        }
        // An initial sync so the controls match the first selected tab before any change event
        // fires.
        synchControls();
    }
                
    public void setConfigFile(String filename)  {
        try {
            // Only the settings panel receives a file; the policy panel is not given one.
            securitySettingsPanel.setConfigFile(filename);                        
            statusLabel.setText("config "+filename);
        } catch (RuntimeWrappedException e) {
            statusLabel.setText("config not available ...");
            // The status label changes before the exception is rethrown, so callers see the
            // updated text in any error dialog.
            throw e;
        } finally {
            // Runs on success and on failure alike, so both tabs always show the state left after
            // the attempt.
            updateContent();
        }
    }
        
    public void setConfigService(String server, String username, String password, String provider) {
        try {
            securitySettingsPanel.setConfigService(server,username,password,provider);
            // Runs only if the settings call succeeded; if that call throws, the policy panel
            // keeps its previous service.
            authorizationPolicyPanel.setPolicyService(server, username, password, provider);                        
            statusLabel.setText("config @ "+server);
        } catch (RuntimeWrappedException e) {
            statusLabel.setText("config not available ...");
            throw e;
        } finally {
            updateContent();
        }
    }

    /**
     * Hiding every unselected panel first and then syncing the selected one leaves exactly one
     * panel active; if no tab is selected, both are hidden.
     */
    public void synchControls() {
        Component selected = tabbedPane.getSelectedComponent();
        if (authorizationPolicyPanel != selected) {authorizationPolicyPanel.hideControls();};
        if (securitySettingsPanel != selected) {securitySettingsPanel.hideControls();};
                        
        if (authorizationPolicyPanel == selected) {authorizationPolicyPanel.synchControls();};
        if (securitySettingsPanel == selected) {securitySettingsPanel.synchControls();};
    }
        
    /** Collects the menus and toolbars of the sub-panels */    
    private void initControls() {
        // A raw Vector joins the two panels' arrays, and toArray with a typed array gives back a
        // real JMenu[].
        Vector menuVector = new Vector();
        JMenu submenus[];
                
        // Menus
        submenus = authorizationPolicyPanel.getMenu(); for (int i=0;i<submenus.length;i++) {menuVector.add(submenus[i]);}
        submenus = securitySettingsPanel.getMenu(); for (int i=0;i<submenus.length;i++) {menuVector.add(submenus[i]);}
        menus = (JMenu[])menuVector.toArray(new JMenu[menuVector.size()]);
                
        // Toolbars
        Vector toolVector = new Vector();
        JToolBar subtools[];
        subtools = authorizationPolicyPanel.getToolBar(); for (int i=0;i<subtools.length;i++) {toolVector.add(subtools[i]);}
        subtools = securitySettingsPanel.getToolBar(); for (int i=0;i<subtools.length;i++) {toolVector.add(subtools[i]);}
        tools = (JToolBar[])toolVector.toArray(new JToolBar[toolVector.size()]);
                
    }
        
    private void initComponents() {

        statusLabel = new JLabel();
        tabbedPane = new JTabbedPane();
        authorizationPolicyPanel = new JAuthorizationPolicyPanel(false);
        securitySettingsPanel = new JSecuritySettingsPanel(false);

        statusLabel.setText("config not available ...");

        setLayout(new BorderLayout());

        // Puts the tab headers below the content.
        tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

        authorizationPolicyPanel.setPreferredSize(new Dimension(417, 312));
        authorizationPolicyPanel.setMinimumSize(new Dimension(267, 137));
        authorizationPolicyPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Authorization Policy", authorizationPolicyPanel);

        securitySettingsPanel.setPreferredSize(new Dimension(478, 527));
        securitySettingsPanel.setMinimumSize(new Dimension(332, 191));
        securitySettingsPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Providers Manager", securitySettingsPanel);

        add(tabbedPane, BorderLayout.CENTER);
    }

    public JMenu[] getMenu() {
        // Returns the internal array itself; the host adds these menus to its own menu bar.
        return menus;
    }
        
    public JToolBar[] getToolBar() {
        return tools;    
    }
            
    public void updateContent() {
        // Refreshes each tab, then resyncs so the visible controls match the new content.
        if (authorizationPolicyPanel != null) authorizationPolicyPanel.updateContent();
        if (securitySettingsPanel != null) securitySettingsPanel.updateContent();
        synchControls();
    }

}
