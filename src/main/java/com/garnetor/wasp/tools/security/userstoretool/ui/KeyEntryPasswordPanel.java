package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * <code>KeyEntryPasswordPanel</code> allows to specify password 
 * of <code>KeyStore</code> or <code>KeyEntry</code>.
 */
public class KeyEntryPasswordPanel extends JPanel {
    private static final String DEFAULT_MESSAGE = 
        "To manipulate with key entry you have to specify password.";
    
    private JPasswordField entryPasswordField;
    private String message;
    
    /**
     * Creates a new KeyEntryPasswordPanel object with default message.
     */
    public KeyEntryPasswordPanel() {
        // The message must be set before initComps, which builds the label from it.
        message = DEFAULT_MESSAGE;
        initComps();
    }
    
    /**
     * Creates a new KeyEntryPasswordPanel object with specified message.
     * @param message the message to ask user for specify of the password.
     */
    public KeyEntryPasswordPanel(String message) {
        // A null message yields a label with no text.
        this.message = message;
        initComps();
    }
    
    private void initComps() {
        this.setLayout(new GridBagLayout());
        
        GridBagConstraints c;
        
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        
        JLabel messageLabel = new JLabel(message);
        add(messageLabel,c);
        add(new JLabel("Password: "), new GridBagConstraints());
        entryPasswordField = new JPasswordField();
        add(entryPasswordField,c);
    }
    
    /**
     * Returns the password entered by user.
     * @return the password entered by user.
     */
    public String getPassword() {
        // getPassword gives a char array, turned into a String here; an empty field yields an
        // empty string, never null.
        return new String(entryPasswordField.getPassword());
    }
}
