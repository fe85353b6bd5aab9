/*
 * Lets the user edit an X.500 distinguished name as seven separate text fields (CN, OU, O, L, ST,
 * C, EmailAddress), each on its own label and field row. The constructor builds the fields and,
 * for a non-null, non-empty DN, first checks it by constructing an X500Name and then splits it
 * into the fields by key. getDN goes the other way, joining each non-empty field with its key
 * prefix in that fixed order. Parse problems are shown as warning dialogs that include the
 * offending DN.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.security.x509.X500Name;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConstructDNPanel  extends JPanel {
    
    private JLabel             lblCN, lblOU, lblO, lblL, lblST, lblC, 
		lblEmailAddress;
    private JTextField	       txtCN, txtOU, txtO, txtL, txtST, txtC, 
	txtEmailAddress;
    private final String EMPTY_STRING = "";
    private final String DN_ERR_TITLE = "Distinguished Name Error";
    /**
     * The offending DN string is appended to this prefix in both warning dialogs.
     */
    private final String DN_ERR_MSG_LABEL = "Malformed distinguished name "
	+ "(DN): ";	
    
    /**
     * This panel contains text boxes for entering values for each DN element
     */
    public ConstructDNPanel(String DN) {
	// initialize panel and set DN if it exists
	initComps();
	// initComps must run before setDN, because setDN writes into the text fields that initComps
	// creates.
	if (DN != null && !EMPTY_STRING.equals(DN))
	    setDN(DN);
    }


    /**
     * returns the DN constructed from user entered information
     */
    public String getDN() {
	// Empty fields are skipped by getPart; when CN is empty the leading comma of the first part
	// that follows is removed before returning.
	StringBuffer sb = new StringBuffer();
	// Example: CN "Alice", OU empty, O "Acme", C "US" produces "CN=Alice,O=Acme,C=US"; values are
	// inserted exactly as typed.
	sb.append(getPart("CN=", txtCN));
	sb.append(getPart(",OU=", txtOU));
	sb.append(getPart(",O=", txtO));
	sb.append(getPart(",L=", txtL));
	sb.append(getPart(",ST=", txtST));
	sb.append(getPart(",C=", txtC));
	sb.append(getPart(",EmailAddress=", txtEmailAddress));
	// When every field is empty the buffer stays empty and an empty string is returned.
	return sb.length() > 0 && sb.charAt(0) == ',' ? sb.substring(1) : sb.toString();
    }

    /**
     * sets the DN based on the X500Name class
     */
    private void setDN(String DN) {
	try {
	    // The X500Name is built only to check the DN and is then discarded; any exception it
	    // throws leads to the warning and an early return with no field filled.
	    X500Name x500Name = new X500Name(DN);
	    if (x500Name == null)
		throw new IllegalArgumentException("malformed distinguished "
					      + "name");
	} catch (Exception ex) {
	    ErrorDialog.showWarning(this, 
					      DN_ERR_TITLE, 
					      DN_ERR_MSG_LABEL + DN);
	    return;
	}
	
	// Commas and equals signs separate tokens; surrounding spaces and tabs are trimmed, so a
	// value containing a space such as "John Smith" is kept whole.
	StringTokenizer st = new StringTokenizer(DN, ",=", false);
	String key, value;
	try {
	    while (st.hasMoreElements()) {
		// Tokens are read in key/value pairs: "CN=Alice, O=Acme" gives CN, Alice, O, Acme. Keys
		// match case-insensitively, unknown keys are skipped without notice, and a repeated key
		// overwrites the earlier value.
		key = st.nextToken().trim();
		value = st.nextToken().trim();
		if ("CN".equalsIgnoreCase(key))
		    txtCN.setText(value);
		else if ("OU".equalsIgnoreCase(key))
		    txtOU.setText(value);
		else if ("O".equalsIgnoreCase(key))
		    txtO.setText(value);
		else if ("L".equalsIgnoreCase(key))
		    txtL.setText(value);
		else if ("ST".equalsIgnoreCase(key))
		    txtST.setText(value);
		else if ("C".equalsIgnoreCase(key))
		    txtC.setText(value);
		else if ("EmailAddress".equalsIgnoreCase(key))
		    txtEmailAddress.setText(value);
	    }
	} catch (NoSuchElementException ex) {
	    // Reached when a key has no following value token; fields already filled from earlier
	    // pairs keep their values.
	    ErrorDialog.showWarning(this, 
					      DN_ERR_TITLE, 
					      DN_ERR_MSG_LABEL + DN);
	}
    }
        
    /**
     * returns part of a DN given label and JTextField component
     */
    private String getPart(String label, JTextField field) {
	// Not trimmed, so a field holding only spaces is not empty and is emitted as part of the DN.
	String value = field.getText();
	if (value == null)
	    return EMPTY_STRING;
	if (value.length() == 0)
	    return EMPTY_STRING;
	else
	    return label + value;
    }

    
    /**
     * initializes all JLable and JTextField components
     */
    private void initComps() {
	// Each text field asks for a preferred width of 30 columns.
	lblCN = new JLabel("Name (CN):");
	txtCN =new JTextField(30);
	
	lblOU = new JLabel("Organizational unit (OU):");
	txtOU =new JTextField(30);
	
	lblO = new JLabel("Organization (O):");
	txtO =new JTextField(30);

	lblL = new JLabel("City or Locality (L):");
	txtL =new JTextField(30);
	
	lblST = new JLabel("State or Province (ST):");
	txtST =new JTextField(30);

	lblC = new JLabel("Two-letter country code (C):");
	txtC =new JTextField(30);

	lblEmailAddress = new JLabel("Email Address (EmailAddress):");
	txtEmailAddress =new JTextField(30);
	
	// Labels go in column 0 and fields in column 1, rows 0 to 6 in the same order getDN uses, all
	// with 4-pixel insets.
	setLayout(new GridBagLayout());
	
	Insets insets = new Insets(4,4,4,4);
	
	// A fresh constraints object for each component keeps one row's settings from carrying into
	// the next; only the fields get weightx 1.0 and horizontal fill, so they take all extra width
	// while labels keep their preferred size, anchored west.
	GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 0;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblCN,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtCN,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 1;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblOU,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtOU,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 2;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblO ,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtO,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 3;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblL,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtL,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 4;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblST,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 4;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtST,gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 5;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblC, gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 5;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtC, gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 6;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
	add(lblEmailAddress, gridBagConstraints1);
	
	gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 6;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = insets;
        gridBagConstraints1.anchor =  GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
	add(txtEmailAddress, gridBagConstraints1);
    }
}
