/*
 * Single-column table of role values: each render item is itself the cell value and is stored as a
 * String. A custom renderer draws every row with a role icon and shows a null role as "<global>".
 * Selection is limited to one row.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public class JRoleTable extends JObjectTable {
	/**
	 * The icon is loaded lazily on the first render and then reused for every cell.
	 */
	private static final class IconCellRenderer extends NoFocusCellRenderer {
		Icon principalIcon;

		private final JRoleTable table;

		private IconCellRenderer(JRoleTable table) {
			super(table);
			this.table = table;
			principalIcon = null;
		}

		private void installIcons() {
			if (principalIcon == null) {
				principalIcon = new ImageIcon(this.getClass().getResource(
						"/com/garnetor/wasp/tools/security/resource/role.gif"));
			}
		}

		public void setValue(Object value) {
			installIcons();

			if (principalIcon != null) setIcon(principalIcon);

			if (value == null) {
				setText("<global>");
			} else {
				setText(value.toString());
			}
		}
	}

	protected TableModel createDefaultDataModel() {
		return new ObjectTableModel() {
			private String[] names = { "Role" };

			// Sorting the only column orders rows by that column itself.
			private final int[] ORDER_BY_USER = { 0 };

			public String getColumnName(int col) {
				return names[col];
			}

			public int[] getOrderOf(int col) {
				return ORDER_BY_USER;
			}

			// Rows are the role objects themselves, so the value is the object whatever the
			// column.
			public Object getValueOf(Object object, int col) {
				return object;
			}

			public Object getValueAt(int row, int col) {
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
	 * The backing array is String[], so render items must be strings.
	 */
	protected Object[] createObjectArray(int size) {
		return new String[size];
	}

	public JRoleTable() {
		super();
		// Replaces the default renderer for the role column, and only that column.
		getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));
		getColumnModel().getColumn(0).setPreferredWidth(150);

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setRowSelectionAllowed(true);

		setShowHorizontalLines(true);
		setShowVerticalLines(false);
	}
}
