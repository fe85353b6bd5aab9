/*
 * Swing action that asks its JPropertySerializerPanel to add a property serializer.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/*
 * Add new serializer
 *
 */
class PropertySerializerAddAction extends JPropertySerializerPanel.ExtendedAbstractAction {

    PropertySerializerAddAction(
        JPropertySerializerPanel panel,
        String name,
        ImageIcon icon) {
        // ExtendedAbstractAction is an inner class of JPropertySerializerPanel, so panel is passed
        // as its enclosing instance.
        panel.super(name, icon);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.propertySerializerAdd();
    }

    private final JPropertySerializerPanel panel;
}
