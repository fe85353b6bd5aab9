/*
 * Swing panel that edits the users of an authorization policy through an
 * AuthorizationPolicyHelper: a user table beside a permission table in USER mode, with User and
 * Permission menus and a tool bar sharing four Action objects. The helper keeps a selected user,
 * which updateSubContent and userRemove set from the table before calling the helper's user and
 * permission methods that take no user argument. setHelper must run before updateContent or any
 * handler. Each edit reloads the user list from the helper.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.security.Principal;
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
 * Users of the authorization policy on the left, the permissions of the selected user on the
 * right; the "<global>" row holds the permissions granted to everybody.
 */
public class JAuthorizationPolicyUserPanel extends JPanel {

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
    private JUserTable userTable;
    private JPermissionTable permissionTable;
    /**
     * Field initializers run before the constructor body, so these actions exist when they are put
     * into the menus and tool bar; each is given this panel.
     */
    private Action userAddAction = new UserAddAction(this, "Add User ...", JPropertyPanel.icon("user.gif"));
    private Action userRemoveAction = new UserRemoveAction(this, "Remove User", JPropertyPanel.icon("remove.gif"));
    private Action permissionAddAction = new UserPermissionAddAction(this, "Add Permission ...", JPropertyPanel.icon("permission.gif"));
    private Action permissionRemoveAction = new UserPermissionRemoveAction(this, "Remove Permission", JPropertyPanel.icon("remove.gif"));
    private JMenu userMenu;
    private JMenu permissionMenu;
    private JToolBar toolBar;

    public JAuthorizationPolicyUserPanel() {
        setLayout(new BorderLayout());
        userTable = new JUserTable();
        userTable.getSelectionModel().addListSelectionListener(new UserTableSelectionListener(this));
        permissionTable = new JPermissionTable();
        permissionTable.getSelectionModel().addListSelectionListener(new UserPermissionTableSelectionListener(this));
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(userTable), new JScrollPane(permissionTable));
        splitPane.setResizeWeight(0.3);
        add(splitPane, BorderLayout.CENTER);

        userMenu = new JMenu("User");
        userMenu.setMnemonic('u');
        userMenu.add(userAddAction);
        userMenu.add(userRemoveAction);
        permissionMenu = new JMenu("Permission");
        permissionMenu.setMnemonic('p');
        permissionMenu.add(permissionAddAction);
        permissionMenu.add(permissionRemoveAction);
        toolBar = new JToolBar();
        toolBar.setName("Users");
        toolBar.add(userAddAction);
        toolBar.add(userRemoveAction);
        toolBar.addSeparator();
        toolBar.add(permissionAddAction);
        toolBar.add(permissionRemoveAction);
    }

    public void setHelper(AuthorizationPolicyHelper helper) {
        this.helper = helper;
        permissionTable.setAuthorizationPolicy(helper, JPermissionTable.USER);
    }

    public JMenu[] getMenu() {
        return new JMenu[] {userMenu, permissionMenu};
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public void updateContent() {
        userTable.setItems(helper.getUsers());
        updateSubContent();
    }

    /**
     * Shows the permissions of the selected user.
     */
    private void updateSubContent() {
        // A selected row and a non-null item are checked separately. A selected row whose item is
        // null still gets its permission list and may receive new permissions, but the remove-user
        // action stays disabled for it.
        boolean selected = userTable.getSelectedRow() >= 0;
        helper.setSelectedUser((Principal) userTable.getSelectedItem());
        // The permission list is requested whenever a row is selected, even when the user passed
        // to the helper is null.
        permissionTable.setItems(selected ? helper.getPermissions() : null);
        updateActions();
    }

    private void updateActions() {
        userAddAction.setEnabled(helper.isConfigAvailable());
        userRemoveAction.setEnabled(userTable.getSelectedItem() != null);
        // Adding a permission needs both an available configuration and a selected row; adding a
        // user needs only the configuration.
        permissionAddAction.setEnabled(helper.isConfigAvailable() && userTable.getSelectedRow() >= 0);
        permissionRemoveAction.setEnabled(permissionTable.getSelectedItem() != null);
    }

    void userTableSelectionChanged(ListSelectionEvent evt) {
        // Intermediate events during a drag are ignored, so the permissions are reloaded once, for
        // the final selection.
        if (!evt.getValueIsAdjusting()) updateSubContent();
    }

    void permissionTableSelectionChanged(ListSelectionEvent evt) {
        updateActions();
    }

    /**
     * Adds a user, kept only in this tool until it gets a permission.
     */
    void userAdd() {
        String name = JNotifyPane.showInputDialog(this, "User name:", "Add User", JNotifyPane.QUESTION_MESSAGE);
        // Cancel gives null, and blank input trims to nothing; both end here. The trimmed name is
        // checked and stored, so " guest " becomes "guest".
        if (name == null || name.trim().length() < 1) return;
        if (helper.doesExistUser(name.trim())) {
            JNotifyPane.showMessageDialog(this, "User " + name.trim() + " already exists.", "Error", JNotifyPane.ERROR_MESSAGE);
            return;
        }
        // addUser returns the Principal it made. The new row is then found by that object among
        // the rendered items, not by name, and selected.
        Principal user = helper.addUser(name.trim());
        userTable.setItems(helper.getUsers());
        int row = Arrays.asList(userTable.getRenderItems()).indexOf(user);
        userTable.setRowSelectionInterval(row, row);
    }

    /**
     * Removes the selected user with all its permissions.
     */
    void userRemove() {
        // removeUser takes no argument, so the table's selection is pushed into the helper first.
        // updateContent then reloads the users and the permissions of whatever row is selected
        // afterwards.
        helper.setSelectedUser((Principal) userTable.getSelectedItem());
        helper.removeUser();
        updateContent();
    }

    void permissionAdd() {
        JPermissionAddPanel addPanel = new JPermissionAddPanel();
        addPanel.setDescriptionMap(helper.getPermissionDescriptionMap());
        addPanel.setPermissionDatas(helper.getPermissionDatas());
        // Any dialog result other than 1 leaves without adding. The helper supplies the permission
        // descriptions and data offered in the panel.
        if (JNotifyPane.showCustomDialog(this, addPanel, "Add Permission", JNotifyPane.OK_CANCEL) != 1) return;
        try {
            // addPermission takes no user; the user in the helper is the one updateSubContent last
            // set from the table.
            helper.addPermission(addPanel.getPermissionData(), addPanel.getParameters());
        } catch (InvocationTargetException e) {
            // An exception from creating the permission arrives wrapped, and its cause's message
            // is shown. The tables are reloaded in either case.
            JNotifyPane.showMessageDialog(this, "Cannot create permission:\n" + e.getTargetException().getMessage(),
                                          "Error", JNotifyPane.ERROR_MESSAGE);
        }
        updateContent();
    }

    void permissionRemove() {
        // The remove action is enabled only while a permission is selected; see updateActions.
        helper.removePermission((Permission) permissionTable.getSelectedItem());
        updateContent();
    }
}
