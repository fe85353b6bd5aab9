/*
 * Lays out a form with four rows: URL, user name, password and provider. Each row has a
 * left-aligned label followed by a field that takes the rest of the row and stretches
 * horizontally. The provider list comes from the current security module configuration, with an
 * auto-detect entry always at index 0. Callers read the entered values through the getters once
 * the user confirms, and getProvider turns the auto-detect choice into null.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.tools.security.ui.SecurityModuleHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class OpenRemoteUserStorePanel extends JPanel {

    private JLabel urlLabel;
    private JTextField urlTextField;
    private JLabel usernameLabel;
    private JTextField usernameTextField;
    private JLabel passwordLabel;
    private JPasswordField passwordTextField;
    private JLabel providerLabel;
    private JComboBox providerComboBox;

    private static final String AUTO_DETECT_SEC_PROVIDER_TEXT =
            "<auto detect>";

    public OpenRemoteUserStorePanel() {
        initComps();
    }

    private void initComps() {
        setLayout(new GridBagLayout());
        GridBagConstraints c;

        // A new constraints object for each row keeps the label from inheriting the previous
        // field's REMAINDER width, which would put it on a row of its own.
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        urlLabel = new JLabel("Ixretia Server URL: ");
        add(urlLabel, c);

        // Prefilled with a local server URL; the user name field below is prefilled with a default
        // in the same way.
        urlTextField = new JTextField("http://localhost:6060");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(urlTextField, c);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        usernameLabel = new JLabel("Username: ");
        add(usernameLabel, c);

        usernameTextField = new JTextField("admin");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(usernameTextField, c);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        passwordLabel = new JLabel("Password: ");
        add(passwordLabel, c);

        passwordTextField = new JPasswordField("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(passwordTextField, c);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        providerLabel = new JLabel("Provider: ");
        add(providerLabel, c);

        providerComboBox = new JComboBox(new ProvidersModel(this));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(providerComboBox, c);
    }

    /**
     * Holds a fixed list of names read once at construction. The selection is stored as whatever
     * object the combo box sets.
     */
    static class ProvidersModel extends AbstractListModel implements
            ComboBoxModel {

        private String[] providerNames;
        private Object selectedProvider;

        private final OpenRemoteUserStorePanel openRemoteUserStorePanel;

        public ProvidersModel(final OpenRemoteUserStorePanel openRemoteUserStorePanel) {
            this.openRemoteUserStorePanel = openRemoteUserStorePanel;
            initProviders();
            // The auto-detect placeholder at index 0 is the initial choice.
            selectedProvider =
                    providerNames[0];
        }

        /**
         * Builds the names with the auto-detect placeholder first, so the array is never empty.
         * Example: two configured providers named A and B give a size of three, with A at index 1
         * and B at index 2.
         */
        private void initProviders() {
            final SecurityModuleHelper securityModuleHelper =
                    new SecurityModuleHelper();
            securityModuleHelper.setCurrentSecurityModuleConfig();
            final SecurityModuleConfig.SecurityProvider[] providers =
                    securityModuleHelper.getSecurityProviders();
            if (providers == null || providers.length == 0) {
                providerNames = new String[1];
                providerNames[0] = AUTO_DETECT_SEC_PROVIDER_TEXT;
            } else {
                providerNames = new String[providers.length + 1];
                providerNames[0] = AUTO_DETECT_SEC_PROVIDER_TEXT;
                for (int i = 0; i < providers.length; i++) {
                    providerNames[i + 1] =
                            providers[i].getProviderName();
                }
            }
        }

        public int getSize() {
            return providerNames.length;
        }

        public Object getElementAt(final int index) {
            return providerNames[index];
        }
        public void setSelectedItem(final Object selectedItem) {
            selectedProvider = selectedItem;
        }

        public Object getSelectedItem() {
            return selectedProvider;
        }
    }

    public String getURL() {
        return urlTextField.getText();
    }

    public String getUsername() {
        return usernameTextField.getText();
    }

    public String getPassword() {
        return passwordTextField.getText();
    }

    /**
     * Index 0 is the auto-detect placeholder and maps to null; any other choice returns that
     * provider's name.
     */
    public String getProvider() {
        if (providerComboBox.getSelectedIndex() == 0) {
            return null;
        }
        return providerComboBox.getSelectedItem().toString();
    }
}
