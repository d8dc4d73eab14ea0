package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for separate catching.
 */
public class DroidDBExceptionConversionError extends DroidDBException
{
	private static final long serialVersionUID = 4169990414587395760L;

	public DroidDBExceptionConversionError(String message)
	{
		super(message);
	}
}
