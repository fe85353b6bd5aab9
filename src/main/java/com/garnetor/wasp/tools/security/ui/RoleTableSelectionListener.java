/*
 * Forwards every selection change in the role panel's role table to that panel, passing on the
 * event it received.
 */
package com.garnetor.wasp.tools.security.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RoleTableSelectionListener implements ListSelectionListener
{
	RoleTableSelectionListener(final JAuthorizationPolicyRolePanel rolePanel)
	{
		// Keeps the panel to notify. The listener holds no other state.
		this.rolePanel = rolePanel;
	}

	/**
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(final ListSelectionEvent evt)
	{
		rolePanel.roleTableSelectionChanged(evt);
	}

	private final JAuthorizationPolicyRolePanel rolePanel;
}
