/*
 * Extends the property panel with an editable provider class, for the access controller or the
 * updateable policy depending on the mode given to setHelper. updateContent fills the field from
 * the helper. saveProviderClass runs on Enter and on focus loss, writes a changed class back and
 * flushes the helper.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Property panel of a pluggable part (access controller or updateable policy): the provider
 * class in a text field above its properties. The class is saved when the field loses focus or
 * Enter is pressed.
 */
public class JExtendedPropertyPanel extends JPropertyPanel {

    private int mode;
    private JTextField providerClassTextField;

    public JExtendedPropertyPanel() {
        // JPropertyPanel's constructor calls initActions, overridden below, before this body runs,
        // so that override must not use this class's fields. It also adds propertyLabel, which the
        // lines below move into the north panel, since a Swing component can have only one parent.
        super();
        JPanel classPanel = new JPanel(new BorderLayout());
        classPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
        classPanel.add(new JLabel("Provider class: "), BorderLayout.WEST);
        providerClassTextField = new JTextField();
        providerClassTextField.addFocusListener(new ProviderClassFocusListener(this));
        providerClassTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveProviderClass();
            }
        });
        classPanel.add(providerClassTextField, BorderLayout.CENTER);
        JPanel north = new JPanel(new BorderLayout());
        north.add(classPanel, BorderLayout.NORTH);
        north.add(propertyLabel, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
    }

    protected void initActions() {
        addAction = new ExtendedPropertyAddAction(this, "Add Property ...", icon("add.gif"));
        removeAction = new ExtendedPropertyRemoveAction(this, "Remove Property", icon("remove.gif"));
    }

    /**
     * mode is JPropertyTable.ACCESS or JPropertyTable.POLICY.
     */
    public void setHelper(SecurityModuleHelper helper, int mode) {
        super.setHelper(helper, mode);
        // mode is kept because updateContent and saveProviderClass choose the helper's getter and
        // setter by it.
        this.mode = mode;
    }

    public void updateContent() {
        super.updateContent();
        String clazz = (mode == JPropertyTable.ACCESS) ? helper.getAccessControllerProviderClass()
                                                        : helper.getUpdateablePolicyProviderClass();
        providerClassTextField.setText(clazz != null ? clazz : "");
        // The field is editable only when the group exists, that is, when loadItems returns a
        // value.
        providerClassTextField.setEnabled(propertyTable.loadItems() != null);
    }

    void providerClassTextFieldFocusLost(FocusEvent evt) {
        saveProviderClass();
    }

    private void saveProviderClass() {
        String clazz = providerClassTextField.getText().trim();
        String old = (mode == JPropertyTable.ACCESS) ? helper.getAccessControllerProviderClass()
                                                      : helper.getUpdateablePolicyProviderClass();
        // Nothing is written while the field is disabled, or when the trimmed text equals the
        // stored class, with a null class counting as empty. For example, a stored null and typed
        // "  " give "" and are skipped.
        if (!providerClassTextField.isEnabled() || clazz.equals(old != null ? old : "")) return;
        if (mode == JPropertyTable.ACCESS) {
            helper.setAccessControllerProviderClass(clazz);
        } else {
            helper.setUpdateablePolicyProviderClass(clazz);
        }
        helper.flush();
    }
}
