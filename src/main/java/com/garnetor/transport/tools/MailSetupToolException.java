package com.garnetor.transport.tools;

/**
* Exception thrown by MailSetupTool
*
*/

public class MailSetupToolException
	extends Exception
{
	/**
	 * Empty constructor
	 */
	public MailSetupToolException()
	{
		// No message; getMessage() returns null.
		super();
	}

	/**
	 *  Constructor with a string providing an error message
	 *
	 * @param reason the error message
	 */
	public MailSetupToolException(String reason)
	{
		// reason becomes the message returned by getMessage().
		super(reason);
	}
}
