/*
 * Swing action that, when fired, calls the add-permission operation of the panel it was built
 * with.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class UserPermissionAddAction extends JAuthorizationPolicyUserPanel.ExtendedAbstractAction {

    private final JAuthorizationPolicyUserPanel panel;

    UserPermissionAddAction(JAuthorizationPolicyUserPanel panel, String name, ImageIcon icon) {
        // The base action is an inner class of the panel, so it is built through that instance.
        panel.super(name, icon);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.permissionAdd();
    }
}
