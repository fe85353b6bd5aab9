/*
 * Action that, when fired, asks the role panel to add a permission.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class RolePermissionAddAction extends JAuthorizationPolicyRolePanel.ExtendedAbstractAction
{
	RolePermissionAddAction(final JAuthorizationPolicyRolePanel rolePanel, final String name, final ImageIcon icon)
	{
		// The qualified super call makes this panel the enclosing instance of the inner
		// ExtendedAbstractAction, passing the name and icon up.
		rolePanel.super(name, icon);
		this.rolePanel = rolePanel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e)
	{
		rolePanel.permissionAdd();
	}

	private final JAuthorizationPolicyRolePanel rolePanel;
}
