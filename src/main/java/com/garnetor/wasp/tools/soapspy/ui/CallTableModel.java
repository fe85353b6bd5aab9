/*
 * Supplies a read-only two-column table, URL and Time. Its rows are read straight from the owning
 * JCallTable's render items on every call, so the model keeps no copy. Column 0 returns the call
 * object itself, and column 1 returns a Date built from the call's timestamp. getOrderOf gives
 * each column a one-element sort key.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.common.ui.ObjectTableModel;
import com.garnetor.wasp.tools.soapspy.HTTPCall;

import java.text.SimpleDateFormat;
import java.util.Date;

class CallTableModel extends ObjectTableModel {

    private final SimpleDateFormat timeStampFormat;
    private final String[] names;
    private final int[] ORDER_BY_URL;
    private final int[] ORDER_BY_TIME;

    private final JCallTable table;


    CallTableModel(JCallTable table) {
        super();
        this.table = table;

        timeStampFormat = new SimpleDateFormat("hh:mm:ss.SSS");

        names = new String[]{"URL", "Time"};

        ORDER_BY_URL = new int[]{0};
        ORDER_BY_TIME = new int[]{1};
    }

    public String getColumnName(int column) {
        return names[column];
    }

    public Class getColumnClass(int c) {
        // Takes the class from row 0, so it needs at least one row; with no render items the array
        // access throws ArrayIndexOutOfBoundsException.
        return getValueAt(0, c).getClass();
    }

    public int[] getOrderOf(int col) {
        switch (col) {
        case 0:
            return ORDER_BY_URL;

        case 1:
            return ORDER_BY_TIME;

        default:
            return ObjectTableModel.ORDER_BY_NONE;
        }
    }

    public Object getValueOf(Object object, int col) {
        switch (col) {
        case 0:
            return object;

        case 1:
            // Date(long) takes milliseconds since the epoch, so the timestamp is treated as such.
            return new Date(((HTTPCall) object).getTimestamp());

        default:
            return "";
        }
    }

    public Object getValueAt(int row, int col) {
        return getValueOf(table.getRenderItems()[row], col);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public int getColumnCount() {
        return names.length;
    }

    public int getRowCount() {
        return table.getRenderItems().length;
    }
}
