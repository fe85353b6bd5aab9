/*
 * Swing login form with a server URL field, a username field, a password field and a security
 * provider combo box, laid out in a two-column GridBagLayout. The getters return null for empty
 * fields, so a blank username or password reaches the caller as null; the setters accept null and
 * show an empty field. The provider and auto-detect calls are delegated to the combo box, and the
 * pane never refuses to close.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * JAdminServiceLoginPanel contains server name, user name, password
 * and security provider fields.
 */

public class JAdminServiceLoginPanel extends JPanel implements JNotifyPane.Custom {

    /** Creates a new JAdminServiceLoginPanel. */
    public JAdminServiceLoginPanel() {
        // Builds and lays out every field; the getters and setters dereference these fields, so
        // they depend on this having run.
        this.initComponents();
    }
    

    // Methods ****************************************************************
    
    /**
     * Always allows the pane to close.
     *
     * @param operation the selected option
     * @return always true
     */
    public boolean canClose(int operation) {
        return true;
    }
    
    
    // GET/SET ****************************************************************
    
    //return null if no server was setup
    public String getServer() {
        // Empty text maps to null, so a cleared field returns null rather than an empty string;
        // the field starts with a localhost URL.
        return this.serverTextField.getText().length() > 0 ? this.serverTextField.getText() : null;
    }
    
    public void setServer(String server) {
        this.serverTextField.setText(server != null ? server : "");
    }
    
    
    public String getUser() {
        // Null for an empty field. The field starts as "admin", so the user must clear it for the
        // username to be null.
        return this.userTextField.getText().length() > 0 ? this.userTextField.getText() : null;
    }
    
    public void setUser(String name) {
        this.userTextField.setText(name != null ? name : "");
    }
    
    
    public String getPass() {
        // Copies the char array into a String; an empty password returns null.
        return this.passwordField.getPassword() != null && this.passwordField.getPassword().length > 0 ? new String(this.passwordField.getPassword()) : null;
    }
    
    public void setPass(String pass) {
        this.passwordField.setText(pass != null ? pass : "");
    }
    
    public String getProvider() {
        // The provider value comes from the combo box, which also owns the auto-detect setting
        // used by the next two methods.
        return this.providerComboBox.getProvider();
    }
    
    public void setAllowsAutoDetectSecurityProvider(boolean allow) {
        this.providerComboBox.setAllowsAutoDetectSecurityProvider(allow);
    }
    
    public boolean isAutoDetectSecurityProvider() {
        return this.providerComboBox.isAutoDetectSecurityProvider();
    }

    
    // Initialization *********************************************************
    
    private void initComponents() {
        serverLabel = new JLabel();
        serverTextField = new JTextField();
        userLabel = new JLabel();
        userTextField = new JTextField();
        passLabel = new JLabel();
        passwordField = new JPasswordField();
        providerLabel = new JLabel();
        providerComboBox = new JProviderComboBox();

        // Labels sit in column 0, anchored west, and inputs sit in column 1, stretching
        // horizontally with weightx 1. Rows 0 to 3 hold server, user, password and provider.
        setLayout(new GridBagLayout());

        setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        serverLabel.setText("Ixretia Server URL: ");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The first row uses default RELATIVE gridx and gridy, which place this label at row 0,
        // column 0 and the next component beside it.
        add(serverLabel, gridBagConstraints);

        serverTextField.setToolTipText("Enter Name of Ixretia Server running Admin Service.");
        serverTextField.setText("http://localhost:6060/");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        add(serverTextField, gridBagConstraints);

        userLabel.setText("Username: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(userLabel, gridBagConstraints);

        userTextField.setToolTipText("Enter Username or leave blank for no authentication.");
        userTextField.setText("admin");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        add(userTextField, gridBagConstraints);

        passLabel.setText("Password: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(passLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        add(passwordField, gridBagConstraints);

        providerLabel.setText("Provider: ");
        providerLabel.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(providerLabel, gridBagConstraints);

        // Fixed preferred and minimum heights of 25 pixels and a smaller font keep the provider
        // row compact; the minimum width of 126 lets it shrink slightly below its preferred 130.
        providerComboBox.setPreferredSize(new Dimension(130, 25));
        providerComboBox.setMinimumSize(new Dimension(126, 25));
        providerComboBox.setFont(new Font("Dialog", Font.PLAIN, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        add(providerComboBox, gridBagConstraints);
    }

    // GUI elements ***********************************************************

    /** Password field. */
    private JPasswordField passwordField;

    /** JLabel with "Password: " text. */
    private JLabel passLabel;

    /** Server URL field. */
    private JTextField serverTextField;

    /** JLabel with "Ixretia Server URL: " text. */
    private JLabel serverLabel;

    /** Username field. */
    private JTextField userTextField;

    /** JLabel with "Username: " text. */
    private JLabel userLabel;

    /** Provider combo box. */
    private JProviderComboBox providerComboBox;

    /** JLabel with "Provider: " text. */
    private JLabel providerLabel;
   
}
