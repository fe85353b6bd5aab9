/*
 * Shows confirmation, input, message and custom dialogs through the OpenIDE TopManager, as the
 * notify-pane variant used when that manager is running. Most methods convert the caller's
 * JNotifyPane constants with optionType and messageType, build a NotifyDescriptor or
 * DialogDescriptor, and show it through TopManager.getDefault(). The notify-based methods then
 * convert the chosen option back with returnValue. The static instance factory picks this class or
 * JSwingNotifyPane, so callers need not check the environment themselves.
 */
package com.garnetor.wasp.tools.common.ui;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;

/**
 * Use the Netbeans OPEN API NotifyDescriptor to display messages
 */
class JOpenideNotifyPane extends JAbstractNotifyPane
{
	/**
	 * Returns a new pane on each call, falling back to JSwingNotifyPane when TopManager is not
	 * initialized.
	 */
	static JAbstractNotifyPane instance()
	{
		if (TopManager.isInitialized())
			return new JOpenideNotifyPane();
		else
			return new JSwingNotifyPane();
	}

	int showConfirmDialog(Component parentComponent, String message, String title, int optionType)
	{
		NotifyDescriptor.Confirmation descriptor = new NotifyDescriptor.Confirmation(message, title,	optionType(optionType));
		// notify waits for the user's choice; returnValue then turns it into 1 for Yes or OK, 2
		// for No, 3 for Cancel and 0 for anything else.
		return returnValue(TopManager.getDefault().notify(descriptor));
	}

	int showConfirmDialog(Component parentComponent, String message, String title, int optionType, int messageType)
	{
		NotifyDescriptor.Confirmation descriptor = new NotifyDescriptor.Confirmation(message, title, optionType(optionType), messageType(messageType));
		return returnValue(TopManager.getDefault().notify(descriptor));
	}

	String showInputDialog(Component parentComponent, String message, String title, int messageType)
	{
		NotifyDescriptor.InputLine descriptor = new NotifyDescriptor.InputLine(message, title, 2, messageType(messageType));

		// A result of 1 means Yes or OK was chosen; any other outcome gives null instead of the
		// typed text.
		if (returnValue(TopManager.getDefault().notify(descriptor)) == 1)
			return descriptor.getInputText();
		else
			return null;
	}

	String showInputDialog(Component parentComponent, String message, String title, int messageType, String initialValue)
	{
		return null;
	}

	Object showInputDialog(Component parentComponent, String message, String title, int messageType, Object[] selectionValues, Object initialSelectionValue)
	{
		NotifyDescriptor descriptor = new NotifyDescriptor(message, title, NotifyDescriptor.OK_CANCEL_OPTION, messageType(messageType), selectionValues, initialSelectionValue);

		// Only a result of 1 returns the descriptor's value; every other outcome gives null.
		if (returnValue(TopManager.getDefault().notify(descriptor)) == 1)
			return descriptor.getValue();
		else
			return null;
	}

	void showMessageDialog(Component parentComponent, String message, String title, int messageType)
	{
		NotifyDescriptor descriptor = new NotifyDescriptor.Message(message, messageType(messageType));
		// The Message constructor takes no title, so the title is set on the descriptor before
		// notify shows it.
		descriptor.setTitle(title);
		TopManager.getDefault().notify(descriptor);
	}

	int showCustomDialog(Component parentComponent, JNotifyPane.Custom pane, String title, int optionType)
	{
		JButton[] buttons = createButtons(optionType);

		// buttons[0] becomes the initial value, so createButtons must return at least one button;
		// the true argument makes the dialog modal.
		DialogDescriptor descriptor = new DialogDescriptor((Component) pane, title,
																											 true, buttons, buttons[0], DialogDescriptor.DEFAULT_ALIGN, null, null);
		// With an empty closing-options array, no button closes the dialog through the descriptor
		// itself.
		descriptor.setClosingOptions(new Object[]{});

		Dialog dialog = TopManager.getDefault().createDialog(descriptor);
		addButtonListeners(dialog, buttons, pane, optionType);
		dialog.pack();
		// Because the dialog is modal, this call returns only after it is closed, and only then is
		// selection read.
		dialog.setVisible(true);

		return selection;
	}

	// maps JNotifyPane option types to NotifyDescriptor option types
	private static int optionType(int option)
	{
		switch (option)
		{
			case JNotifyPane.YES_NO:
				return 0;
			case JNotifyPane.YES_NO_CANCEL:
				return 1;
			case JNotifyPane.OK_CANCEL:
				return 2;
			default:
				// Any other constant fails at once instead of building a descriptor with an
				// undefined option set.
				throw new RuntimeException("JNotifyPane: option type must be one of JNotifyPane.YES_NO, JNotifyPane.YES_NO_CANCEL or " + "JNotifyPane.OK_CANCEL");
		}
	}

	// maps JNotifyPane message types to NotifyDescriptor message types
	private static int messageType(int option)
	{
		switch (option)
		{
			case JNotifyPane.PLAIN_MESSAGE:
				return -1;
			case JNotifyPane.INFORMATION_MESSAGE:
				return 1;
			case JNotifyPane.QUESTION_MESSAGE:
				return 3;
			case JNotifyPane.WARNING_MESSAGE:
				return 2;
			case JNotifyPane.ERROR_MESSAGE:
				return 0;
			default:
				throw new RuntimeException("JNotifyPane: message type must be one of JNotifyPane.PLAIN_MESSAGE, " + "JNotifyPane.INFORMATION_MESSAGE, JNotifyPane.QUESTION_MESSAGE, " +
																	 "JNotifyPane.WARNING_MESSAGE, or JNotifyPane.ERROR_MESSAGE");
		}
	}

	// maps the chosen NotifyDescriptor option to a JNotifyPane return value
	private static int returnValue(Object option)
	{
		// Yes and OK share the value 1, so callers can test a single number for acceptance; for
		// example OK_OPTION gives 1, CANCEL_OPTION gives 3 and an unmatched object gives 0.
		if (NotifyDescriptor.YES_OPTION.equals(option))
			return 1;
		else if (NotifyDescriptor.NO_OPTION.equals(option))
			return 2;
		else if (NotifyDescriptor.OK_OPTION.equals(option))
			return 1;
		else if (NotifyDescriptor.CANCEL_OPTION.equals(option))
			return 3;
		else
			return 0;
	}

}
