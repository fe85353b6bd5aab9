package com.garnetor.wasp.tools.common.ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;

/**
 * Jumps to the next table row whose value in the select-by column begins with the typed key.
 * If Shift is pressed, it jumps to the previous row. It supports all chars (;+* etc)
 */
public final class RowSelectKeyAdapter extends KeyAdapter
{
	private JTable table = null;
	private int selectByColumn = 0;
	private boolean shiftPressed;

	public RowSelectKeyAdapter(JTable table)
	{
		this(table, 0);
	}

	public RowSelectKeyAdapter(JTable table, int selectByColumn)
	{
		this.table = table;
		this.selectByColumn = selectByColumn;
	}

	public void setSelectByColumn(int selectByColumn)
	{
		this.selectByColumn = selectByColumn;
	}

	public void keyPressed(KeyEvent e)
	{
		// Shift state is tracked from press and release events so keyTyped knows the search
		// direction.
		shiftPressed = (e.getModifiers() & InputEvent.SHIFT_MASK) > 0;
	}

	public void keyReleased(KeyEvent e)
	{
		shiftPressed = (e.getModifiers() & InputEvent.SHIFT_MASK) > 0;
	}

	boolean isCellEditable()
	{
		int row = table.getSelectedRow();
		int column = table.getSelectedColumn();

		if (row >= 0 && column >= 0)
			if (table.isCellEditable(row, column))
				return true;

		return false;
	}

	public void keyTyped(KeyEvent e)
	{
		// Rows are counted from the model, so the indices used here are model indices.
		final int rowCount = getRowCount();
		// Get the indices of the selected rows
		int[] selectedRows = table.getSelectedRows();
		final char ch = e.getKeyChar();

		// if the cell is currently editable
		// don't change rows
		if (isCellEditable())
			return;

		int startRow;

		if (!shiftPressed)
		{
			// Search the next row begin after the last selected row
			startRow = (selectedRows.length > 0) ? selectedRows[selectedRows.length - 1] + 1 : 0;

			// search all rows from
			// the row after the last selected row until the end
			for (int i = startRow; i < rowCount; i++)
			{
				if (startsWithIgnoreCase(i, ch))
				{
					selectRow(i);

					return;
				}
			}

			// wrap around and search all rows
			// from the start
			for (int i = 0; i < rowCount; i++)
			{
				if (startsWithIgnoreCase(i, ch))
				{
					selectRow(i);

					return;
				}
			}
		} else
		{
			// Search the previous row begin before the first selected row
			startRow = (selectedRows.length > 0) ? selectedRows[0] - 1 : 0;

			// search all rows from
			// the row before the first selected row back to the start
			for (int i = startRow; i >= 0; i--)
			{
				if (startsWithIgnoreCase(i, ch))
				{
					selectRow(i);

					return;
				}
			}

			// wrap around and search all rows
			// backwards from the end
			for (int i = rowCount - 1; i >= 0; i--)
			{
				if (startsWithIgnoreCase(i, ch))
				{
					selectRow(i);

					return;
				}
			}
		}
	}

	private int getRowCount()
	{
		return table.getModel().getRowCount();
	}

	private String getStringAt(int row)
	{
		final Object value = table.getModel().getValueAt(row, selectByColumn);

		// A null cell becomes an empty string, which never matches.
		if (value == null)
			return "";

		return value.toString();
	}

	private boolean startsWithIgnoreCase(int row, char ch)
	{
		final String s = getStringAt(row);

		if (s != null && s.length() >= 1)
			return s.charAt(0) == Character.toLowerCase(ch) || s.charAt(0) == Character.toUpperCase(ch);

		return false;
	}

	private void selectRow(int row)
	{
		// The selection is cleared even if the row is out of range and nothing is then selected.
		table.clearSelection();

		if (row < getRowCount())
		{
			table.addRowSelectionInterval(row, row);
			table.scrollRectToVisible(table.getCellRect(row, selectByColumn, false));
		}
	}
}
