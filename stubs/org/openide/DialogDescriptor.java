/* Stand-in for the NetBeans Open API org.openide.DialogDescriptor (used by JOpenideNotifyPane). */
package org.openide;

import java.awt.event.ActionListener;

/**
 * Dialog around a component with the given option buttons.
 */
public class DialogDescriptor extends NotifyDescriptor {
    public static final int DEFAULT_ALIGN = 0;

    private boolean modal;
    private Object[] closingOptions;

    /**
     * Ignores optionsAlign, helpCtx, listener; NetBeans calls the listener.
     */
    public DialogDescriptor(Object innerPane, String title, boolean modal, Object[] options, Object initialValue, int optionsAlign, Object helpCtx, ActionListener listener) {
        super(innerPane, title, -1, -1, options, initialValue);
        this.modal = modal;
    }

    public boolean isModal() {
        return modal;
    }

    /** Options that close the dialog when pressed. */
    public void setClosingOptions(Object[] options) {
        closingOptions = options;
    }

    public Object[] getClosingOptions() {
        return closingOptions;
    }
}
