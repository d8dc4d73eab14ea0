package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for separate catching.
 */
public class DroidDBExceptionNullDate extends DroidDBException
{
	private static final long serialVersionUID = 5680331067316209650L;

	public DroidDBExceptionNullDate(String message)
	{
		super(message);
	}
}
