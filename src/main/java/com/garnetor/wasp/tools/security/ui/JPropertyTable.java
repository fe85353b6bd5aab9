/*
 * Shows name/value configuration properties in a two-column table where only the value column is
 * editable. The mode set with setHelper picks one of four property groups held by
 * SecurityModuleHelper, and loadItems, saveItems and setValueAt all dispatch on it in the same
 * way. Editing a value changes the Property in place, writes the whole item array back to the
 * helper, flushes, and reloads the table from the helper. setHelper must be called before any
 * load, save or edit: mode starts at 0, and every dispatch then throws.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.config.Property;
import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * JPropertyTable is table to display configuration properties
 */
public class JPropertyTable extends JObjectTable {

    /**
     * Mode values for setHelper, one per property group in the helper.
     */
    public static int SYSTEM  = 1;
    public static int PSTORE  = 2;
    public static int ACCESS  = 3;
    public static int POLICY  = 4;

    SecurityModuleHelper helper;
    int mode;

    public JPropertyTable() {
        super();
        // Installs a plain renderer for Object-class columns, resolving Object.class once into the
        // static objectClass.
        this.setDefaultRenderer(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, new DefaultTableCellRenderer());
        this.getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));


        //Set Selection policy
        this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.setRowSelectionAllowed(true);

        this.setShowHorizontalLines(true);
        this.setShowVerticalLines(false);

    }

    protected TableModel createDefaultDataModel() {
        return
            new ObjectTableModel() {
                private final String names[] = { "Name", "Value" };
                // Sort keys: each column sorts on itself only.
                private final int ORDER_BY_NAME[] =
                    new int[] {
                        0 };
                private final int ORDER_BY_VALUE[] =
                    new int[] {
                        1 };
                /*
                 * Gets column name
                 * @index column index
                 * @return column name
                 */
                public String getColumnName(int column) {
                    return names[column];
                }
                /*
                 * Gets order columns for given column
                 * @index column index
                 * @return order columns
                 */
                public int[] getOrderOf(int col) {
                    switch (col) {
                            case 0 :
                                return ORDER_BY_NAME;
                            case 1 :
                                return ORDER_BY_VALUE;
                            default :
                                return ORDER_BY_NONE;
                        }
                }
                /*
                 * Gets cell value at
                 * @object row object
                 * @param col column index
                 * @return cell value
                 */
                public Object getValueOf(Object object, int col) {
                    Property ps = (Property) object;

                    switch (col) {

                            case 0 :
                                return ps.getName();

                            case 1 :
                                return ps.getValue();

                            default :
                                return "";
                        }
                }

                public Object getValueAt(int row, int col)
                {
                    return getValueOf((Property)getRenderItems()[row], col);
                }
                /*
                 * Sets value at
                 * @param value value to set
                 * @param row row index
                 * @param col column index
                 */
                public void setValueAt(Object value, int row, int col) {
                    // The new value goes into the row's existing Property before the helper is
                    // updated, so even when the mode is invalid and the exception below is thrown,
                    // this change has already been made.
                    Property ps = (Property)getRenderItems()[row];
                    if (col == 1) {
                        // value must be non-null; any edited object is stored as its string form.
                        ps.setValue(value.toString());
                        if (mode == SYSTEM){
                            // Saves the full item array, not just the edited row, then flushes and
                            // reloads, so the table shows what the helper holds after the save.
                            // The cast needs the items to be a Property[] at runtime.
                            helper.setSystemProperties((Property [])getItems());
                            helper.flush();
                            setItems(helper.getSystemProperties());
                        }else if (mode == PSTORE){
                            helper.setPStoreProperties((Property [])getItems());
                            helper.flush();
                            setItems(helper.getPStoreProperties());
                        }else if (mode == ACCESS){
                            helper.setAccessControllerProperties((Property [])getItems());
                            helper.flush();
                            setItems(helper.getAccessControllerProperties());
                        }else if (mode == POLICY){
                            helper.setUpdateablePolicyProperties((Property [])getItems());
                            helper.flush();
                            setItems(helper.getUpdateablePolicyProperties());
                        }else{
                            throw new RuntimeException("Helper not set");
                        }

                    }

                }

                // Names are never editable; only values are.
                public boolean isCellEditable(int row, int column) {
                    return column == 1;
                }

                public int getColumnCount() {
                    return names.length;
                }
                public int getRowCount() {
                    return getRenderItems().length;
                }
            };
    }

    /**
     * Gives arrays of runtime type Property[], which the casts of getItems() in setValueAt need in
     * order to succeed.
     */
    protected Object[] createObjectArray(int length) {
        return new Property[length];
    }


    public void setHelper(SecurityModuleHelper helper, int mode){
        this.helper = helper;
        this.mode = mode;
    }

    /**
     * Returns the helper's current properties for the mode; throws for mode 0 or any unknown mode.
     */
    public Property [] loadItems(){
        if (mode == SYSTEM){
            return helper.getSystemProperties();
        }else if (mode == PSTORE){
            return helper.getPStoreProperties();
        }else if (mode == ACCESS){
            return helper.getAccessControllerProperties();
        }else if (mode == POLICY){
            return helper.getUpdateablePolicyProperties();
        }else{
            throw new RuntimeException("Helper not set");
        }
    }
    /**
     * Hands the array to the helper for the current mode. Unlike an edit in setValueAt, it does
     * not flush and does not change the table's items.
     */
    public void saveItems(Property [] properties){
        if (mode == SYSTEM){
            helper.setSystemProperties(properties);
        }else if (mode == PSTORE){
            helper.setPStoreProperties(properties);
        }else if (mode == ACCESS){
            helper.setAccessControllerProperties(properties);
        }else if (mode == POLICY){
            helper.setUpdateablePolicyProperties(properties);
        }else{
            throw new RuntimeException("Helper not set");
        }
    }
    /**
     * Refreshes the table from the helper; like loadItems, it needs a valid mode.
     */
    public void updateItems() {
        this.setItems(loadItems());
    }

    static Class objectClass;

 /*
  * returns a Class instance for the given fully qualified name
  */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Draws column 0 with a property icon loaded from the classpath on first use.
     */
    private static final class IconCellRenderer
            extends DefaultTableCellRenderer
    {
        private final JPropertyTable table;

        private IconCellRenderer(JPropertyTable table)
        {
            this.table = table;
            propertyIcon = null;
        }

        private void installIcons() {
            if (propertyIcon == null)
                propertyIcon =
                    new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/property.gif"));
        }

        public void setValue(Object value)
        {
            installIcons();
            if (propertyIcon != null)
                setIcon(propertyIcon);

            // With a null value, the previous cell's text stays.
            if (value != null)
                setText(value.toString());
        }

        Icon propertyIcon;
    }
}
