/*
 * Swing action that asks its JPropertyPanel to remove the chosen properties.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/*
 * Remove property(s)
 *
 */
class PropertyRemoveAction extends JPropertyPanel.ExtendedAbstractAction {
    PropertyRemoveAction(
            JPropertyPanel panel,
            String name,
            ImageIcon icon) {
        // ExtendedAbstractAction is an inner class of JPropertyPanel, so panel supplies the
        // enclosing instance.
        panel.super(name, icon);
        this.panel = panel;
    }
    public void actionPerformed(ActionEvent e) {
        panel.propertyRemove();
    }
    private final JPropertyPanel panel;
}
