/* Stand-in for the NetBeans Open API org.openide.TopManager (used by JOpenideNotifyPane): outside the IDE it is not initialized, and its dialogs are plain Swing ones. */
package org.openide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Entry point to the IDE's services.
 */
public class TopManager {
    private static TopManager instance;

    /** True only when running inside the IDE; never here. */
    public static boolean isInitialized() {
        return false;
    }

    public static synchronized TopManager getDefault() {
        if (instance == null)
            instance = new TopManager();
        return instance;
    }

    /**
     * Shows the descriptor and returns the chosen option.
     */
    public Object notify(NotifyDescriptor descriptor) {
        if (descriptor instanceof NotifyDescriptor.InputLine) {
            NotifyDescriptor.InputLine input = (NotifyDescriptor.InputLine) descriptor;
            String text = JOptionPane.showInputDialog(null, descriptor.getMessage(), descriptor.getTitle(), descriptor.getMessageType());
            if (text == null)
                return NotifyDescriptor.CANCEL_OPTION;
            input.setInputText(text);
            return NotifyDescriptor.OK_OPTION;
        }
        if (descriptor instanceof NotifyDescriptor.Message) {
            JOptionPane.showMessageDialog(null, descriptor.getMessage(), descriptor.getTitle(), descriptor.getMessageType());
            return NotifyDescriptor.OK_OPTION;
        }
        if (descriptor.getOptions() != null) {
            Object value = JOptionPane.showInputDialog(null, descriptor.getMessage(), descriptor.getTitle(), descriptor.getMessageType(), null, descriptor.getOptions(), descriptor.getValue());
            if (value == null)
                return NotifyDescriptor.CANCEL_OPTION;
            descriptor.setValue(value);
            return NotifyDescriptor.OK_OPTION;
        }
        int result = JOptionPane.showConfirmDialog(null, descriptor.getMessage(), descriptor.getTitle(), descriptor.getOptionType(), descriptor.getMessageType());
        // New Integer: equals, but is not ==, the option constants, unlike NetBeans.
        return new Integer(result);
    }

    /**
     * Builds the dialog of a descriptor whose message is a component; its option buttons are
     * placed below it.
     */
    public Dialog createDialog(DialogDescriptor descriptor) {
        JDialog dialog = new JDialog((Frame) null, descriptor.getTitle(), descriptor.isModal());
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add((Component) descriptor.getMessage(), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        Object[] options = descriptor.getOptions();
        for (int i = 0; options != null && i < options.length; i++)
            buttons.add((Component) options[i]);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        return dialog;
    }
}
