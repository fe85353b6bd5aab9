/*
 * Swing panel for one group of security properties, read and written through a JPropertyTable
 * bound to a SecurityModuleHelper and a mode. Edits never change the table in place. The current
 * items are copied into a Vector and changed, then written back whole with saveItems, flushed
 * through the helper and reloaded by updateContent. Subclasses may override initActions to supply
 * their own add and remove actions, which the menu and tool bar then use.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.config.Property;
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
 * One group of security properties (system, pstore, access controller or policy) in a table,
 * with a menu and a tool bar to add and remove properties.
 */
public class JPropertyPanel extends JPanel {

    /**
     * Action of this panel's menu and tool bar; the name is also its tool tip.
     */
    abstract class ExtendedAbstractAction extends AbstractAction {
        ExtendedAbstractAction(String name, ImageIcon icon) {
            super(name, icon);
            putValue(Action.SHORT_DESCRIPTION, name);
        }
    }

    protected SecurityModuleHelper helper;
    protected JPropertyTable propertyTable;
    protected Action addAction;
    protected Action removeAction;
    protected JLabel propertyLabel;
    private JMenu menu;
    private JToolBar toolBar;

    public JPropertyPanel() {
        // initActions must come before initComponents, which puts addAction and removeAction into
        // the menu and tool bar. Being called from this constructor, it runs before any subclass
        // field is initialized.
        initActions();
        initComponents();
    }

    protected void initActions() {
        addAction = new PropertyAddAction(this, "Add Property ...", icon("add.gif"));
        removeAction = new PropertyRemoveAction(this, "Remove Property", icon("remove.gif"));
    }

    /**
     * Loads an icon from the tools' resource folder on the class path; the other panels of this
     * package use it too.
     */
    static ImageIcon icon(String name) {
        return new ImageIcon(JPropertyPanel.class.getResource("/com/garnetor/wasp/tools/security/resource/" + name));
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        propertyLabel = new JLabel();
        propertyLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(propertyLabel, BorderLayout.NORTH);
        propertyTable = new JPropertyTable();
        // Selection changes only refresh which actions are enabled.
        propertyTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        });
        add(new JScrollPane(propertyTable), BorderLayout.CENTER);

        menu = new JMenu("Properties");
        menu.setMnemonic('p');
        menu.add(addAction);
        menu.add(removeAction);
        toolBar = new JToolBar();
        toolBar.setName("Properties");
        toolBar.add(addAction);
        toolBar.add(removeAction);
    }

    public void setPropertyLabel(String label) {
        propertyLabel.setText(label);
    }

    public void setHelper(SecurityModuleHelper helper, int mode) {
        this.helper = helper;
        propertyTable.setHelper(helper, mode);
    }

    public JMenu[] getMenu() {
        return new JMenu[] {menu};
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Shows the helper's properties of this panel's group; the group may be absent.
     */
    public void updateContent() {
        propertyTable.setItems(propertyTable.loadItems());
        updateActions();
    }

    protected void updateActions() {
        // A null group from loadItems disables adding. Removing needs at least one selected row,
        // and several rows may be removed at once.
        addAction.setEnabled(propertyTable.loadItems() != null);
        removeAction.setEnabled(propertyTable.getSelectedItems().length > 0);
    }

    /**
     * Asks for a name and a value and appends the property to the group.
     */
    void propertyAdd() {
        String name = JNotifyPane.showInputDialog(this, "Property name:", "Add Property", JNotifyPane.QUESTION_MESSAGE);
        if (name == null || name.trim().length() < 1) return;
        // Cancelling this second dialog aborts, but an empty value is allowed. Only the name is
        // trimmed: name " port " and value " 80" store "port" and " 80".
        String value = JNotifyPane.showInputDialog(this, "Value of " + name.trim() + ":", "Add Property", JNotifyPane.QUESTION_MESSAGE, "");
        if (value == null) return;
        Property property = helper.newProperty();
        property.setName(name.trim());
        property.setValue(value);
        Vector properties = new Vector(Arrays.asList(propertyTable.getItems()));
        properties.add(property);
        saveProperties(properties);
    }

    /**
     * Removes the selected properties from the group.
     */
    void propertyRemove() {
        Vector properties = new Vector(Arrays.asList(propertyTable.getItems()));
        // removeAll drops every element equal to a selected one, so duplicates of a selected
        // property are removed as well.
        properties.removeAll(Arrays.asList(propertyTable.getSelectedItems()));
        saveProperties(properties);
    }

    private void saveProperties(Vector properties) {
        // After saving and flushing, the reload reads the group back, so the table and the actions
        // show what was stored.
        propertyTable.saveItems((Property[]) properties.toArray(new Property[properties.size()]));
        helper.flush();
        updateContent();
    }
}
