package com.garnetor.wasp.tools.common.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table whose rows are objects. Subclasses give the model (an ObjectTableModel, built in
 * createDefaultDataModel) and the array type of the items (createObjectArray). The model reads the
 * rows from getRenderItems(): the items in the order chosen by a click on a column header.
 */
public class JObjectTable extends JTable
{
	// No initializers: JTable's constructor already asks the model for rows.
	private Object[] items;
	private Object[] renderItems;
	private int orderColumn;
	private boolean ascending;

	/**
	 * Cell renderer that never paints the focus border.
	 */
	protected static class NoFocusCellRenderer extends DefaultTableCellRenderer
	{
		public NoFocusCellRenderer(JTable table)
		{
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		}
	}

	public JObjectTable()
	{
		super();
		// Minus one means unordered: rows are shown in item order until a header is clicked.
		orderColumn = -1;
		addKeyListener(new RowSelectKeyAdapter(this));
		getTableHeader().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int column = getTableHeader().columnAtPoint(e.getPoint());
				// columnAtPoint gives -1 outside any column, and such clicks are ignored.
				if (column >= 0)
					orderBy(convertColumnIndexToModel(column));
			}
		});
	}

	/**
	 * Array of the element type the subclass works with.
	 */
	protected Object[] createObjectArray(int length)
	{
		return new Object[length];
	}

	/**
	 * Items in the order they are shown.
	 */
	public Object[] getRenderItems()
	{
		// Never returns null, even while JTable's constructor is still asking the model for rows.
		if (renderItems == null)
			renderItems = createObjectArray(0);
		return renderItems;
	}

	/**
	 * Shows the given rows, keeping the selected objects selected.
	 */
	protected void setRenderItems(Object[] items)
	{
		// The selection must be read before fireTableDataChanged clears it. Rows are found again
		// with indexOf, so among equal items only the first is reselected.
		Object[] selected = getSelectedItems();
		renderItems = items;
		((ObjectTableModel) getModel()).fireTableDataChanged();
		List rows = Arrays.asList(getRenderItems());
		for (int i = 0; i < selected.length; i++)
		{
			int row = rows.indexOf(selected[i]);
			if (row >= 0)
				addRowSelectionInterval(row, row);
		}
	}

	public Object[] getItems()
	{
		if (items == null)
			items = createObjectArray(0);
		return items;
	}

	public void setItems(Object[] items)
	{
		// The caller's array is copied into one of the subclass's element type, so later changes
		// to it do not reach the table.
		this.items = createObjectArray(items != null ? items.length : 0);
		if (items != null)
			System.arraycopy(items, 0, this.items, 0, items.length);
		updateRenderItems();
	}

	public void addItem(Object item)
	{
		Object[] old = getItems();
		items = createObjectArray(old.length + 1);
		System.arraycopy(old, 0, items, 0, old.length);
		items[old.length] = item;
		updateRenderItems();
	}

	public void removeItem(Object item)
	{
		List list = new ArrayList(Arrays.asList(getItems()));
		// Only the first equal item is removed; if none matches, nothing is redrawn.
		if (list.remove(item))
		{
			items = list.toArray(createObjectArray(list.size()));
			updateRenderItems();
		}
	}

	/**
	 * The object of the first selected row, or null.
	 */
	public Object getSelectedItem()
	{
		int row = getSelectedRow();
		// The selected row can lie past the rows shown, so it is checked first.
		if (row < 0 || row >= getRenderItems().length)
			return null;
		return getRenderItems()[row];
	}

	public Object[] getSelectedItems()
	{
		int[] rows = getSelectedRows();
		List selected = new ArrayList();
		for (int i = 0; i < rows.length; i++)
			if (rows[i] < getRenderItems().length)
				selected.add(getRenderItems()[rows[i]]);
		return selected.toArray(createObjectArray(selected.size()));
	}

	/**
	 * Orders the rows by a column; a second click on the same column reverses the order.
	 */
	private void orderBy(int column)
	{
		// A column whose order list is empty cannot be ordered: the click changes neither the
		// column nor the direction.
		if (((ObjectTableModel) getModel()).getOrderOf(column).length == 0)
			return;
		// A new column always starts ascending. For example, clicking column 2 twice gives
		// descending, then clicking column 3 gives ascending.
		ascending = (column == orderColumn) ? !ascending : true;
		orderColumn = column;
		updateRenderItems();
	}

	private void updateRenderItems()
	{
		Object[] render = createObjectArray(getItems().length);
		System.arraycopy(getItems(), 0, render, 0, render.length);
		if (orderColumn >= 0)
		{
			final ObjectTableModel model = (ObjectTableModel) getModel();
			// The listed columns are compared in turn, and each later one breaks ties left by the
			// one before.
			final int[] order = model.getOrderOf(orderColumn);
			// Arrays.sort on objects is stable, so rows that compare equal keep their item order.
			Arrays.sort(render, new Comparator()
			{
				public int compare(Object a, Object b)
				{
					for (int i = 0; i < order.length; i++)
					{
						int c = compareValues(model.getValueOf(a, order[i]), model.getValueOf(b, order[i]));
						if (c != 0)
							return ascending ? c : -c;
					}
					return 0;
				}
			});
		}
		setRenderItems(render);
	}

	private static int compareValues(Object a, Object b)
	{
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		// compareTo is used only for the same class. Otherwise the text is compared ignoring case,
		// so Integer 10 against String "9" puts "10" first.
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		return a.toString().compareToIgnoreCase(b.toString());
	}
}
