/*
 * Table listing identity associations through IdentityAssociationTableModel. The provider column
 * is drawn with a user icon and the password column with a masked password field. The model keeps
 * a reference to this table and reads its rows back from the table's render items, which
 * createObjectArray types as IdentityAssociation arrays. The constructor installs both renderers
 * by column index and limits selection to one row.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.tools.common.ui.JObjectTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class JIdentityAssociationTable extends JObjectTable
{

    SecurityModuleHelper helper = null;
    
	protected TableModel createDefaultDataModel()
	{
		return new IdentityAssociationTableModel(this);
	}

	protected Object[] createObjectArray(int length)
	{
		return new ServiceBindingConfig.IdentityAssociation[length];
	}

    public void setHelper(SecurityModuleHelper helper){
        this.helper = helper;
    }

	/**
	 * Renders the provider column: every cell shows the user icon, and a null provider appears as
	 * "<global>".
	 */
	private static final class IconCellRenderer extends NoFocusCellRenderer
	{

		public void setValue(Object value)
		{
			installIcons();
			if(principalIcon != null)
			    setIcon(principalIcon);
			if(value == null)
			    setText("<global>");
			else
			    setText(value.toString());
		}

		/**
		 * The icon is loaded once, on the first rendered cell, and reused afterwards.
		 */
		private void installIcons()
		{
			if(principalIcon == null)
			    principalIcon = new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/security/resource/user.gif"));
		}

		Icon principalIcon;
		private final JIdentityAssociationTable owner;

		private IconCellRenderer(JIdentityAssociationTable owner)
		{
			super(owner);
			this.owner = owner;
			principalIcon = null;
		}
	}

	private static final class PasswordCellRenderer extends JPasswordField implements TableCellRenderer
	{

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Clearing hasFocus means the focus border and focus colours are never applied, so
			// every cell gets the 1-pixel empty border.
			hasFocus = false;
			if(isSelected)
			{
			    super.setForeground(table.getSelectionForeground());
			    super.setBackground(table.getSelectionBackground());
			} else
			{
			    // Unselected cells take their colours from the owning table rather than from the
			    // table argument.
			    super.setForeground(owner.getForeground());
			    super.setBackground(owner.getBackground());
			}
			setFont(table.getFont());
			if(hasFocus)
			{
			    setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			    if(table.isCellEditable(row, column))
			    {
			        super.setForeground(UIManager.getColor("Table.focusCellForeground"));
			        super.setBackground(UIManager.getColor("Table.focusCellBackground"));
			    }
			} else
			{
			    setBorder(noFocusBorder);
			}
			setValue(value);
			Color back = getBackground();
			// Opacity is turned off when the cell background equals an opaque table's background,
			// so the table's own painting shows through.
			boolean colorMatch = back != null && back.equals(table.getBackground()) && table.isOpaque();
			setOpaque(!colorMatch);
			return this;
		}

		protected void setValue(Object value)
		{
			// A null value renders as empty text. The password field masks whatever text is set.
			setText(value != null ? value.toString() : "");
		}

		protected Border noFocusBorder;
		private final JIdentityAssociationTable owner;

		public PasswordCellRenderer(JIdentityAssociationTable owner)
		{
			// The initial text "..." is replaced on each render by setValue.
			super("...");
			this.owner = owner;
			noFocusBorder = new EmptyBorder(1, 1, 1, 1);
			setBorder(null);
		}
	}

	public JIdentityAssociationTable()
	{
		// Columns are addressed by index 0 and 2, which are the model's provider and password
		// columns, so the column model must already hold three columns here.
		getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));
		getColumnModel().getColumn(0).setPreferredWidth(150);
		getColumnModel().getColumn(2).setCellRenderer(new PasswordCellRenderer(this));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setRowSelectionAllowed(true);
		setShowHorizontalLines(true);
		setShowVerticalLines(false);
	}
}
