/*
 * Lists ValidatorMessage objects in a read-only, multi-select table with two columns: column 0
 * shows a message's result label next to a validation icon, and column 1 shows its description.
 * The overridden createDefaultDataModel builds the model, which reads each row from the
 * superclass's render items. createObjectArray supplies typed arrays to the superclass. The
 * constructor then sets up the renderers and column widths.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.garnetor.wasp.tools.validator.ValidatorMessage;

public class JValidatorTable extends JObjectTable {
    /**
     * Caches the Class for java.lang.Object, loaded on the first construction and reused by later
     * tables.
     */
    static Class objectClass = null;

    /**
     * Renders a cell with the validate icon plus the value's text; a null value sets no text.
     */
    private static final class IconCellRenderer extends DefaultTableCellRenderer {
	Icon propertyIcon;
	private final JValidatorTable table;

	private IconCellRenderer(JValidatorTable table) {
	    this.table = table;
	    propertyIcon = null;
	}

	/**
	 * Loads the icon from the classpath on first use only, so later cells reuse the same instance.
	 */
	private void installIcons() {
	    if (propertyIcon == null)
		propertyIcon =
		    new ImageIcon(getClass().getResource("/com/garnetor/wasp/tools/soapspy/resource/call_validate.gif"));
	}

	public void setValue(Object value) {
	    installIcons();
	    if (propertyIcon != null)
		setIcon(propertyIcon);
	    if (value != null)
		setText(value.toString());
	}
    }

    protected TableModel createDefaultDataModel() {
	return(new ObjectTableModel() {
	    private final String[] names = {"Result", "Description"};
		
	    private final int[] ORDER_BY_SEVERITY = {0, 2};
	    private final int[] ORDER_BY_DESCRIPTION = {1, 2};

	    public String getColumnName(int column) { return names[column]; }
	    
	    // Column 0 maps to {0, 2}, column 1 to {1, 2}, and any other column to the superclass's
	    // ORDER_BY_NONE.
	    public int[] getOrderOf(int col) {
		switch(col) {
		case 0:
		    return ORDER_BY_SEVERITY;
		case 1:
		    return ORDER_BY_DESCRIPTION;
		default:
		    return ORDER_BY_NONE;
		}
	    }

	    public Object getValueOf(Object object, int col) {
		ValidatorMessage validatorMessage = (ValidatorMessage)object;
		
		switch (col) {
		case 0:
		    return validatorMessage.getResultLabel();

		case 1:
		    return validatorMessage.getDescription();

		default:
		    return("");
		}
	    }

	    // Casts the row-th render item to ValidatorMessage, so the row must be below getRowCount
	    // and items must be of that type.
	    public Object getValueAt(int row, int col) {
		return(getValueOf(
		    (ValidatorMessage)getRenderItems()[row], col));
	    }
	    
	    // Ignores writes; together with isCellEditable returning false, no cell can change.
	    public void setValueAt(Object value, int row, int col) { }	 

	    public boolean isCellEditable(int row, int column) { return(false); }

	    public int getColumnCount() { return(names.length); }

	    public int getRowCount() {  return(getRenderItems().length); }

	});

    }

    /**
     * Makes the superclass's item arrays ValidatorMessage arrays, matching the cast in getValueAt.
     */
    protected Object[] createObjectArray(int length) {
	return(new ValidatorMessage[length]);
    }
    
    public JValidatorTable() {
	super();

	// Installs a plain renderer for all Object-typed columns, using the cached class or loading
	// and caching it on first use.
	setDefaultRenderer(objectClass == null ? (objectClass = loadClass("java.lang.Object"))
		    : objectClass,
		    new DefaultTableCellRenderer());
	// Gives the result column the icon renderer and keeps it between 50 and 100 pixels wide, while
	// the description column gets at least 250.
	getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));
	getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer(this));
	getColumnModel().getColumn(0).setMinWidth(50);
	getColumnModel().getColumn(0).setMaxWidth(100);
	getColumnModel().getColumn(1).setMinWidth(250);
	setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	setRowSelectionAllowed(true);
	setShowHorizontalLines(true);
	setShowVerticalLines(false);
    }

    /**
     * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError, so callers need no
     * try block.
     */
    static Class loadClass(String name) {
	try { return(Class.forName(name)); }
	catch (ClassNotFoundException exception) {
	    throw new NoClassDefFoundError(exception.getMessage());
	}
    }
    
}
