/*
 * Shows the security module's providers in a table and edits that list through the helper given to
 * setHelper. A selection change re-evaluates the actions. Add and Remove call back into
 * securityProviderAdd and securityProviderRemove, and each builds a new list for saveProviders.
 * saveProviders writes the list, and the accepting and initiating providers derived from it, to
 * the helper, flushes, and reloads the table. The menu and tool bar are built here but not placed
 * in the panel; the host takes them from getMenu and getToolBar.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The authentication security providers of the security module: which one initiates (I), which
 * accept (A), with a menu and a tool bar to add and remove providers.
 */
public class JSecurityProviderPanel extends JPanel {

    /**
     * Action of this panel's menu and tool bar; the name is also its tool tip.
     */
    abstract class ExtendedAbstractAction extends AbstractAction {
        ExtendedAbstractAction(String name, ImageIcon icon) {
            super(name, icon);
            putValue(Action.SHORT_DESCRIPTION, name);
        }
    }

    /**
     * Null until setHelper. updateContent and both edit methods dereference it, so setHelper must
     * come first.
     */
    private SecurityModuleHelper helper;
    private JSecurityProviderTable providerTable;
    /**
     * The menu and the tool bar hold these same Action objects, so one setEnabled call updates
     * both.
     */
    private Action addAction = new SecurityProviderAddAction(this, "Add Provider ...", JPropertyPanel.icon("add.gif"));
    private Action removeAction = new SecurityProviderRemoveAction(this, "Remove Provider", JPropertyPanel.icon("remove.gif"));
    private JMenu menu;
    private JToolBar toolBar;

    public JSecurityProviderPanel() {
        setLayout(new BorderLayout());
        JLabel label = new JLabel("Security providers (I - initiating, A - accepting): ");
        label.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(label, BorderLayout.NORTH);
        providerTable = new JSecurityProviderTable();
        providerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        });
        add(new JScrollPane(providerTable), BorderLayout.CENTER);

        menu = new JMenu("Providers");
        menu.setMnemonic('r');
        menu.add(addAction);
        menu.add(removeAction);
        toolBar = new JToolBar();
        toolBar.setName("Providers");
        toolBar.add(addAction);
        toolBar.add(removeAction);
    }

    public void setHelper(SecurityModuleHelper helper) {
        this.helper = helper;
        providerTable.setHelper(helper, JSecurityProviderTable.SECURITY);
    }

    public JMenu[] getMenu() {
        return new JMenu[] {menu};
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public void updateContent() {
        providerTable.setItems(helper.getSecurityProviders());
        updateActions();
    }

    private void updateActions() {
        // Adding needs a helper with an available config; removing needs at least one selected
        // row. The null check covers selection events that arrive before setHelper.
        addAction.setEnabled(helper != null && helper.isConfigAvailable());
        removeAction.setEnabled(providerTable.getSelectedItems().length > 0);
    }

    /**
     * Asks for the provider's name and class and appends it.
     */
    void securityProviderAdd() {
        JProviderAddPanel addPanel = new JProviderAddPanel();
        // Any dialog result other than 1 leaves the list unchanged.
        if (JNotifyPane.showCustomDialog(this, addPanel, "Add Security Provider", JNotifyPane.OK_CANCEL) != 1) return;
        SecurityModuleConfig.SecurityProvider provider = helper.newSecurityProvider();
        provider.setProviderName(addPanel.getProviderName());
        provider.setProviderClass(addPanel.getProviderClass());
        // Arrays.asList gives a fixed-size list, so the items are copied into a Vector before
        // adding.
        Vector providers = new Vector(Arrays.asList(providerTable.getItems()));
        providers.add(provider);
        saveProviders(providers);
    }

    /**
     * Removes the selected providers; they stop being accepting or initiating too.
     */
    void securityProviderRemove() {
        Vector providers = new Vector(Arrays.asList(providerTable.getItems()));
        // removeAll drops every element equal to a selected one, duplicates included.
        providers.removeAll(Arrays.asList(providerTable.getSelectedItems()));
        saveProviders(providers);
    }

    private void saveProviders(Vector providers) {
        // The typed array of exact size receives the elements in list order; the cast is needed
        // because the Vector is raw.
        SecurityModuleConfig.SecurityProvider[] array = (SecurityModuleConfig.SecurityProvider[])
            providers.toArray(new SecurityModuleConfig.SecurityProvider[providers.size()]);
        helper.setSecurityProviders(array);
        // Derived from the array just saved, so this runs after setSecurityProviders.
        SecurityProviderData[] datas = helper.getSecurityProviderDatas(array);
        helper.setAcceptingSecurityProviders(datas);
        helper.setInitiatingSecurityProvider(datas);
        helper.flush();
        // Reloads the table from the helper rather than from the local list, which also
        // re-evaluates both actions.
        updateContent();
    }
}
