/*
 * Swing action that asks its JPropertyPanel to add a property.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/*
 * Add new property
 *
 */
class PropertyAddAction extends JPropertyPanel.ExtendedAbstractAction {

    PropertyAddAction(
        JPropertyPanel panel,
        String name,
        ImageIcon icon) {
        // ExtendedAbstractAction is an inner class of JPropertyPanel, so panel is passed as its
        // enclosing instance.
        panel.super(name, icon);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.propertyAdd();
    }

    private final JPropertyPanel panel;
}
