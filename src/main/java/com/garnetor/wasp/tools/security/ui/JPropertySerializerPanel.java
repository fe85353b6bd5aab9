/*
 * Swing panel listing the protected store's property serializers from a SecurityModuleHelper.
 * Adding and removing copy the table's items into a Vector and change it. The whole array then
 * goes to helper.setPropertySerializers, is flushed and is reloaded with updateContent. setHelper
 * must run before updateContent or either edit.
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
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The custom property serializers of the protected store, with a menu and a tool bar to add and
 * remove them.
 */
public class JPropertySerializerPanel extends JPanel {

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
    private JPropertySerializerTable serializerTable;
    /**
     * Initialized before the constructor body, so both actions exist when they are put into the
     * menu and tool bar.
     */
    private Action addAction = new PropertySerializerAddAction(this, "Add Serializer ...", JPropertyPanel.icon("add.gif"));
    private Action removeAction = new PropertySerializerRemoveAction(this, "Remove Serializer", JPropertyPanel.icon("remove.gif"));
    private JMenu menu;
    private JToolBar toolBar;

    public JPropertySerializerPanel() {
        setLayout(new BorderLayout());
        serializerTable = new JPropertySerializerTable();
        serializerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        });
        add(new JScrollPane(serializerTable), BorderLayout.CENTER);

        menu = new JMenu("Serializers");
        menu.setMnemonic('s');
        menu.add(addAction);
        menu.add(removeAction);
        toolBar = new JToolBar();
        toolBar.setName("Serializers");
        toolBar.add(addAction);
        toolBar.add(removeAction);
    }

    public void setHelper(SecurityModuleHelper helper) {
        this.helper = helper;
    }

    public JMenu[] getMenu() {
        return new JMenu[] {menu};
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public void updateContent() {
        // Shows the helper's current list, which may be null; a null list also disables adding.
        serializerTable.setItems(helper.getPropertySerializers());
        updateActions();
    }

    private void updateActions() {
        // The null check covers selection events that arrive before setHelper. A null serializer
        // list from the helper disables adding, and removing needs at least one selected row.
        addAction.setEnabled(helper != null && helper.getPropertySerializers() != null);
        removeAction.setEnabled(serializerTable.getSelectedItems().length > 0);
    }

    /**
     * Asks for the serializer's name and class and appends it.
     */
    void propertySerializerAdd() {
        JProviderAddPanel addPanel = new JProviderAddPanel();
        // Any dialog result other than 1 leaves without change. The name and class are stored as
        // the dialog returns them, with no trimming here.
        if (JNotifyPane.showCustomDialog(this, addPanel, "Add Property Serializer", JNotifyPane.OK_CANCEL) != 1) return;
        SecurityModuleConfig.PropertySerializer serializer = helper.newPropertySerializer();
        serializer.setSerializerName(addPanel.getProviderName());
        serializer.setProviderClass(addPanel.getProviderClass());
        Vector serializers = new Vector(Arrays.asList(serializerTable.getItems()));
        serializers.add(serializer);
        saveSerializers(serializers);
    }

    void propertySerializerRemove() {
        Vector serializers = new Vector(Arrays.asList(serializerTable.getItems()));
        // removeAll drops every element equal to a selected one, so several serializers can be
        // removed at once.
        serializers.removeAll(Arrays.asList(serializerTable.getSelectedItems()));
        saveSerializers(serializers);
    }

    private void saveSerializers(Vector serializers) {
        // The list is written through the helper, not the table, and then flushed. The reload
        // shows the stored list and refreshes the actions.
        helper.setPropertySerializers((SecurityModuleConfig.PropertySerializer[])
            serializers.toArray(new SecurityModuleConfig.PropertySerializer[serializers.size()]));
        helper.flush();
        updateContent();
    }
}
