/*
 * Builds a form with two text fields for a security provider's name and class, meant to sit in a
 * JNotifyPane that asks canClose before closing. The getters return trimmed text, or null when a
 * field is blank, and the setters show null as an empty field. For selection 1, canClose requires
 * a name, plus a class that either loads with Class.forName or that the user accepts in a
 * confirmation dialog.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Panel to add/edit provider info. Implements
 * JNotifyPane.Custom to validate data.
 *
 */
public class JProviderAddPanel extends JPanel implements JNotifyPane.Custom  {

    private static final Category cat =
            Category.getCategory("com.garnetor.wasp.tools.security.ui.JProviderAddPanel");

    public JProviderAddPanel() {
        initComponents ();
    }

    private void initComponents() {
        nameLabel = new JLabel();
        nameTextField = new JTextField();
        providerClassLabel = new JLabel();
        providerClassTextField = new JTextField();

        setLayout(new GridBagLayout());

        setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        setPreferredSize(new Dimension(250, 52));
        setMinimumSize(new Dimension(250, 42));
        nameLabel.setText("Name:");
        GridBagConstraints gridBagConstraints1;

        // First row: these constraints keep the default relative grid position, so the label and
        // field land side by side in row 0.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.ipadx = 5;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(nameLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        // weightx 1.0 lets the text field take any extra width while the label keeps its size.
        gridBagConstraints1.weightx = 1.0;
        add(nameTextField, gridBagConstraints1);

        providerClassLabel.setText("Provider class: ");
        // Second row uses explicit cells, column 0 and column 1 of row 1, to sit under the first
        // pair.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.ipadx = 5;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(providerClassLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        add(providerClassTextField, gridBagConstraints1);

    }

    public String getProviderName(){
        // Blank or whitespace-only text gives null, e.g. "  " gives null while " Foo " gives
        // "Foo".
        if(nameTextField.getText().trim().length() < 1)
            return null;
        return nameTextField.getText().trim();
    }

    public void setProviderName(String name){
        nameTextField.setText(name != null ? name : "");
    }

    public String getProviderClass(){
        if(providerClassTextField.getText().trim().length() < 1)
            return null;
        return providerClassTextField.getText().trim();
    }

    public void setProviderClass(String name){
        providerClassTextField.setText(name != null ? name : "");
    }

    public boolean canClose(int selection) {
        // Only selection 1 is checked; any other selection closes without validation.
        if(selection == 1) {
            if(nameTextField.getText().trim().length() < 1) {
                JNotifyPane.showMessageDialog(this, "No provider name.", "Error", JNotifyPane.ERROR_MESSAGE);
                // The missing-name case is also logged; the missing-class case in isClassValid
                // only shows a dialog.
                cat.error("No provider name.");
                return false;
            }
            if(isClassValid(providerClassTextField.getText().trim()) == false) {
                return false;
            }
        }
        return true;
    }

    private boolean isClassValid(String clazz) {
        if(clazz.length() < 1) {
            JNotifyPane.showMessageDialog(this, "No provider Class.", "Error", JNotifyPane.ERROR_MESSAGE);
            return false;
        }
        try {
            // Class.forName loads and initializes the class, so its static initializers run during
            // validation.
            Class.forName(clazz);

        } catch(ClassNotFoundException cnfe) {
            int answer = JNotifyPane.showConfirmDialog(this, clazz + "\nProvider Class not found, add anyway?", "Class Not Found" , JNotifyPane.YES_NO, JNotifyPane.QUESTION_MESSAGE);
            // Only answer 1 accepts the unknown class; any other answer keeps the dialog open.
            if(answer != 1)
                return false;
        }
        return true;
    }

    private JLabel nameLabel;
    private JLabel providerClassLabel;
    private JTextField providerClassTextField;
    private JTextField nameTextField;

}
