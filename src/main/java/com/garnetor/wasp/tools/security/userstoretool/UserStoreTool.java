/*
 * Launches the Swing tool in one of three ways: with no store, with a store opened from a
 * configuration file, or with a remote store reached with credentials. Each way sets the look and
 * feel, builds the main frame, sizes it to 800 by 600 and shows it.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.ToolStyle;
import com.garnetor.wasp.tools.security.userstoretool.ui.MainFrame;

/**
 * PStore Tool for managing users and keys in PStore
 * 
 */
public class UserStoreTool  {     
	public static void main(String[] args) { 
		startTool();		
	}
	
	public static void startTool() {
		ToolStyle.setupLookAndFeel();
		MainFrame mainFrame = MainFrame.createMainFrame();
		mainFrame.setSize(800, 600);
		mainFrame.show();
	}
	
	public static void startToolFile(String fileName) {
		ToolStyle.setupLookAndFeel();
		MainFrame mainFrame = MainFrame.createMainFrame();
		// The file is opened before the frame is sized and shown.
		mainFrame.openPStoreFile(fileName);		
		mainFrame.setSize(800, 600);
		mainFrame.show(); 		
	}

	public static void startToolRemote(String hostname, String username, String password, String providerID) {
		ToolStyle.setupLookAndFeel();
		MainFrame mainFrame = MainFrame.createMainFrame();
		mainFrame.openPStoreRemote(hostname, username,  password, providerID);				
		mainFrame.setSize(800, 600);
		mainFrame.show();
	}
}
