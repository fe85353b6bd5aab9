/*
 * Forwards every selection change in the role panel's permission table to that panel, passing on
 * the event it received.
 */
package com.garnetor.wasp.tools.security.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RolePermissionTableSelectionListener implements ListSelectionListener
{
	RolePermissionTableSelectionListener(final JAuthorizationPolicyRolePanel rolePanel)
	{
		// Keeps the panel to notify. The listener has no other state, so all selection handling
		// happens in the panel.
		this.rolePanel = rolePanel;
	}

	/**
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(final ListSelectionEvent evt)
	{
		rolePanel.permissionTableSelectionChanged(evt);
	}

	private final JAuthorizationPolicyRolePanel rolePanel;
}
