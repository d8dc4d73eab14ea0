package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for separate catching.
 */
public class DroidDBExceptionSynchError extends DroidDBException
{
	private static final long serialVersionUID = -7004574301640183068L;

	public DroidDBExceptionSynchError(String message)
	{
		super(message);
	}
}
