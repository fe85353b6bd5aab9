/*
 * Action that, when fired, asks the role panel to add a role.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class RoleAddAction extends JAuthorizationPolicyRolePanel.ExtendedAbstractAction
{
	RoleAddAction(final JAuthorizationPolicyRolePanel rolePanel, final String name, final ImageIcon icon)
	{
		// The qualified super call makes this panel the enclosing instance of the inner
		// ExtendedAbstractAction and passes the name and icon up.
		rolePanel.super(name, icon);
		this.rolePanel = rolePanel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e)
	{
		rolePanel.roleAdd();
	}

	private final JAuthorizationPolicyRolePanel rolePanel;
}
