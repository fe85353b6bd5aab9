package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**  
 * Helper class that standardizes all error messages (modal errors notifications)
 */
public class ErrorDialog {
    /**
     * displays a JOptionPane error message dialog with just a message
     */
    public static void showError(String title, String message ) {
	// A null parent centres the dialog on the screen, not on any window.
	showError(null, title, message);
    }

    /**
     * displays a JOptionPane error message dialog with just a message
     */
    public static void showError(Component component, 
					      String title, String message)
    {
	JOptionPane.showMessageDialog
	    (component,
	     message, 
	     title, 
	     JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * displays a JOptionPane warning message dialog with just a message
     */
    public static void showWarning(String title, String message ) {
	// A null parent centres the dialog on the screen, not on any window.
	showWarning(null, title, message);
    }

    /**
     * displays a JOptionPane warning message dialog with just a message
     */
    public static void showWarning(Component component, 
					      String title, String message)
    {
	JOptionPane.showMessageDialog
	    (component,
	     message, 
	     title, 
	     JOptionPane.WARNING_MESSAGE);
    }
}
