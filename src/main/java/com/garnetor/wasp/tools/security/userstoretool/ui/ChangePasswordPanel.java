package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * <code>ChangePasswordPanel</code> allows to specify both <code>old</code>
 * and <code>new</code> passwords.
 */
public class ChangePasswordPanel extends JPanel {
    private JLabel oldPasswordLabel;
    private JPasswordField oldPasswordTextField;
    private JLabel newPasswordLabel;
    private JPasswordField newPasswordTextField;

    /**
     * Creates a new ChangePasswordPanel object.
     */
    public ChangePasswordPanel() {
        initComps();
    }
    
    private void initComps() {
        this.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        oldPasswordLabel = new JLabel("Old Password: ");
        add(oldPasswordLabel,c);
        oldPasswordTextField = new JPasswordField();
        // REMAINDER ends the row after the field, so each label and its field share one row and
        // only the field stretches.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(oldPasswordTextField,c);
        // Fresh constraints are needed because the previous ones still carry REMAINDER and fill,
        // which would put the next label on its own row.
        c = new GridBagConstraints();
        newPasswordLabel = new JLabel("New Password: ");
        add(newPasswordLabel,c);
        newPasswordTextField = new JPasswordField();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(newPasswordTextField,c);
        
    }

    /**
     * Returns the old password entered by user.
     * @return the old password entered by user.
     */
    public String getOldPassword() {
        // Returns the text as a String, which may be empty but is not checked here.
        return oldPasswordTextField.getText();
    }
    
    /**
     * Sets the old password
     * @param oldPassword the new old password
     */
    public void setOldPassword(String oldPassword) {
        oldPasswordTextField.setText(oldPassword);
    }
    
    /**
     * Returns the new password entered by user.
     * @return the new password entered by user.
     */
    public String getNewPassword() {
        return newPasswordTextField.getText();
    }
    
    /**
     * Sets the new password
     * @param newPassword the new new password
     */
    public void setNewPassword(String newPassword) {
        newPasswordTextField.setText(newPassword);
    }
}
