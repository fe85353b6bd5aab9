package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * <code>KeyEntryCopyPanel</code> is responsible for displaying information
 * related to copying <code>KeyEntry</code> to different <code>KeyStore</code>
 */
public class KeyEntryCopyPanel extends JPanel {
    private JCheckBox withKeyCheckBox;
    private JPasswordField entryPasswordField;
    
    /**
     * Creates a new KeyEntryCopyPanel object.
     */
    public KeyEntryCopyPanel() {
        initComps();
    }
    
    private void initComps() {
        this.setLayout(new GridBagLayout());
        
        GridBagConstraints c;
        
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        // These constraints end a row, so the check box fills its own line and the password field
        // completes the label's row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        
        withKeyCheckBox = new JCheckBox("Copy with key");
        add(withKeyCheckBox,c);
        
        // Default constraints keep the label at its preferred width next to the stretching field.
        add(new JLabel("Password: "), new GridBagConstraints());
        entryPasswordField = new JPasswordField();
        add(entryPasswordField,c);
    }
    
    /**
     * Returns indicator whether you want to copy <code>KeyEntry</code> with key
     * or just certificate.
     * @return whether you want to copy <code>KeyEntry</code> with key
     * or just certificate. If it returns <code>true</code> you want to 
     * copy with key.
     */
    
    public boolean isWithKey() {
        return withKeyCheckBox.isSelected();
    }
    
    /**
     * Gets the password entered by user
     * @return the password entered by user.
     */
    
    public String getPassword() {
        // Returns the password as a String whether or not the check box is selected.
        return entryPasswordField.getText();
    }
    
}
