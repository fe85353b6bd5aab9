/*
 * Shows java.security.Principal items in a single-column object table of user names, with only one
 * row selectable at a time. The model reads cells from getRenderItems and uses the same order for
 * every column. A renderer draws each name with a user icon and shows "<global>" for a null entry.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import java.security.Principal;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public class JUserTable extends JObjectTable {

    /**
     * Loads the user icon on first use and labels a null cell "<global>".
     */
    private static final class IconCellRenderer extends NoFocusCellRenderer {
		private final JUserTable table;
		Icon principalIcon;
		
		private IconCellRenderer(JUserTable table) {
			super(table);

			this.table = table;
			this.principalIcon = null;
        }
        
        private void installIcons() {
            if (principalIcon == null) 
                principalIcon = new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/user.gif"));
        }
                    
        public void setValue(Object value) {
            installIcons();                
            Icon icon = principalIcon;
            
            // The icon is set only when it is not null, so only the text is shown without one.
            if (icon != null) setIcon(icon);                                                
            if (value == null) {
                setText("<global>");
            }
            else {
                setText(value.toString());
            }
        }
    }
        
    protected TableModel createDefaultDataModel() {
        return new ObjectTableModel() {
            private String[] names = new String[] {"User"};
            private final int[] ORDER_BY_USER = new int[] {0};
            
            public String getColumnName(int column) {
                return names[column];
            }

            public int[] getOrderOf(int col) {
                // There is one column, so every index maps to the same order, {0}.
                return ORDER_BY_USER;
            }
                        
            public Object getValueOf (Object object, int col) {
                Principal principal = (Principal) object;
                switch(col) {
                    // A null principal yields null rather than a name; the renderer then shows
                    // "<global>".
                    case 0: return principal!=null?principal.getName():principal;
                }
                // Reached only for a column index other than 0.
                return "";
            }
                                                                                
            
            public Object getValueAt(int row, int col) {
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
        // Gives a Principal-typed array so the cast in getValueOf holds.
        return new Principal[length];
    }
            
    public JUserTable() {
        // Installs the icon renderer on the only column.
        getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));
        getColumnModel().getColumn(0).setPreferredWidth(150);
        
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(true);
        setShowHorizontalLines(true);
        setShowVerticalLines(false);
    }
                
}
