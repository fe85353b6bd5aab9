/*
 * Swing panel that edits per-endpoint security through a SecurityModuleHelper whose current
 * endpoint is set from the endpoint table. Selecting an endpoint runs updateSubContent. It points
 * the helper at that endpoint, or at none, then reads the checkbox state, the providers and the
 * identity associations from the helper. The checkbox and the association edits go through the
 * same helper and flush it at once. setHelper must run before updateContent or any handler; it
 * also binds the provider table in ENDPOINT mode and the association table to the helper.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.ixretia.wasp.admin.ServiceEndpoint;

/**
 * Security settings per web service endpoint: the endpoints on top; below, for the selected one,
 * whether authorization is required, its initiating and accepting providers and its identity
 * associations, which the menu and the tool bar add and remove.
 */
public class JSecurityEndpointPanel extends JPanel {

    /**
     * Action of this panel's menu and tool bar; the name is also its tool tip.
     */
    abstract class ExtendedAbstractAction extends AbstractAction {
        ExtendedAbstractAction(String name, ImageIcon icon) {
            super(name, icon);
            putValue(Action.SHORT_DESCRIPTION, name);
        }
    }

    private SecurityModuleHelper helper;
    private JServiceEndpointTable endpointTable;
    private JCheckBox authorizationCheckBox;
    private JSecurityProviderTable providerTable;
    private JIdentityAssociationTable identityTable;
    /**
     * Initialized before the constructor body, so the actions exist when the menu and tool bar are
     * built.
     */
    private Action addAction = new IdentityAssociationAddAction(this, "Add Identity Association ...", JPropertyPanel.icon("add.gif"));
    private Action removeAction = new IdentityAssociationRemoveAction(this, "Remove Identity Association", JPropertyPanel.icon("remove.gif"));
    private JMenu menu;
    private JToolBar toolBar;

    public JSecurityEndpointPanel() {
        setLayout(new BorderLayout());
        endpointTable = new JServiceEndpointTable();
        endpointTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Events during a drag are skipped, so the settings load once, for the final
                // selection.
                if (!e.getValueIsAdjusting()) updateSubContent();
            }
        });
        authorizationCheckBox = new JCheckBox("Authorization required");
        // An ActionListener fires on user clicks, not on setSelected, so updateSubContent can set
        // the box without writing it back. A click writes through the helper and flushes
        // immediately.
        authorizationCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helper.setAuthorizationRequiredPerEnd(authorizationCheckBox.isSelected());
                helper.flush();
            }
        });
        providerTable = new JSecurityProviderTable();
        identityTable = new JIdentityAssociationTable();
        identityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        });

        JPanel providerPanel = new JPanel(new BorderLayout());
        providerPanel.add(new JLabel("Security providers (I - initiating, A - accepting): "), BorderLayout.NORTH);
        providerPanel.add(new JScrollPane(providerTable), BorderLayout.CENTER);
        JPanel identityPanel = new JPanel(new BorderLayout());
        identityPanel.add(new JLabel("Identity associations: "), BorderLayout.NORTH);
        identityPanel.add(new JScrollPane(identityTable), BorderLayout.CENTER);
        JPanel endpointPanel = new JPanel(new BorderLayout());
        endpointPanel.add(authorizationCheckBox, BorderLayout.NORTH);
        JSplitPane settingsPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, providerPanel, identityPanel);
        settingsPane.setResizeWeight(0.5);
        endpointPanel.add(settingsPane, BorderLayout.CENTER);
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(endpointTable), endpointPanel);
        // The endpoint table on top takes 40 percent of any extra height. The settings below take
        // the rest, split evenly between providers and associations.
        splitPane.setResizeWeight(0.4);
        add(splitPane, BorderLayout.CENTER);

        menu = new JMenu("Endpoints");
        menu.setMnemonic('e');
        menu.add(addAction);
        menu.add(removeAction);
        toolBar = new JToolBar();
        toolBar.setName("Endpoints");
        toolBar.add(addAction);
        toolBar.add(removeAction);
    }

    public void setHelper(SecurityModuleHelper helper) {
        this.helper = helper;
        providerTable.setHelper(helper, JSecurityProviderTable.ENDPOINT);
        identityTable.setHelper(helper);
    }

    public JMenu[] getMenu() {
        return new JMenu[] {menu};
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Reloads the endpoints, then the settings of the selected one.
     */
    public void updateContent() {
        endpointTable.setItems(helper.getServiceEndpoints());
        updateSubContent();
    }

    /**
     * Shows the settings of the selected endpoint, or none when no endpoint is selected.
     */
    public void updateSubContent() {
        ServiceEndpoint endpoint = (ServiceEndpoint) endpointTable.getSelectedItem();
        if (endpoint != null) {
            // The helper identifies the endpoint by its service instance, path and transport
            // method, and the calls below read from the helper after this.
            helper.setEndpointPath(endpoint.serviceInstance, endpoint.path, endpoint.transportMethod);
        } else {
            helper.setEndpointEmpty();
        }
        // The box is editable only for a selected endpoint the helper allows it for. Its checked
        // state is read from the helper even when no endpoint is selected.
        authorizationCheckBox.setEnabled(endpoint != null && helper.enableAuthorizationRequiredPerEnd());
        authorizationCheckBox.setSelected(helper.isAuthorizationRequiredPerEnd());
        providerTable.setItems(endpoint != null ? helper.getSecurityProviders() : null);
        // Associations are read from the helper even with no endpoint, after setEndpointEmpty,
        // while providers are set to null instead.
        identityTable.setItems(helper.getIdentityAssociationsPerEnd());
        updateActions();
    }

    private void updateActions() {
        // Adding needs a selected endpoint; removing needs a selected association.
        addAction.setEnabled(endpointTable.getSelectedItem() != null);
        removeAction.setEnabled(identityTable.getSelectedItem() != null);
    }

    /**
     * Asks for a provider, user name and password and associates them with the endpoint.
     */
    void identityAssociationAdd() {
        JIdentityAssociationAddPanel addPanel = new JIdentityAssociationAddPanel(helper);
        if (JNotifyPane.showCustomDialog(this, addPanel, "Add Identity Association", JNotifyPane.OK_CANCEL) != 1) return;
        ServiceBindingConfig.IdentityAssociation association = helper.newIdentityAssociationPerEnd();
        association.setProviderName(addPanel.getProvider());
        association.setIdentityName(addPanel.getUser());
        // getBytes turns the password into bytes with the platform's default charset.
        association.setPassword(addPanel.getPass().getBytes());
        // After adding and flushing, updateSubContent reloads the selected endpoint's settings,
        // not the endpoint list.
        helper.addIdentityAssociationPerEnd(association);
        helper.flush();
        updateSubContent();
    }

    void identityAssociationRemove() {
        // The remove action is enabled only while an association is selected. Only the endpoint's
        // settings are reloaded afterwards.
        helper.removeIdentityAssociationPerEnd((ServiceBindingConfig.IdentityAssociation) identityTable.getSelectedItem());
        helper.flush();
        updateSubContent();
    }
}
