/*
 * Login form for a JNotifyPane custom panel. It asks for a server URL, username and password, plus
 * an optional server-type selector and path row. A Parameters object supplies the titles, tooltips
 * and starting values. The constructor builds only the optional components whose parameters are
 * set. Each getter reads its field, turns empty text into null and writes the result back into the
 * same Parameters, so reusing that object prefills a later form. Setters turn null into empty
 * text.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class JServerLoginPanel extends JPanel implements JNotifyPane.Custom
{
   /**
    * Callers in this package set the other fields directly. serverType left null means no type
    * row, and pathTitle left null means no path row. The username and password are private and
    * start with fixed values that prefill the form.
    */
   public static class Parameters
   {
      String pathTitle;
      String pathToolTip;
      String pathValue;
      
      String serverType;
      /**
       * Must be non-null and non-empty whenever serverType is set: initComponents iterates it and
       * selects index 0, and JComboBox throws IllegalArgumentException for index 0 on an empty
       * list.
       */
      String[] serverTypes;
      String serverTitle;
      String serverToolTip;
      
      private String username;
      private String password;
      
      String serverUrl;

      public Parameters()
      {
         this.serverType = null;
         this.serverTitle = "Server URL: ";
         this.serverToolTip = "Enter Server URL.";
         this.serverUrl = "https://";
         this.pathTitle = null;
         this.pathToolTip = null;
         this.pathValue = null;
         this.username = "admin"; 
         this.password = "changeit";    
      }
   }

   private Parameters parameters = null;

   /** Creates new form Login */
   public JServerLoginPanel(Parameters parameters)
   {
      this.parameters = parameters;
      initComponents();
   }

   // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
   /** This method is called from within the constructor to
    * initialize the form.
    */
   private void initComponents()
   {
      // Optional components are created only when needed; otherwise their fields stay null.
      if(this.parameters.serverType != null)
      {
         serverTypeLabel = new javax.swing.JLabel();
         serverTypeComboBox = new javax.swing.JComboBox<>();
      }
      serverLabel = new javax.swing.JLabel();
      serverTextField = new javax.swing.JTextField();
      if(this.parameters.pathTitle != null)
      {
         pathLabel = new javax.swing.JLabel();
         pathTextField = new javax.swing.JTextField();
      }
      usernameLabel = new javax.swing.JLabel();
      usernameTextField = new javax.swing.JTextField();
      passwordLabel = new javax.swing.JLabel();
      passwordField = new javax.swing.JPasswordField();

      GridBagConstraints gridBagConstraints;
      
      setLayout(new java.awt.GridBagLayout());
      
      if(this.parameters.serverType != null)
      {
         setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
         serverTypeLabel.setText(this.parameters.serverType);
         // Both type components use RELATIVE positions, so they land at cells (0,0) and (1,0),
         // above the fixed rows 1 to 4.
         gridBagConstraints = new java.awt.GridBagConstraints();
         gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
         add(serverTypeLabel, gridBagConstraints);
   
         serverTypeComboBox.setToolTipText("");
         serverTypeComboBox.setMinimumSize(new java.awt.Dimension(126, 25));
         serverTypeComboBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
         for(int i = 0; i < this.parameters.serverTypes.length;i++)
         {
            serverTypeComboBox.addItem(this.parameters.serverTypes[i]);
         }
         serverTypeComboBox.setSelectedIndex(0);
         gridBagConstraints = new java.awt.GridBagConstraints();
         gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
         gridBagConstraints.weightx = 1.0;
         add(serverTypeComboBox, gridBagConstraints);
   
      }
      setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
      serverLabel.setText(this.parameters.serverTitle);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      add(serverLabel, gridBagConstraints);
   
      serverTextField.setToolTipText(this.parameters.serverToolTip);
      serverTextField.setText(this.parameters.serverUrl);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      add(serverTextField, gridBagConstraints);
   
      // Without a path title, row 2 holds nothing, and GridBagLayout gives an empty row zero
      // height, so no gap appears.
      if(this.parameters.pathTitle != null)
      {
         pathLabel.setText(this.parameters.pathTitle);
         gridBagConstraints = new java.awt.GridBagConstraints();
         gridBagConstraints.gridx = 0;
         gridBagConstraints.gridy = 2;
         gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
         add(pathLabel, gridBagConstraints);
   
         pathTextField.setToolTipText(this.parameters.pathToolTip);
         pathTextField.setText(this.parameters.pathValue);
         gridBagConstraints = new java.awt.GridBagConstraints();
         gridBagConstraints.gridx = 1;
         gridBagConstraints.gridy = 2;
         gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
         gridBagConstraints.weightx = 1.0;
         add(pathTextField, gridBagConstraints);
      }
   
      usernameLabel.setText("Username: ");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      add(usernameLabel, gridBagConstraints);
   
      usernameTextField.setToolTipText("Enter Username or leave blank for no authentication.");
      usernameTextField.setText(this.parameters.username);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      add(usernameTextField, gridBagConstraints);
   
      passwordLabel.setText("Password: ");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      add(passwordLabel, gridBagConstraints);
   
      passwordField.setText(this.parameters.password);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      add(passwordField, gridBagConstraints);
   
   }
   // </editor-fold>

   public String getServerType()
   {
      // Valid only when Parameters.serverType was set; otherwise the combo box was never created.
      return (String)serverTypeComboBox.getSelectedItem();
   }
   
   public String getServer()
   {
      this.parameters.serverUrl = (serverTextField.getText().length() > 0)?
                             serverTextField.getText() : null;
      return this.parameters.serverUrl;
   }

   public void setServer(String server)
   {
      serverTextField.setText(server != null ? server : "");
   }
   
   /**
    * Requires pathTitle to have been set, since pathTextField exists only then; the same holds for
    * setPolicy.
    */
   public String getPolicy()
   {
      this.parameters.pathValue = (pathTextField.getText().length() > 0)?
      pathTextField.getText() : null;
      
      return this.parameters.pathValue;
   }
   
   public void setPolicy(String policy)
   {
      pathTextField.setText(policy != null ? policy : "");
   }

   public String getUser()
   {
      // An empty field means no authentication, so it becomes null and is stored in the
      // parameters.
      this.parameters.username = (usernameTextField.getText().length() > 0)?
                        usernameTextField.getText() : null;
      
      return this.parameters.username;
   }

   public void setUser(String user)
   {
      usernameTextField.setText(user != null ? user : "");
   }

   public String getPass()
   {
      // An empty password gives null; otherwise a new String is built from the field's characters
      // and stored in the parameters.
      if((passwordField.getPassword() != null) && (passwordField.getPassword().length > 0))
      {
         this.parameters.password = new String(passwordField.getPassword());
      }
      else
      {
         this.parameters.password = null;
      }
      
      return this.parameters.password;
   }

   public void setPass(String pass)
   {
      passwordField.setText(pass != null ? pass : "");
   }

   /**
    * Returns true for every selection, so this panel never stops the notify pane from closing.
    */
   public boolean canClose(int selection)
   {
      return true;
   }
   
   // <editor-fold defaultstate="collapsed" desc=" Variables Declaration ">                          
   private javax.swing.JComboBox<String> serverTypeComboBox;
   private javax.swing.JLabel serverTypeLabel;
   private javax.swing.JTextField serverTextField;
   private javax.swing.JLabel serverLabel;
   private javax.swing.JTextField pathTextField;
   private javax.swing.JLabel pathLabel;
   private javax.swing.JTextField usernameTextField;
   private javax.swing.JLabel usernameLabel;
   private javax.swing.JPasswordField passwordField;
   private javax.swing.JLabel passwordLabel;
   // </editor-fold>

}
