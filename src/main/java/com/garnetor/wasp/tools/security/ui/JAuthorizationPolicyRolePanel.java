/*
 * Swing panel that edits the roles of an authorization policy through an
 * AuthorizationPolicyHelper: a role table beside a permission table in ROLE mode, with Role and
 * Permission menus and a tool bar. The menus and tool bar share the same four Action objects, so
 * enabling an action updates its menu item and its button together. The helper keeps a selected
 * role, which updateSubContent and roleRemove set from the table before calling the helper's
 * methods that take no role argument. setHelper must run before updateContent or any handler,
 * since all of them use the helper. Each edit reloads the role list from the helper.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;

/**
 * Roles of the authorization policy on the left, the permissions of the selected role on the
 * right.
 */
public class JAuthorizationPolicyRolePanel extends JPanel {

    /**
     * Action of this panel's menus and tool bar; the name is also its tool tip.
     */
    abstract class ExtendedAbstractAction extends AbstractAction {
        ExtendedAbstractAction(String name, ImageIcon icon) {
            super(name, icon);
            putValue(Action.SHORT_DESCRIPTION, name);
        }
    }

    private AuthorizationPolicyHelper helper;
    private JRoleTable roleTable;
    private JPermissionTable permissionTable;
    /**
     * Field initializers run before the constructor body, so these actions exist when the
     * constructor puts them into the menus and tool bar; each is given this panel.
     */
    private Action roleAddAction = new RoleAddAction(this, "Add Role ...", JPropertyPanel.icon("role.gif"));
    private Action roleRemoveAction = new RoleRemoveAction(this, "Remove Role", JPropertyPanel.icon("remove.gif"));
    private Action permissionAddAction = new RolePermissionAddAction(this, "Add Permission ...", JPropertyPanel.icon("permission.gif"));
    private Action permissionRemoveAction = new RolePermissionRemoveAction(this, "Remove Permission", JPropertyPanel.icon("remove.gif"));
    private JMenu roleMenu;
    private JMenu permissionMenu;
    private JToolBar toolBar;

    public JAuthorizationPolicyRolePanel() {
        setLayout(new BorderLayout());
        roleTable = new JRoleTable();
        roleTable.getSelectionModel().addListSelectionListener(new RoleTableSelectionListener(this));
        permissionTable = new JPermissionTable();
        permissionTable.getSelectionModel().addListSelectionListener(new RolePermissionTableSelectionListener(this));
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(roleTable), new JScrollPane(permissionTable));
        // The role table takes 30 percent of any extra width when the split pane is resized.
        splitPane.setResizeWeight(0.3);
        add(splitPane, BorderLayout.CENTER);

        roleMenu = new JMenu("Role");
        roleMenu.setMnemonic('r');
        roleMenu.add(roleAddAction);
        roleMenu.add(roleRemoveAction);
        permissionMenu = new JMenu("Permission");
        permissionMenu.setMnemonic('p');
        permissionMenu.add(permissionAddAction);
        permissionMenu.add(permissionRemoveAction);
        toolBar = new JToolBar();
        toolBar.setName("Roles");
        toolBar.add(roleAddAction);
        toolBar.add(roleRemoveAction);
        toolBar.addSeparator();
        toolBar.add(permissionAddAction);
        toolBar.add(permissionRemoveAction);
    }

    public void setHelper(AuthorizationPolicyHelper helper) {
        this.helper = helper;
        permissionTable.setAuthorizationPolicy(helper, JPermissionTable.ROLE);
    }

    public JMenu[] getMenu() {
        return new JMenu[] {roleMenu, permissionMenu};
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public void updateContent() {
        roleTable.setItems(helper.getRoles());
        updateSubContent();
    }

    /**
     * Shows the permissions of the selected role.
     */
    private void updateSubContent() {
        // With no row selected the item is null: the helper's selected role is set to null and the
        // permission table gets null instead of a list.
        String role = (String) roleTable.getSelectedItem();
        helper.setSelectedRole(role);
        permissionTable.setItems(role != null ? helper.getPermissionsForRole() : null);
        updateActions();
    }

    private void updateActions() {
        // Adding a role depends only on the helper's configuration. Removing a role and adding a
        // permission need a selected role; removing a permission needs a selected permission.
        roleAddAction.setEnabled(helper.isConfigAvailable());
        roleRemoveAction.setEnabled(roleTable.getSelectedItem() != null);
        permissionAddAction.setEnabled(roleTable.getSelectedItem() != null);
        permissionRemoveAction.setEnabled(permissionTable.getSelectedItem() != null);
    }

    void roleTableSelectionChanged(ListSelectionEvent evt) {
        // Events sent while the selection is still being dragged are skipped, so the permissions
        // are reloaded once, for the final selection.
        if (!evt.getValueIsAdjusting()) updateSubContent();
    }

    void permissionTableSelectionChanged(ListSelectionEvent evt) {
        updateActions();
    }

    void roleAdd() {
        String role = JNotifyPane.showInputDialog(this, "Role name:", "Add Role", JNotifyPane.QUESTION_MESSAGE);
        // Cancel gives null, and blank input trims to nothing; both leave without change. The
        // trimmed name is used throughout, so input "  admin " is checked and stored as "admin".
        if (role == null || role.trim().length() < 1) return;
        if (helper.doesExistRole(role.trim())) {
            JNotifyPane.showMessageDialog(this, "Role " + role.trim() + " already exists.", "Error", JNotifyPane.ERROR_MESSAGE);
            return;
        }
        helper.addRole(role.trim());
        roleTable.setItems(helper.getRoles());
        // After the reload, the new role's row is looked up by name among the rendered items and
        // selected, making it the current role in the table.
        int row = Arrays.asList(roleTable.getRenderItems()).indexOf(role.trim());
        roleTable.setRowSelectionInterval(row, row);
    }

    /**
     * Removes the selected role with all its permissions.
     */
    void roleRemove() {
        // removeRole takes no role, so the table's selection is pushed into the helper first.
        // updateContent then reloads the roles and the permissions of whatever is selected
        // afterwards.
        helper.setSelectedRole((String) roleTable.getSelectedItem());
        helper.removeRole();
        updateContent();
    }

    void permissionAdd() {
        JPermissionAddPanel addPanel = new JPermissionAddPanel();
        addPanel.setDescriptionMap(helper.getPermissionDescriptionMap());
        addPanel.setPermissionDatas(helper.getPermissionDatas());
        // Any dialog result other than 1 leaves without adding. The panel is filled with the
        // helper's permission descriptions and data before it is shown.
        if (JNotifyPane.showCustomDialog(this, addPanel, "Add Permission", JNotifyPane.OK_CANCEL) != 1) return;
        try {
            // addPermissionToRole takes no role argument; the role in the helper is the one
            // updateSubContent last set from the table.
            helper.addPermissionToRole(addPanel.getPermissionData(), addPanel.getParameters());
        } catch (InvocationTargetException e) {
            // A failure inside the permission's creation arrives wrapped in
            // InvocationTargetException, and its cause's message is shown. The tables are reloaded
            // in either case.
            JNotifyPane.showMessageDialog(this, "Cannot create permission:\n" + e.getTargetException().getMessage(),
                                          "Error", JNotifyPane.ERROR_MESSAGE);
        }
        updateContent();
    }

    void permissionRemove() {
        // The remove action is enabled only while a permission is selected; see updateActions.
        helper.removePermissionFromRole((Permission) permissionTable.getSelectedItem());
        updateContent();
    }
}
