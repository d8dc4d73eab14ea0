package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for separate catching.
 */
public class DroidDBExceptionNotImplemented extends DroidDBException
{
	
	private static final long serialVersionUID = 2921075691658150225L;

	public DroidDBExceptionNotImplemented(String message)
	{
		super(message);
	}
}
