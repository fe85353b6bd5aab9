/*
 * Lists the property serializers of the security module configuration in a two-column table of
 * serializer name and provider class, with multiple rows selectable. The model reads each cell
 * from the row's PropertySerializer through getValueOf. Column 0 is drawn with a class icon.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * This class represents JTable for serializers.
 *
 */
public class JPropertySerializerTable extends JObjectTable {

    public JPropertySerializerTable() {
        super();

        // Only the name column gets the icon renderer; the class column uses the renderer the base
        // table provides.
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
                private final String names[] = { "Name", "Class" };
                // Sorting by either column uses that column alone, with no second key for ties.
                private final int ORDER_BY_NAME[] =
                    new int[] {
                        0 };
                private final int ORDER_BY_CLASS[] =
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
                                return ORDER_BY_CLASS;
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
                    // Each item must be a PropertySerializer; any other type fails here with
                    // ClassCastException.
                    SecurityModuleConfig.PropertySerializer ps = (SecurityModuleConfig.PropertySerializer) object;

                    switch (col) {
                            case 0 :
                                return ps.getSerializerName();

                            case 1 :
                                return ps.getProviderClass();

                            default :
                                return "";
                        }
                }
                /*
                 * Gets value at
                 * @param row row index
                 * @param col column index
                 * @return cell value
                 */
                public Object getValueAt(int row, int col) {
                    // Delegates to getValueOf so reads by row and reads by object give the same
                    // text.
                    return getValueOf(getRenderItems()[row], col);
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
     * Returns a typed array, so item arrays made through this method hold PropertySerializer
     * elements and can be cast to that array type.
     */
    public Object[] createObjectArray(int length) {
        return new SecurityModuleConfig.PropertySerializer[length];
    }

    /**
     * Shows the column 0 text with a class icon loaded from the classpath on first use; the parent
     * constructor receives the table.
     */
    private static final class IconCellRenderer
            extends NoFocusCellRenderer
    {
        private final JPropertySerializerTable table;

        private IconCellRenderer(JPropertySerializerTable table)
        {
            super(table);
            this.table = table;
            classIcon = null;
        }

        private void installIcons() {
            if (classIcon == null)
                classIcon =
                    new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/class.gif"));
        }

        public void setValue(Object value)
        {
            installIcons();
            if (classIcon != null)
                setIcon(classIcon);

            // With a null value, the text from the previous cell is kept.
            if (value != null)
                setText(value.toString());

        }

        Icon classIcon;
    }
}
