/*
 * Swing action that forwards its activation to the owning endpoint panel's identityAssociationAdd
 * method.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class IdentityAssociationAddAction extends JSecurityEndpointPanel.ExtendedAbstractAction {
	private final JSecurityEndpointPanel panel;

	IdentityAssociationAddAction(JSecurityEndpointPanel panel, String name, ImageIcon icon) {
		// The qualified super call is needed because ExtendedAbstractAction is an inner class of
		// the panel, so the panel is its enclosing instance.
		panel.super(name, icon);
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		panel.identityAssociationAdd();
	}
}
