/*
 * Shows ServiceEndpoint items in an object table with two columns, instance name and endpoint
 * path, and allows only a single selected row. The anonymous model reads each cell from the array
 * returned by getRenderItems, casting every item to ServiceEndpoint. For each column it also gives
 * an order of column indexes, starting with that column. Column 0 uses a renderer that adds a user
 * icon and shows "<global>" for null values.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import org.ixretia.wasp.admin.ServiceEndpoint;

public class JServiceEndpointTable extends JObjectTable {

    /**
     * Draws the instance column, loading its icon lazily on the first call to setValue.
     */
    private static final class IconCellRenderer extends NoFocusCellRenderer {
		private final JServiceEndpointTable table;
		Icon principalIcon;
		
		private IconCellRenderer(JServiceEndpointTable table) {
			super(table);

			this.table = table;
			// Left null so the image is loaded on first use rather than when the renderer is
			// built.
			this.principalIcon = null;
        }
        
        private void installIcons() {
            // Loads the image only once; later calls reuse the same icon.
            if (principalIcon == null) 
                principalIcon = new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/user.gif"));
        }
                    
        public void setValue(Object value) {
            installIcons();                
            Icon icon = principalIcon;
            
            if (icon != null) setIcon(icon);                                                
            if (value == null) {
                // A null cell, such as an instance with no name, is labelled "<global>".
                setText("<global>");
            }
            else {
                setText(value.toString());
            }
        }
    }
        
    protected TableModel createDefaultDataModel() {
        return new ObjectTableModel() {
            private String[] names = new String[] {"Instance","Endpoint"};
            // Clicking column 0 gives {0, 1}, instance name then path; column 1 gives the reverse.
            private final int[] ORDER_BY_INSTANCE = new int[] {0, 1};
            private final int[] ORDER_BY_ENDPOINT = new int[] {1, 0};
            
            public String getColumnName(int column) {
                return names[column];
            }

            public int[] getOrderOf(int col) {
                switch (col) {
                    case 0: return ORDER_BY_INSTANCE;
                    case 1: return ORDER_BY_ENDPOINT;
                };
                // Any other column index falls back to ORDER_BY_NONE, inherited from
                // ObjectTableModel.
                return ORDER_BY_NONE;
            }
                        
            public Object getValueOf (Object object, int col) {
                // Items must be ServiceEndpoint, which createObjectArray guarantees for arrays
                // built through it.
                ServiceEndpoint endpoint = (ServiceEndpoint) object;
                switch(col) {
                    case 0: return endpoint.serviceInstance.name;
                    case 1: return endpoint.path;
                }
                // Reached only for column indexes outside 0 and 1.
                return "";
            }
                                                                                
            
            public Object getValueAt(int row, int col) {
                // Indexes the current render array, so each row follows that array's order.
                return getValueOf(getRenderItems()[row],col);
            }
            
            public int getColumnCount() {
                return names.length;
            }
            
            public int getRowCount() {
                return getRenderItems().length;
            }
        };
    }
    
    protected Object[] createObjectArray(int length) {
        // Gives a ServiceEndpoint-typed array so the cast in getValueOf holds.
        return new ServiceEndpoint[length];
    }
            
    public JServiceEndpointTable() {
        // Only the instance column gets the icon renderer; the path column keeps the default.
        getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));
        getColumnModel().getColumn(0).setPreferredWidth(150);
        
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(true);
        setShowHorizontalLines(true);
        setShowVerticalLines(false);
    }
                
}
