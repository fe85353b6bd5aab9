/*
 * Collects an alias, a distinguished name and a password typed twice, set out as a two-column grid
 * with labels on the left and fields on the right. Callers read each value through the getters;
 * the panel itself does not compare the two password entries. The distinguished-name field has a
 * small "..." button beside it that opens a dialog built around a ConstructDNPanel. That dialog
 * starts from the field's current text, and on OK the DN it builds replaces that text.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AddIdentityPanel extends JPanel {
  private JLabel lblAlias;
  private JTextField txtAlias;
  private JTextField txtDistinguishedName;
   private JLabel lblDistinguishedName;
  private JLabel lblPassword;
  private JPasswordField txtPassword;
  private JLabel lblConfirmPassword;
  private JPasswordField txtConfirmPassword;

  /**
   * Preferred width, in columns, shared by all four text fields.
   */
  private final int COLUMNS=30;
  private GoodButton goodBtn;

  public AddIdentityPanel(){
    initComps();
  }

  public String getAlias(){
    return txtAlias.getText();
  }

  public String getDistinguishedName(){
    return txtDistinguishedName.getText();
  }

  /**
   * JPasswordField hands back a char array, so a new String is built from it on each call.
   */
  public String getPassword(){
    return new String(txtPassword.getPassword());
  }

  public String getConfirmPassword(){
    return new String(txtConfirmPassword.getPassword());
  }


  private void initComps(){
    lblAlias            = new JLabel("Alias:");
    txtAlias            = new JTextField(COLUMNS);
    lblDistinguishedName = new JLabel("Distinguished Name:");
    txtDistinguishedName = new JTextField(COLUMNS);
    lblPassword         = new JLabel("Password:");
    txtPassword         = new JPasswordField(COLUMNS);
    txtPassword.setEchoChar('*');
    lblConfirmPassword  = new JLabel("Confirm Password:");
    txtConfirmPassword  = new JPasswordField(COLUMNS);
    txtConfirmPassword.setEchoChar('*');
    setLayout(new GridBagLayout());

    Insets insets = new Insets(4,4,4,4);

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = insets;
    // Labels keep their natural size and sit at the left of column 0.
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(lblAlias, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    // With fill HORIZONTAL and weightx 1, the field column takes all extra width when the panel
    // grows.
    gridBagConstraints.weightx = 1.0f;
    add(txtAlias, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(lblDistinguishedName, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0f;
    // The DN field and its button share one grid cell, placed flush by a FlowLayout with zero
    // gaps. FlowLayout does not stretch, so the field keeps its COLUMNS width and the holder panel
    // stretches instead.
    JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
    holder.add(txtDistinguishedName);
    // The DN field is passed in so the button can match its height.
    goodBtn = new GoodButton(this, "...", txtDistinguishedName);
    holder.add(goodBtn);
    add(holder, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(lblPassword, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0f;
    add(txtPassword, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(lblConfirmPassword, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = insets;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0f;
    add(txtConfirmPassword, gridBagConstraints);
  }

  /**
   * A button sized to the height of a reference component; a click opens the dialog that builds a
   * distinguished name for the enclosing panel.
   */
  private static class GoodButton extends JButton
    implements ActionListener {
    JComponent vzor;
    private final AddIdentityPanel panel;

    public GoodButton(AddIdentityPanel panel, String label,
                            JComponent vzor){

      super(label);
      this.panel = panel;
      this.vzor = vzor;
      this.addActionListener(this);
    }

    /**
     * Width is the button's current width once it has been laid out, or 20 before that. Height
     * follows the reference field's current height, which is 0 until that field has been laid out.
     */
    public Dimension getPreferredSize(){
      return new Dimension(this.getWidth()>0?this.getWidth():20,vzor.getHeight());
    }

    public void actionPerformed(ActionEvent e){
      ConstructDNPanel constructDNPanel = new ConstructDNPanel(this.panel.txtDistinguishedName.getText());
      // On OK, the built DN is written into the field. The caret is moved to 0 so the start of a
      // long DN is visible, and focus moves on from the button. On cancel, focus moves on from the
      // alias field instead.
      if (JOptionPane.showConfirmDialog(
        panel, constructDNPanel, "Construct Distinguished Name",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,null) == JOptionPane.OK_OPTION)
      {
        this.panel.txtDistinguishedName.setText(constructDNPanel.getDN());
        this.panel.txtDistinguishedName.setCaretPosition(0);
        this.panel.goodBtn.transferFocus();
      } else this.panel.txtAlias.transferFocus();
    }
  }


}
