package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for separate catching.
 */
public class DroidDBExceptionDivisionByZero extends DroidDBException
{
	private static final long serialVersionUID = 5417665240378028388L;

	public DroidDBExceptionDivisionByZero(String message)
	{
		super(message);
	}
}
