/*
 * Shows a single password field under a title and tracks whether its contents changed. Every
 * document edit sets the changed flag through setValueChanged, which fires a PROP_VALUE_CHANGED
 * property change. Listeners hear only when the flag actually flips, because a boolean property
 * change with equal old and new values is not fired. setValue also counts as an edit, so callers
 * tracking only user edits must reset the flag afterwards.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordVisualizerPanel extends JPanel implements
        IVisualizerComponent {

    private JLabel titleLabel;
    private JLabel passwordLabel;
    private JPasswordField passwordTextField;
    /**
     * False until the first edit or an explicit set; only setValueChanged(false) clears it.
     */
    private boolean valueChanged = false;

    public PasswordVisualizerPanel() {
        initComps();
    }

    private void initComps() {
        this.setLayout(new BorderLayout());
        titleLabel = new JLabel("Password Property Details");
        add(titleLabel, "North");

        final JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        final GridBagConstraints c = new GridBagConstraints();
        passwordLabel = new JLabel("Password: ");
        panel.add(passwordLabel, c);
        passwordTextField = new JPasswordField();

        passwordTextField.getDocument().addDocumentListener(
                new PaswordChangeListener());

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(passwordTextField, c);
        add(panel, "Center");
    }
    /**
     * Covers insert, remove and attribute changes, so any document change marks the value as
     * changed.
     */
    class PaswordChangeListener implements DocumentListener {

        public void changedUpdate(final DocumentEvent e) {
            setValueChanged(true);
        }

        public void insertUpdate(final DocumentEvent e) {
            setValueChanged(true);
        }

        public void removeUpdate(final DocumentEvent e) {
            setValueChanged(true);
        }
    }

    public String getpassword() {
        return passwordTextField.getText();
    }

    /**
     * Casts to String, so a value of any other type throws ClassCastException.
     */
    public void setValue(final Object value) {
        final String password = (String) value;
        passwordTextField.setText(password);
    }

    /**
     * The same text as getpassword, returned as an Object for the visualizer interface.
     */
    public Object getValue() {
        return passwordTextField.getText();
    }
    public boolean isValueChanged() {
        return valueChanged;
    }

    public void setValueChanged(final boolean valueChanged) {
        final boolean oldValue = this.valueChanged;
        this.valueChanged = valueChanged;
        firePropertyChange("PROP_VALUE_CHANGED", oldValue, valueChanged);
    }

    static class ChangePasswordAction extends AbstractAction {

        private final PasswordVisualizerPanel passwordVisualizerPanel;

        ChangePasswordAction(final PasswordVisualizerPanel passwordVisualizerPanel) {
            this.passwordVisualizerPanel = passwordVisualizerPanel;
        }

        public void actionPerformed(final ActionEvent ev) {
        }
    }
}
