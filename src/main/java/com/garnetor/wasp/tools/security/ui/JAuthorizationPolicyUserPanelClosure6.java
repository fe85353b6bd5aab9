package com.garnetor.wasp.tools.security.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards every selection change of the permission table to the panel, including intermediate
 * adjusting events.
 */
class JAuthorizationPolicyUserPanelClosure6 implements ListSelectionListener {

    private final JAuthorizationPolicyUserPanel panel;

    JAuthorizationPolicyUserPanelClosure6(JAuthorizationPolicyUserPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent evt) {
        panel.permissionTableSelectionChanged(evt);
    }
}
