/*
 * Swing action that, when fired, calls the remove-property operation of the panel it was built
 * with.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class ExtendedPropertyRemoveAction extends JExtendedPropertyPanel.ExtendedAbstractAction {

	private final JExtendedPropertyPanel panel;
	
	ExtendedPropertyRemoveAction(JExtendedPropertyPanel panel, String name, ImageIcon icon) {
		// The base action is an inner class of the panel, so it must be built through that panel
		// instance.
		panel.super(name, icon);
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) {
		panel.propertyRemove();
	}
}
