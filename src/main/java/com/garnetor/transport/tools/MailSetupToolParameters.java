/*
 * Holds the option values parsed by MailSetupTool; null strings mean the option was not given.
 */
package com.garnetor.transport.tools;

/**
 * Container for MailSetupTool parameters
 * 
 */
public class MailSetupToolParameters
{
	/**
	 * preload takes one of these three codes, and UNKN means the stored flag is left unchanged.
	 */
	static int UNKN = 0;
	static int PRELOAD = 1;
	static int NOTPRELOAD = 2;

	public String outputServer = null;
	public String outputFrom = null;
	public String inputServer = null;
	public String inputPassword = null;
	public String filename = null;
	public boolean readOnly = true;
	public int preload = UNKN;
}
