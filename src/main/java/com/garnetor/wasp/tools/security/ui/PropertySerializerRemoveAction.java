/*
 * Swing action that asks its JPropertySerializerPanel to remove the chosen property serializers.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/*
 * Remove serializer(s)
 *
 */
class PropertySerializerRemoveAction extends JPropertySerializerPanel.ExtendedAbstractAction {
    PropertySerializerRemoveAction(
            JPropertySerializerPanel panel,
            String name,
            ImageIcon icon) {
        // ExtendedAbstractAction is an inner class of JPropertySerializerPanel, so this qualified
        // call gives panel as its enclosing instance.
        panel.super(name, icon);
        this.panel = panel;
    }
    public void actionPerformed(ActionEvent e) {
        panel.propertySerializerRemove();
    }
    private final JPropertySerializerPanel panel;
}
