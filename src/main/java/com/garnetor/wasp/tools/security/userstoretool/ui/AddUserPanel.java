/*
 * A single-row form with a username label and a text field that takes the rest of the width;
 * getUserName returns the typed text as it is.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddUserPanel extends JPanel{
  private JLabel userNameLabel;
  private JTextField userNameTextField;

  public AddUserPanel(){
    initComps();
  }

  private void initComps(){
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    userNameLabel = new JLabel("Username: ");
    add(userNameLabel, c);
    userNameTextField = new JTextField();
    // REMAINDER, weightx 1 and horizontal fill let the field stretch across the rest of the row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0f;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(userNameTextField, c);
  }


  public String getUserName(){
    return userNameTextField.getText();
  }
}
