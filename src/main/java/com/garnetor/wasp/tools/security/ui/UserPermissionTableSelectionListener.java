/*
 * Selection listener that passes each change in the permission table's selection on to its panel,
 * with the event unchanged.
 */
package com.garnetor.wasp.tools.security.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class UserPermissionTableSelectionListener implements ListSelectionListener {

    private final JAuthorizationPolicyUserPanel panel;

    UserPermissionTableSelectionListener(JAuthorizationPolicyUserPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent evt) {
        panel.permissionTableSelectionChanged(evt);
    }
}
