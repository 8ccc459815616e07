/*
 * An exception carrying an integer code whose message is looked up from the code through
 * ErrorMessages; constructors without a code use 0.
 */
package app.store;

import core.ErrorMessages;

public class CodedException extends Exception
{
	private int code;
	private Throwable cause;
	
	public CodedException(int i)
	{
		code = i;
	}
	public CodedException(int i, Throwable t)
	{
		code = i;
		cause = t;
	}
	public CodedException(Throwable t)
	{
		code = 0;
		cause = t;
	}
	@Override
	public Throwable getCause() { return cause; }
	@Override
	public String getMessage()
	{
		return ErrorMessages.getMessage(code);
	}
	@Override
	public String toString()
	{
		// Code 5 with a cause gives the message, " (5)", then " - " and the cause's text.
		String result = getMessage() + " ("+code+")";
		if (cause != null)
			result += " - " + cause.toString();
		return result;
	}
}
