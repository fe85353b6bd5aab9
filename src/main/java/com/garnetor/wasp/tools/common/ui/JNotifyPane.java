package com.garnetor.wasp.tools.common.ui;

import java.awt.Component;

/**
 * Message, confirm, input and custom dialogs of the tools. Inside the NetBeans IDE they are shown
 * through its dialog API, elsewhere through Swing. Dialogs return 1 for Yes/OK, 2 for No,
 * 3 for Cancel and 0 when closed.
 */
public class JNotifyPane
{
	/**
	 * Option types are kept apart from the message types 1 to 5. Any other value throws a
	 * RuntimeException when it is mapped.
	 */
	public static final int YES_NO = 8;
	public static final int YES_NO_CANCEL = 16;
	public static final int OK_CANCEL = 24;

	/**
	 * Message types must be 1 to 5; other values throw when a dialog is shown.
	 */
	public static final int PLAIN_MESSAGE = 1;
	public static final int INFORMATION_MESSAGE = 2;
	public static final int QUESTION_MESSAGE = 3;
	public static final int WARNING_MESSAGE = 4;
	public static final int ERROR_MESSAGE = 5;

	/**
	 * A component shown by showCustomDialog; it decides whether the dialog may close with the
	 * chosen button.
	 */
	public interface Custom
	{
		/**
		 * Called with 1, 2 or 3 for the pressed button; returning false keeps the dialog open.
		 */
		boolean canClose(int selection);
	}

	public static int showConfirmDialog(Component parentComponent, String message, String title, int optionType)
	{
		// The back end is chosen again on every call, so the same call shows a NetBeans or a Swing
		// dialog depending on whether the TopManager is initialized at that moment.
		return JOpenideNotifyPane.instance().showConfirmDialog(parentComponent, message, title, optionType);
	}

	public static int showConfirmDialog(Component parentComponent, String message, String title, int optionType, int messageType)
	{
		return JOpenideNotifyPane.instance().showConfirmDialog(parentComponent, message, title, optionType, messageType);
	}

	public static String showInputDialog(Component parentComponent, String message, String title, int messageType)
	{
		return JOpenideNotifyPane.instance().showInputDialog(parentComponent, message, title, messageType);
	}

	public static String showInputDialog(Component parentComponent, String message, String title, int messageType, String initialValue)
	{
		return JOpenideNotifyPane.instance().showInputDialog(parentComponent, message, title, messageType, initialValue);
	}

	public static Object showInputDialog(Component parentComponent, String message, String title, int messageType, Object[] selectionValues, Object initialSelectionValue)
	{
		return JOpenideNotifyPane.instance().showInputDialog(parentComponent, message, title, messageType, selectionValues, initialSelectionValue);
	}

	public static void showMessageDialog(Component parentComponent, String message, String title, int messageType)
	{
		JOpenideNotifyPane.instance().showMessageDialog(parentComponent, message, title, messageType);
	}

	public static int showCustomDialog(Component parentComponent, Custom pane, String title, int optionType)
	{
		return JOpenideNotifyPane.instance().showCustomDialog(parentComponent, pane, title, optionType);
	}
}
