/*
 * Table of security providers with two editable check box columns, initiating (I) and accepting
 * (A), followed by name and class columns. The check box state lives in datas, a
 * SecurityProviderData array parallel to the render items and indexed by row. The helper and mode
 * set through setHelper decide which helper calls read and write that state, either module-wide
 * (SECURITY) or per endpoint (ENDPOINT). Every edit writes datas through the helper, then reloads
 * datas from it, so the table always shows the stored state.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.config.SecurityModuleConfig.SecurityProvider;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;
import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import org.ixretia.wasp.admin.AdminServiceException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public class JSecurityProviderTable extends JObjectTable {
	/**
	 * The mode constants select which helper methods setRenderItems and setValueAt call.
	 */
	public static int SECURITY = JSecuritySettingsPanel.SECURITY;

	public static int ENDPOINT = JSecuritySettingsPanel.ENDPOINT;

	SecurityModuleHelper helper;

	int mode;

	/**
	 * Row i of datas belongs to render item i; setRenderItems rebuilds it whenever the items
	 * change.
	 */
	SecurityProviderData[] datas = {};

	private static final class IconCellRenderer extends NoFocusCellRenderer {
		Icon classIcon;

		private final JSecurityProviderTable table;

		private IconCellRenderer(JSecurityProviderTable table) {
			super(table);
			this.table = table;
			classIcon = null;
		}

		private void installIcons() {
			if (classIcon == null) {
				classIcon = new ImageIcon(this.getClass().getResource(
						"/com/garnetor/wasp/tools/security/resource/class.gif"));
			}
		}

		public void setValue(Object value) {
			installIcons();

			if (classIcon != null) setIcon(classIcon);

			if (value != null) {
				setText(value.toString());
			}
		}
	}

	protected TableModel createDefaultDataModel() {
		return new ObjectTableModel() {
			private final String[] names = { "I", "A", "Name", "Class" };

			private final int[] ORDER_BY_NAME = { 2, };

			private final int[] ORDER_BY_CLASS = { 3, };

			public String getColumnName(int col) {
				return names[col];
			}

			// Only the name and class columns are sortable; the check box columns return
			// ORDER_BY_NONE.
			public int[] getOrderOf(int col) {
				switch (col) {
					case 2:
						return ORDER_BY_NAME;
					case 3:
						return ORDER_BY_CLASS;
				}

				return ORDER_BY_NONE;
			}

			// Check box columns yield "" here because their state comes from datas, not from the
			// provider object.
			public Object getValueOf(Object object, int col) {
				SecurityModuleConfig.SecurityProvider sp = (SecurityModuleConfig.SecurityProvider) object;
				switch (col) {
					case 2:
						return sp.getProviderName();
					case 3:
						return sp.getProviderClass();
					default:
						return "";
				}
			}

			public Object getValueAt(int row, int col) {
				SecurityModuleConfig.SecurityProvider sp = (SecurityModuleConfig.SecurityProvider) getRenderItems()[row];
				switch (col) {
					case 0:
						return datas[row].initiating ? Boolean.TRUE : Boolean.FALSE;
					case 1:
						return datas[row].accepting ? Boolean.TRUE : Boolean.FALSE;
					case 2:
						return sp.getProviderName();
					case 3:
						return sp.getProviderClass();
					default:
						return "";
				}
			}

			public void setValueAt(Object value, int row, int col) {
				if (col == 0) {
					// Checking one initiating box first clears it on every row, so at most one
					// provider is initiating.
					if (value.equals(Boolean.TRUE)) {
						for (int ui = 0; ui < datas.length; ui++) {
							if (datas[ui].initiating) {
								datas[ui].initiating = false;
							}
						}
					}
					// Persists the change, flushes, then reloads datas so the values match what
					// the helper stored.
					datas[row].initiating = (value.equals(Boolean.TRUE)) ? true : false;

					if (mode == SECURITY) {
						helper.setInitiatingSecurityProvider(datas);
						helper.flush();
						datas = helper
								.getSecurityProviderDatas((SecurityProvider[]) getRenderItems());
					} else if (mode == ENDPOINT) {
						helper.setInitiatingSecurityProviderPerEnd(datas);
						helper.flush();
						datas = helper
								.getSecurityProviderDatasPerEnd((SecurityProvider[]) getRenderItems());
					} else {
						throw new RuntimeException("SecurityModuleHelper must be set.");
					}
					fireTableDataChanged();
				} else if (col == 1) {
					// The accepting flag is copied to every row with the same provider name, so
					// duplicates of one name never disagree.
					datas[row].accepting = (value.equals(Boolean.TRUE)) ? true : false;
					for (int ui = 0; ui < datas.length; ui++) {
						if (ui != row && datas[row].name.equals(datas[ui].name)) {
							datas[ui].accepting = datas[row].accepting;
						}
					}
					if (mode == SECURITY) {
						helper.setAcceptingSecurityProviders(datas);
						datas = helper
								.getSecurityProviderDatas((SecurityProvider[]) getRenderItems());
					} else if (mode == ENDPOINT) {
						try {
							// A failure here is reported in a dialog rather than rethrown; datas
							// is still reloaded below, so the table shows what the helper actually
							// holds.
							helper.setAcceptingSecurityProvidersPerEnd(datas);
						} catch (AdminServiceException e) {
							e.printStackTrace();
							String msg = e.getMessage();
							if (msg != null) {
								// Keeps only the first line of the message, so "Failed\ndetail"
								// shows as "Failed"; a message that starts with a newline is shown
								// whole.
								int j = msg.indexOf('\n');
								if (j > 0) {
									msg = msg.substring(0, j);
								}
							} else {
								msg = "";
							}
							JNotifyPane.showMessageDialog(JSecurityProviderTable.this,
									"Cannot set accepting providers.\n" + msg,
									"Admin Service - Error", JNotifyPane.ERROR_MESSAGE);
						}
						datas = helper
								.getSecurityProviderDatasPerEnd((SecurityProvider[]) getRenderItems());
					} else {
						throw new RuntimeException("SecurityModuleHelper must be set.");
					}
					helper.flush();
					fireTableDataChanged();
				} else {
					throw new RuntimeException("Helper not set");
				}
			}

			public boolean isCellEditable(int row, int col) {
				return col < 2;
			}

			public Class getColumnClass(int columnIndex) {
				// Derived from the row 0 value, so columns 0 and 1 report Boolean and render as
				// check boxes.
				return getValueAt(0, columnIndex).getClass();
			}

			public int getColumnCount() {
				return names.length;
			}

			public int getRowCount() {
				return getRenderItems().length;
			}
		};
	}

	public Object[] createObjectArray(int size) {
		return new SecurityModuleConfig.SecurityProvider[size];
	}

	public JSecurityProviderTable() {
		super();
		// Narrow widths for the two check box columns.
		getColumnModel().getColumn(0).setMaxWidth(25);
		getColumnModel().getColumn(1).setMaxWidth(25);
		getColumnModel().getColumn(2).setCellRenderer(new IconCellRenderer(this));
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setRowSelectionAllowed(true);

		setShowHorizontalLines(true);
		setShowVerticalLines(false);
	}

	/**
	 * Must be called before items are set, with mode equal to SECURITY or ENDPOINT; otherwise
	 * setRenderItems throws.
	 */
	public void setHelper(SecurityModuleHelper helper, int mode) {
		this.helper = helper;
		this.mode = mode;
	}

	protected void setRenderItems(Object[] items) {
		if (mode == SECURITY) {
			// datas is rebuilt before super.setRenderItems, so the row state is ready when the
			// table refreshes.
			datas = helper.getSecurityProviderDatas((SecurityProvider[]) items);
		} else if (mode == ENDPOINT) {
			datas = helper.getSecurityProviderDatasPerEnd((SecurityProvider[]) items);
		} else {
			throw new RuntimeException("SecurityModuleHelper must be set.");
		}
		super.setRenderItems(items);
	}
}
