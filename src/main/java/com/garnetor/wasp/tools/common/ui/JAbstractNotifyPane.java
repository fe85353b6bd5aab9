package com.garnetor.wasp.tools.common.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Dialog back end behind JNotifyPane, with the buttons shared by the custom dialogs.
 */
abstract class JAbstractNotifyPane
{
	/** Return value of the custom dialog: the button that closed it, 0 if none. */
	int selection = 0;

	abstract int showConfirmDialog(Component parentComponent, String message, String title, int optionType);

	abstract int showConfirmDialog(Component parentComponent, String message, String title, int optionType, int messageType);

	abstract String showInputDialog(Component parentComponent, String message, String title, int messageType);

	abstract String showInputDialog(Component parentComponent, String message, String title, int messageType, String initialValue);

	abstract Object showInputDialog(Component parentComponent, String message, String title, int messageType, Object[] selectionValues, Object initialSelectionValue);

	abstract void showMessageDialog(Component parentComponent, String message, String title, int messageType);

	abstract int showCustomDialog(Component parentComponent, JNotifyPane.Custom pane, String title, int optionType);

	/**
	 * Buttons for an option type: Yes/No, Yes/No/Cancel or OK/Cancel.
	 */
	JButton[] createButtons(int optionType)
	{
		// Order matters: addButtonListeners turns the index into the return value, and the first
		// button becomes the default button.
		switch (optionType)
		{
			case JNotifyPane.YES_NO:
				return new JButton[]{new JButton("Yes"), new JButton("No")};
			case JNotifyPane.YES_NO_CANCEL:
				return new JButton[]{new JButton("Yes"), new JButton("No"), new JButton("Cancel")};
			case JNotifyPane.OK_CANCEL:
				return new JButton[]{new JButton("OK"), new JButton("Cancel")};
			default:
				// An unknown option type throws before any dialog is built.
				throw new RuntimeException("JNotifyPane: option type must be one of JNotifyPane.YES_NO, JNotifyPane.YES_NO_CANCEL or " + "JNotifyPane.OK_CANCEL");
		}
	}

	/**
	 * Each button closes the dialog and stores its return value in selection, if the custom pane
	 * allows closing with it.
	 */
	void addButtonListeners(final Dialog dialog, JButton[] buttons, final JNotifyPane.Custom pane, int optionType)
	{
		// Reset so closing the window without a button gives 0 rather than a value left from an
		// earlier dialog.
		selection = 0;
		for (int i = 0; i < buttons.length; i++)
		{
			// OK_CANCEL buttons are OK (1) and Cancel (3); the others count Yes, No, Cancel.
			final int value = (optionType == JNotifyPane.OK_CANCEL && i == 1) ? 3 : i + 1;
			buttons[i].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// When canClose refuses, the dialog stays open and selection keeps its
					// previous value.
					if (pane.canClose(value))
					{
						selection = value;
						dialog.dispose();
					}
				}
			});
		}
	}
}
