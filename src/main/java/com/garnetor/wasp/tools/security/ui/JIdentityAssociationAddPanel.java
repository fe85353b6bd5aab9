/*
 * Form panel for entering an identity association: a provider picked from a JProviderComboBox, a
 * username and a password, laid out as a three-row grid of labels and fields. As a
 * JNotifyPane.Custom it is asked by canClose before its dialog closes, and it refuses selection 1
 * while the username is empty. Callers then read the input through getProvider, getUser and
 * getPass, which treat empty input differently: an empty username becomes null, while an empty
 * password becomes "".
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.debug.Category;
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

public class JIdentityAssociationAddPanel extends JPanel implements JNotifyPane.Custom
{
	private static final Category cat = Category
			.getCategory("com.garnetor.wasp.tools.security.ui.JIdentityAssociationAddPanel");
	/**
	 * This must be set before initComponents runs, because the provider combo box is built from
	 * it.
	 */
	SecurityModuleHelper securityModuleHelper;
	/** Creates new form JIdentityAssociationAddPanel */
	public JIdentityAssociationAddPanel(SecurityModuleHelper securityModuleHelper)
	{
		this.securityModuleHelper = securityModuleHelper;
		initComponents();
	}

	private void initComponents()
	{
		providerLabel = new JLabel();
		providerComboBox = new JProviderComboBox(securityModuleHelper);
		userLabel = new JLabel();
		userTextField = new JTextField();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		setLayout(new GridBagLayout());
		setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		providerLabel.setText("Provider: ");
		// Row 0 uses the default relative placement, so the label lands in column 0 with the combo
		// box beside it. Later rows set gridx and gridy explicitly.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// Labels align left in their cells.
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(providerLabel, gridBagConstraints);
		providerComboBox.setPreferredSize(new Dimension(130, 25));
		providerComboBox.setMinimumSize(new Dimension(126, 25));
		providerComboBox.setFont(new Font("Dialog", Font.PLAIN, 11));
		gridBagConstraints = new GridBagConstraints();
		// With weightx 1.0 the field column absorbs all extra width.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		add(providerComboBox, gridBagConstraints);
		userLabel.setText("Username: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(userLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		add(userTextField, gridBagConstraints);
		passwordLabel.setText("Password: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(passwordLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		add(passwordField, gridBagConstraints);
	}

	public String getProvider()
	{
		return providerComboBox.getProvider();
	}

	public String getUser()
	{
		// Empty text is reported as null, so callers can detect a missing username with a null
		// check.
		return userTextField.getText().length() > 0 ? userTextField.getText() : null;
	}

    public void setUser(String user){
		// A null argument clears the field.
		userTextField.setText(user != null ? user : "");
    }

	public String getPass()
	{
		// A null or empty password returns "" rather than null, unlike getUser.
		if(passwordField.getPassword() != null && passwordField.getPassword().length > 0)
			return new String(passwordField.getPassword());
		else
			return "";
	}

    public void setPass(String pass){
		passwordField.setText(pass != null ? pass : "");
    }

    public boolean canClose(int selection)
	{
		// Only selection 1 is validated. For example, selection 1 with an empty username shows an
		// error dialog, logs it and returns false. Any other selection, or a non-empty username,
		// lets the dialog close.
		if(selection == 1 && userTextField.getText().length() < 1)
		{
			JNotifyPane.showMessageDialog(this, "No username.", "Error", JNotifyPane.ERROR_MESSAGE);
			cat.error("No username.");
			return false;
		}
		return true;
	}

	private JPasswordField passwordField;
	private JTextField userTextField;
	private JLabel userLabel;
	private JProviderComboBox providerComboBox;
	private JLabel providerLabel;
	private JLabel passwordLabel;
}
