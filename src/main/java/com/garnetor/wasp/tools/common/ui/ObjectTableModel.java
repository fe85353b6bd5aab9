package com.garnetor.wasp.tools.common.ui;

import javax.swing.table.AbstractTableModel;

/**
 * Model of a JObjectTable: each row is one object, each column a value taken from it. Clicking a
 * column header orders the rows by the values of the columns that getOrderOf names.
 */
public abstract class ObjectTableModel extends AbstractTableModel
{
	/** Order of a column that does not sort. */
	public static final int[] ORDER_BY_NONE = new int[0];

	/** Columns whose values order the rows when the given column is clicked, most significant first. */
	public abstract int[] getOrderOf(int col);

	/** Value shown in the given column for a row object. */
	public abstract Object getValueOf(Object object, int col);
}
