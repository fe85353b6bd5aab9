/*
 * Table model for identity associations with three columns: provider, username and password. It
 * reads its rows from the owning table's render items on every call, so the row count and the cell
 * values always come from the same array. Only the provider and username columns report a sort
 * order.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

class IdentityAssociationTableModel extends ObjectTableModel {

    private String names[];
    private final int ORDER_BY_PROVIDER[];
    private final int ORDER_BY_USERNAME[];
    private final JIdentityAssociationTable owner;

    IdentityAssociationTableModel(JIdentityAssociationTable owner) {
        this.owner = owner;
        names = (new String[] {
            "Provider", "Username", "Password"
        });
        // Each sort key names one column: provider sorts by column 0 and username by column 1.
        ORDER_BY_PROVIDER = (new int[] {
            0
        });
        ORDER_BY_USERNAME = (new int[] {
            1
        });
    }

    public String getColumnName(int column) {
        return names[column];
    }

    public int[] getOrderOf(int col) {
        switch(col) {
        case 0:
            return ORDER_BY_PROVIDER;

        case 1:
            return ORDER_BY_USERNAME;
        }
        // Any other column, including the password column, reports the inherited ORDER_BY_NONE.
        return ORDER_BY_NONE;
    }

    public Object getValueOf(Object object, int col) {
        ServiceBindingConfig.IdentityAssociation association = (ServiceBindingConfig.IdentityAssociation)object;
        switch(col) {
        case 0:
            return association.getProviderName();

        case 1:
            return association.getIdentityName();

        case 2:
            // A null password yields the fixed string "1234567890" instead of null or empty text.
            return association.getPassword() != null ? new String(association.getPassword()) : "1234567890";
        }
        return "";
    }

    /**
     * The row indexes straight into the owner's render array, and each item must be an
     * IdentityAssociation or the cast in getValueOf fails.
     */
    public Object getValueAt(int row, int col) {
        return getValueOf(owner.getRenderItems()[row], col);
    }

    public int getColumnCount() {
        return names.length;
    }

    public int getRowCount() {
        return owner.getRenderItems().length;
    }
}
