/*
 * Implements the JAbstractNotifyPane dialogs on Swing's JOptionPane. Each method translates
 * JNotifyPane's option and message constants into JOptionPane's, calls the matching JOptionPane
 * method, and maps confirm results back to 1, 2, 3 or 0. The custom dialog is built by hand:
 * createButtons supplies the buttons and addButtonListeners makes them write the inherited
 * selection field. The modal setVisible then blocks until the dialog is disposed, and only after
 * that is selection read. An unknown option or message type throws a RuntimeException before any
 * dialog is shown.
 */
package com.garnetor.wasp.tools.common.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * JNotifyPane dialogs shown with Swing's JOptionPane.
 */
class JSwingNotifyPane extends JAbstractNotifyPane
{
	int showConfirmDialog(Component parentComponent, String message, String title, int optionType)
	{
		// Example: clicking No gives JOptionPane.NO_OPTION, which returnValue turns into 2.
		// Closing the window gives CLOSED_OPTION, which falls to the default and becomes 0.
		return returnValue(JOptionPane.showConfirmDialog(parentComponent, message, title, optionType(optionType)));
	}

	int showConfirmDialog(Component parentComponent, String message, String title, int optionType, int messageType)
	{
		return returnValue(JOptionPane.showConfirmDialog(parentComponent, message, title, optionType(optionType), messageType(messageType)));
	}

	String showInputDialog(Component parentComponent, String message, String title, int messageType)
	{
		// JOptionPane returns the typed text, or null when the dialog is cancelled or closed.
		return JOptionPane.showInputDialog(parentComponent, message, title, messageType(messageType));
	}

	String showInputDialog(Component parentComponent, String message, String title, int messageType, String initialValue)
	{
		// With no icon and no selection values, JOptionPane shows a text field prefilled with
		// initialValue. The Object it returns is then the typed string or null, which is why the
		// cast holds.
		return (String) JOptionPane.showInputDialog(parentComponent, message, title, messageType(messageType), null, null, initialValue);
	}

	Object showInputDialog(Component parentComponent, String message, String title, int messageType, Object[] selectionValues, Object initialSelectionValue)
	{
		// Given selection values, the user picks one of them instead of typing. The chosen object
		// is returned, or null on cancel.
		return JOptionPane.showInputDialog(parentComponent, message, title, messageType(messageType), null, selectionValues, initialSelectionValue);
	}

	void showMessageDialog(Component parentComponent, String message, String title, int messageType)
	{
		JOptionPane.showMessageDialog(parentComponent, message, title, messageType(messageType));
	}

	int showCustomDialog(Component parentComponent, JNotifyPane.Custom pane, String title, int optionType)
	{
		JButton[] buttons = createButtons(optionType);
		// Only a Frame ancestor becomes the owner. With a Dialog ancestor or a null parent, the
		// dialog is ownerless. The (Frame) cast picks the constructor overload, and true makes the
		// dialog modal.
		Window owner = parentComponent == null ? null : SwingUtilities.getWindowAncestor(parentComponent);
		JDialog dialog = (owner instanceof Frame) ? new JDialog((Frame) owner, title, true) : new JDialog((Frame) null, title, true);
		// Closing the window leaves selection at 0.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel buttonPanel = new JPanel();
		for (int i = 0; i < buttons.length; i++)
			buttonPanel.add(buttons[i]);
		dialog.getContentPane().setLayout(new BorderLayout());
		// The Custom pane must also be a Component, or this cast throws a ClassCastException.
		dialog.getContentPane().add((Component) pane, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Enter presses the first button (Yes or OK). The click still has to pass pane.canClose
		// before the dialog closes.
		dialog.getRootPane().setDefaultButton(buttons[0]);
		// Resets selection to 0 before the dialog opens, so a value left over from a previous
		// custom dialog cannot leak into this one.
		addButtonListeners(dialog, buttons, pane, optionType);
		dialog.pack();
		dialog.setLocationRelativeTo(parentComponent);
		// Blocks, because the dialog is modal, until a button listener disposes it or the window
		// is closed.
		dialog.setVisible(true);
		// Example: with OK_CANCEL, Cancel is button index 1, so its listener stores 3. A dialog
		// closed from the title bar returns 0.
		return selection;
	}

	// maps JNotifyPane option types to JOptionPane option types
	private static int optionType(int option)
	{
		// Same checks and message as createButtons, so an invalid option type fails the same way
		// on both paths.
		switch (option)
		{
			case JNotifyPane.YES_NO:
				return JOptionPane.YES_NO_OPTION;
			case JNotifyPane.YES_NO_CANCEL:
				return JOptionPane.YES_NO_CANCEL_OPTION;
			case JNotifyPane.OK_CANCEL:
				return JOptionPane.OK_CANCEL_OPTION;
			default:
				throw new RuntimeException("JNotifyPane: option type must be one of JNotifyPane.YES_NO, JNotifyPane.YES_NO_CANCEL or " + "JNotifyPane.OK_CANCEL");
		}
	}

	// maps JNotifyPane message types to JOptionPane message types
	private static int messageType(int option)
	{
		switch (option)
		{
			case JNotifyPane.PLAIN_MESSAGE:
				return JOptionPane.PLAIN_MESSAGE;
			case JNotifyPane.INFORMATION_MESSAGE:
				return JOptionPane.INFORMATION_MESSAGE;
			case JNotifyPane.QUESTION_MESSAGE:
				return JOptionPane.QUESTION_MESSAGE;
			case JNotifyPane.WARNING_MESSAGE:
				return JOptionPane.WARNING_MESSAGE;
			case JNotifyPane.ERROR_MESSAGE:
				return JOptionPane.ERROR_MESSAGE;
			default:
				throw new RuntimeException("JNotifyPane: message type must be one of JNotifyPane.PLAIN_MESSAGE, " + "JNotifyPane.INFORMATION_MESSAGE, JNotifyPane.QUESTION_MESSAGE, " +
																	 "JNotifyPane.WARNING_MESSAGE, or JNotifyPane.ERROR_MESSAGE");
		}
	}

	// maps the JOptionPane result to a JNotifyPane return value
	private static int returnValue(int option)
	{
		// JOptionPane's OK_OPTION equals YES_OPTION, so OK also maps to 1. CLOSED_OPTION and
		// anything else fall to 0.
		switch (option)
		{
			case JOptionPane.YES_OPTION:
				return 1;
			case JOptionPane.NO_OPTION:
				return 2;
			case JOptionPane.CANCEL_OPTION:
				return 3;
			default:
				return 0;
		}
	}
}
