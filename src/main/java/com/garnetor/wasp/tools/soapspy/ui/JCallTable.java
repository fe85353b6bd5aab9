/*
 * Lists HTTPCall objects in a CallTableModel, with a plain renderer on column 0 and a time
 * renderer on column 1, and lets several rows be selected at once.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.soapspy.HTTPCall;

import java.text.SimpleDateFormat;

import javax.swing.ListSelectionModel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table of captured calls: URL and time of each.
 */
public class JCallTable extends JObjectTable {

    /**
     * Shows the call time as hours, minutes, seconds and milliseconds.
     */
    private static final class TimeCellRenderer extends NoFocusCellRenderer {
        private final SimpleDateFormat timeStampFormat = new SimpleDateFormat("hh:mm:ss.SSS");

        private TimeCellRenderer(JTable table) {
            super(table);
        }

        public void setValue(Object value) {
            // A null value renders as an empty cell; SimpleDateFormat.format accepts a Date or a
            // Number of milliseconds.
            setText(value == null ? "" : timeStampFormat.format(value));
        }
    }

    protected TableModel createDefaultDataModel() {
        return new CallTableModel(this);
    }

    protected Object[] createObjectArray(int length) {
        // Arrays made by the base table hold HTTPCall, so their items are typed as calls.
        return new HTTPCall[length];
    }

    public JCallTable() {
        super();
        getColumnModel().getColumn(0).setCellRenderer(new NoFocusCellRenderer(this));
        getColumnModel().getColumn(1).setCellRenderer(new TimeCellRenderer(this));
        // Only the first column gets a preferred width; the second keeps the default.
        getColumnModel().getColumn(0).setPreferredWidth(150);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setRowSelectionAllowed(true);
        setShowHorizontalLines(true);
        setShowVerticalLines(false);
    }
}
