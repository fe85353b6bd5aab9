/*
 * Lays out up to seven settings sub-panels as tabs that all share one SecurityModuleHelper, and
 * shows only the menus and toolbar of the selected tab. Each constructor follows the same order:
 * build the tabs (all seven, or a subset chosen by a bit mask), collect each tab's first menu and
 * its toolbar, give every tab the shared helper, listen for tab changes, then sync the controls.
 * Loading a configuration from a file or a server goes through the helper, reports the outcome in
 * the status label and refreshes every tab. Sub-panel fields for tabs left out of the mask stay
 * null, and every method checks for that.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.garnetor.util.RuntimeWrappedException;

public class JSecuritySettingsPanel extends JPanel {
    
    /**
     * Bit flags for the show mask of the int constructors; each is a distinct power of two so they
     * can be OR'ed, e.g. MAIN | POLICY = 17 shows only the System and Updateable Policy tabs.
     */
    public static int MAIN       =  1;
    public static int PSTORE     =  2;
    public static int SERIALIZER =  4;
    public static int ACCESS     =  8;
    public static int POLICY     = 16;
    public static int SECURITY   = 32;    
    public static int ENDPOINT   = 64;   
    
    /**
     * Replaced in each constructor by initHelper, which receives this same instance, so every tab
     * reads and writes the one helper that setConfigFile and setConfigService load.
     */
    private SecurityModuleHelper helper = new SecurityModuleHelper();
    /**
     * First menu of each tab that exists, in tab order; filled once by initControls and handed out
     * by getMenu.
     */
    JMenu[] menus;
    /**
     * One toolbar per existing tab, in the same order as menus.
     */
    JToolBar[] tools;
    private JTabbedPane tabbedPane;
    private JSecurityProviderPanel securityProviderPanel;
    private JPropertyPanel pstoreInitializationPanel;
    private JExtendedPropertyPanel updateablePolicyPanel;
    private JLabel statusLabel;
    private JPropertySerializerPanel propertySerializerPanel;
    private JSecurityEndpointPanel securityEndpointPanel;
    private JPropertyPanel mainPanel;
    private JExtendedPropertyPanel accessControllerPanel;
    
    /**
     * Builds all seven tabs and shows the status label.
     */
    public JSecuritySettingsPanel() {
        this(true);
    }
    
    public JSecuritySettingsPanel(boolean status) {
        // Must run before initControls and initHelper, because both read the sub-panel fields that
        // this call creates.
        initComponents();
        initControls();
        initHelper(helper);
        // Re-syncs menus and toolbars on every tab switch so only the newly selected tab's
        // controls are visible.
        tabbedPane.addChangeListener(
            new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                synchControls();
            }
        }
        );
        if(status) this.add(statusLabel, BorderLayout.SOUTH);
        // Initial sync for the first tab, which the tabbed pane selects when it is added.
        synchControls();
    }
    
    /**
     * Builds only the tabs whose flags are set in show, with the status label.
     */
    public JSecuritySettingsPanel(int show) {
        this(show, true);
    }
    
    /**
     * initCustomComponents already places the status label at the south edge, so the status flag
     * here only adds the same label again.
     */
    public JSecuritySettingsPanel(int show, boolean status) {
        initCustomComponents(show);
        initControls();
        initHelper(helper);
        tabbedPane.addChangeListener(
            new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                synchControls();
            }
        }
        );
        if(status) this.add(statusLabel, BorderLayout.SOUTH);
        synchControls();
    }
    
    /**
     * Loads the helper's configuration from a file; the finally block refreshes every tab whether
     * or not loading failed.
     */
    public void setConfigFile(String filename) {
        try {        
            helper.setConfigFile(filename);
            statusLabel.setText("config " + filename);
        } catch (RuntimeWrappedException e) {
            statusLabel.setText("(rwe) config not available ...");
            throw e;
        } finally {
            updateContent();    
        }
    }     
    
    /**
     * Connects the helper to a configuration service; on success the tabs are refreshed twice,
     * once in the try and once in finally.
     */
    public void setConfigService(String server,
        String username,
        String password,
        String provider
    ) {
        try {
            helper.setConfigService(server, username, password, provider);
            updateContent();            
            statusLabel.setText("config @ " + server);
        } catch (RuntimeWrappedException e) {
            helper.setConfigEmpty();
            statusLabel.setText("(rwe) config not available ...");
            throw e;
        } catch(RuntimeException e) {
            helper.setConfigEmpty();
            statusLabel.setText("(rwe) policy not available ...");
            throw new RuntimeWrappedException(
                "Non Specific Error, Login failed: \n" +
                e.getMessage());
        } finally {
            updateContent();
        }
    }    
    
    /**
     * Works in two passes: first hide the menus and toolbar of every existing tab that is not
     * selected, then show and refresh the selected one. With no tabs the selection is null, so
     * nothing is shown.
     */
    public void synchControls() {
        Component selected = tabbedPane.getSelectedComponent();
        if(mainPanel != selected && mainPanel != null) setVisible(mainPanel.getMenu(), mainPanel.getToolBar(), false);
        if(pstoreInitializationPanel != selected && pstoreInitializationPanel != null) setVisible(pstoreInitializationPanel.getMenu(), pstoreInitializationPanel.getToolBar(), false);
        if(propertySerializerPanel != selected && propertySerializerPanel != null) setVisible(propertySerializerPanel.getMenu(), propertySerializerPanel.getToolBar(), false);
        if(accessControllerPanel != selected && accessControllerPanel != null) setVisible(accessControllerPanel.getMenu(), accessControllerPanel.getToolBar(), false);
        if(updateablePolicyPanel != selected && updateablePolicyPanel != null) setVisible(updateablePolicyPanel.getMenu(), updateablePolicyPanel.getToolBar(), false);
        if(securityProviderPanel != selected && securityProviderPanel != null) setVisible(securityProviderPanel.getMenu(), securityProviderPanel.getToolBar(), false);
        if(securityEndpointPanel != selected && securityEndpointPanel != null) setVisible(securityEndpointPanel.getMenu(), securityEndpointPanel.getToolBar(), false);
        
        if(mainPanel == selected && mainPanel != null) {
            setVisible(mainPanel.getMenu(), mainPanel.getToolBar(), true);
            mainPanel.updateContent();
        }
        if(pstoreInitializationPanel == selected && pstoreInitializationPanel != null) {
            setVisible(pstoreInitializationPanel.getMenu(), pstoreInitializationPanel.getToolBar(), true);
            pstoreInitializationPanel.updateContent();
        }
        if(propertySerializerPanel == selected && propertySerializerPanel != null) {
            setVisible(propertySerializerPanel.getMenu(), propertySerializerPanel.getToolBar(), true);
            propertySerializerPanel.updateContent();
        }
        if(accessControllerPanel == selected && accessControllerPanel != null) {
            setVisible(accessControllerPanel.getMenu(), accessControllerPanel.getToolBar(), true);
            accessControllerPanel.updateContent();
        }
        if(updateablePolicyPanel == selected && updateablePolicyPanel != null) {
            setVisible(updateablePolicyPanel.getMenu(), updateablePolicyPanel.getToolBar(), true);
            updateablePolicyPanel.updateContent();
        }
        if(securityProviderPanel == selected && securityProviderPanel != null) {
            setVisible(securityProviderPanel.getMenu(), securityProviderPanel.getToolBar(), true);
            securityProviderPanel.updateContent();
        }
        if(securityEndpointPanel == selected && securityEndpointPanel != null) {
            setVisible(securityEndpointPanel.getMenu(), securityEndpointPanel.getToolBar(), true);
            // The endpoint tab is refreshed with updateSubContent rather than the updateContent
            // used by the other tabs.
            securityEndpointPanel.updateSubContent();
        }        
    }
    
    /*
     * Hides control, remember to update the menu and toolbar to the parent component.
     */
    public void hideControls() {
        // Hides the controls of every existing tab regardless of which is selected; the next tab
        // change or updateContent calls synchControls and shows the selected tab's controls again.
        if(mainPanel != null) setVisible(mainPanel.getMenu(), mainPanel.getToolBar(), false);
        if(pstoreInitializationPanel != null) setVisible(pstoreInitializationPanel.getMenu(), pstoreInitializationPanel.getToolBar(), false);
        if(propertySerializerPanel != null) setVisible(propertySerializerPanel.getMenu(), propertySerializerPanel.getToolBar(), false);
        if(accessControllerPanel != null) setVisible(accessControllerPanel.getMenu(), accessControllerPanel.getToolBar(), false);
        if(updateablePolicyPanel != null) setVisible(updateablePolicyPanel.getMenu(), updateablePolicyPanel.getToolBar(), false);
        if(securityProviderPanel != null) setVisible(securityProviderPanel.getMenu(), securityProviderPanel.getToolBar(), false);
        if(securityEndpointPanel != null) setVisible(securityEndpointPanel.getMenu(), securityEndpointPanel.getToolBar(), false);
    }             
    
    /**
     * Toggles every menu of a tab, not only the first one collected by initControls, together with
     * its toolbar.
     */
    private void setVisible(JMenu[] menus, JToolBar toolBar, boolean visible) {
        for(int i = 0; i < menus.length; i++) menus[i].setVisible(visible);
        // Before hiding, a floating toolbar is docked again so it is not left behind in its
        // floating window; this only applies when the toolbar's UI extends BasicToolBarUI.
        if(!visible) if(toolBar.getUI() instanceof BasicToolBarUI) {
            if(((BasicToolBarUI) toolBar.getUI()).isFloating()) ((BasicToolBarUI) toolBar.getUI()).setFloating(false, null);
        }
        toolBar.setVisible(visible);
    }
    
    /**
     * Collects only element 0 of each tab's menu array, in tab order; e.g. a mask of PSTORE |
     * ENDPOINT yields two menus and two toolbars, and a mask of 0 yields empty arrays.
     */
    private void initControls() {
        Vector menuVector = new Vector();
        if(mainPanel != null)                menuVector.add(mainPanel.getMenu()[0]);            
        if(pstoreInitializationPanel != null)menuVector.add(pstoreInitializationPanel.getMenu()[0]);                 
        if(propertySerializerPanel != null)  menuVector.add(propertySerializerPanel.getMenu()[0]);                 
        if(accessControllerPanel != null)    menuVector.add(accessControllerPanel.getMenu()[0]);             
        if(updateablePolicyPanel != null)    menuVector.add(updateablePolicyPanel.getMenu()[0]);                      
        if(securityProviderPanel != null)    menuVector.add(securityProviderPanel.getMenu()[0]); 
        if(securityEndpointPanel != null)    menuVector.add(securityEndpointPanel.getMenu()[0]);        
        menus = (JMenu[]) menuVector.toArray(new JMenu[menuVector.size()]);
        
        Vector toolVector = new Vector();        
        if(mainPanel != null)                 toolVector.add(mainPanel.getToolBar());                 
        if(pstoreInitializationPanel != null) toolVector.add(pstoreInitializationPanel.getToolBar());              
        if(propertySerializerPanel != null)   toolVector.add(propertySerializerPanel.getToolBar());              
        if(accessControllerPanel != null)     toolVector.add(accessControllerPanel.getToolBar());                   
        if(updateablePolicyPanel != null)     toolVector.add(updateablePolicyPanel.getToolBar());                            
        if(securityProviderPanel != null)     toolVector.add(securityProviderPanel.getToolBar());  
        if(securityEndpointPanel != null)     toolVector.add(securityEndpointPanel.getToolBar());               
        tools = (JToolBar[]) toolVector.toArray(new JToolBar[toolVector.size()]);
    }    
    
    /**
     * Public, so a different helper can be bound after construction; it replaces the field, so
     * later configuration calls act on the new helper.
     */
    public void initHelper(SecurityModuleHelper helper) {
        this.helper = helper;
        // Property-table tabs also receive a table kind (SYSTEM, PSTORE, ACCESS or POLICY) that
        // selects which property set they edit; the serializer, provider and endpoint tabs take
        // the helper alone.
        if(mainPanel != null)                 this.mainPanel.setHelper(helper, JPropertyTable.SYSTEM);            
        if(pstoreInitializationPanel != null) this.pstoreInitializationPanel.setHelper(helper, JPropertyTable.PSTORE);
        if(propertySerializerPanel != null)   this.propertySerializerPanel.setHelper(helper);
        if(accessControllerPanel != null)     this.accessControllerPanel.setHelper(helper, JPropertyTable.ACCESS);
        if(updateablePolicyPanel != null)     this.updateablePolicyPanel.setHelper(helper, JPropertyTable.POLICY);    
        if(securityProviderPanel != null)     this.securityProviderPanel.setHelper(helper);    
        if(securityEndpointPanel != null)     this.securityEndpointPanel.setHelper(helper);   
    }
    
    
    /**
     * Each flag is tested with a bit mask, and tabs are always added in this fixed order whatever
     * order the bits were combined in; e.g. show = 5 (MAIN | SERIALIZER) gives System then
     * Property Serializers and leaves the other five fields null.
     */
    private void initCustomComponents(int show) {
        tabbedPane = new JTabbedPane();
        setLayout(new BorderLayout());
        
        if((show & MAIN) == MAIN) {
            mainPanel = new JPropertyPanel();
            mainPanel.setPropertyLabel("System properties: ");
            tabbedPane.addTab("System", null, mainPanel, "Java System Properties");
        }
        if((show & PSTORE) == PSTORE) {
            pstoreInitializationPanel = new JPropertyPanel();
            pstoreInitializationPanel.setPropertyLabel("Protected Store Initialization Properties: ");        
            tabbedPane.addTab("PStore Initialization",
            null,
            pstoreInitializationPanel,
            "Protected Store Initialization Properties");
        }
        if((show & SERIALIZER) == SERIALIZER) {
            propertySerializerPanel = new JPropertySerializerPanel();
            tabbedPane.addTab("Property Serializers",
            null,
            propertySerializerPanel,
            "Custom Property Serializers");
        }
        if((show & ACCESS) == ACCESS) {
            accessControllerPanel    = new JExtendedPropertyPanel();
            accessControllerPanel.setPropertyLabel("Access Controller Properties: ");   
            tabbedPane.addTab("Access Controller",
            null,
            accessControllerPanel,
            "Access Controller Initialization Propeties");
        }
        if((show & POLICY) == POLICY) {
            updateablePolicyPanel    = new JExtendedPropertyPanel();
            updateablePolicyPanel.setPropertyLabel("Updateable Policy Properties: ");     
            tabbedPane.addTab("Updateable Policy",
            null,
            updateablePolicyPanel,
            "Updateable Policy Initialization Properties");
        }
        if((show & SECURITY) == SECURITY) {            
            securityProviderPanel = new JSecurityProviderPanel();
            tabbedPane.addTab("Security Providers",
            null,
            securityProviderPanel,
            "Authentication Security Provider Settings");
        }
        if((show & ENDPOINT) == ENDPOINT) {            
            securityEndpointPanel = new JSecurityEndpointPanel();
            tabbedPane.addTab("Endpoints",
            null,
            securityEndpointPanel,
            "Web Service Endpoints Security Settings");
        }     
        this.add(tabbedPane, BorderLayout.CENTER);  
        statusLabel = new JLabel();
        statusLabel.setText("config not available ...");
        // The status label is always added here, unlike in the full layout, where the
        // constructor's status flag decides.
        this.add(statusLabel, BorderLayout.SOUTH);
    }
    
    /**
     * Creates all seven tabs, so no sub-panel field is null afterwards; the status label is
     * created but added only by the constructor.
     */
    private void initComponents() {
        statusLabel = new JLabel();
        tabbedPane = new JTabbedPane();
        mainPanel = new JPropertyPanel();
        pstoreInitializationPanel = new JPropertyPanel();
        propertySerializerPanel = new JPropertySerializerPanel();
        accessControllerPanel = new JExtendedPropertyPanel();
        updateablePolicyPanel = new JExtendedPropertyPanel();
        securityProviderPanel = new JSecurityProviderPanel();
        securityEndpointPanel = new JSecurityEndpointPanel();
        statusLabel.setText("config not available ...");
        setLayout(new BorderLayout());
        
        // Fixed sizes and the Dialog 11pt plain font are applied only in this full
        // layout, not in initCustomComponents.
        tabbedPane.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        mainPanel.setPreferredSize(new Dimension(463, 429));
        mainPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        mainPanel.setPropertyLabel("System properties: ");
        tabbedPane.addTab("System", null, mainPanel, "Java System Properties");
        pstoreInitializationPanel.setPreferredSize(new Dimension(463, 429));
        pstoreInitializationPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        pstoreInitializationPanel.setPropertyLabel("Protected Store Initialization Properties: ");
        tabbedPane.addTab("PStore Initialization",
        null,
        pstoreInitializationPanel,
        "Protected Store Initialization Properties");
        propertySerializerPanel.setPreferredSize(new Dimension(463, 429));
        propertySerializerPanel.setMinimumSize(new Dimension(150, 48));
        propertySerializerPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Property Serializers",
        null,
        propertySerializerPanel,
        "Custom Property Serializers");
        accessControllerPanel.setPreferredSize(new Dimension(463, 454));
        accessControllerPanel.setMinimumSize(new Dimension(162, 73));
        accessControllerPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        accessControllerPanel.setPropertyLabel("Access Controller Properties: ");
        tabbedPane.addTab("Access Controller",
        null,
        accessControllerPanel,
        "Access Controller Initialization Propeties");
        updateablePolicyPanel.setPreferredSize(new Dimension(463, 454));
        updateablePolicyPanel.setMinimumSize(new Dimension(162, 73));
        updateablePolicyPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        updateablePolicyPanel.setPropertyLabel("Updateable Policy Properties: ");
        tabbedPane.addTab("Updateable Policy",
        null,
        updateablePolicyPanel,
        "Updateable Policy Initialization Properties");
        securityProviderPanel.setPreferredSize(new Dimension(463, 429));
        securityProviderPanel.setMinimumSize(new Dimension(157, 48));
        securityProviderPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Security Providers",
        null,
        securityProviderPanel,
        "Authentication Security Provider Settings");
        securityEndpointPanel.setPreferredSize(new Dimension(463, 429));
        securityEndpointPanel.setMinimumSize(new Dimension(317, 99));
        securityEndpointPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Endpoints",
        null,
        securityEndpointPanel,
        "Web Service Endpoints Security Settings");
        
        add(tabbedPane, BorderLayout.CENTER);
    }
    
    /**
     * Returns the array built by initControls itself, not a copy, so the caller shares it with
     * this panel.
     */
    public JMenu[] getMenu() {
        return menus;
    }
    
    public JToolBar[] getToolBar() {
        return tools;
    }
    
    /**
     * Lets the helper update first, so the tabs read its state after that update when they
     * refresh.
     */
    public void updateServerContent() {
        helper.update();
        updateContent();
    }
    
    /**
     * Refreshes each existing tab, then synchControls sets visibility and refreshes the selected
     * tab a second time.
     */
    public void updateContent() {
        if(mainPanel != null)                 mainPanel.updateContent();
        if(pstoreInitializationPanel != null) pstoreInitializationPanel.updateContent();
        if(propertySerializerPanel != null)   propertySerializerPanel.updateContent();
        if(accessControllerPanel != null)     accessControllerPanel.updateContent();
        if(updateablePolicyPanel != null)     updateablePolicyPanel.updateContent();
        if(securityProviderPanel != null)     securityProviderPanel.updateContent();
        if(securityEndpointPanel != null)     securityEndpointPanel.updateContent();
        synchControls();
    }
}
