package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for callers catching it.
 */
public class DroidDBExceptionBadScalarArgument extends DroidDBException
{    
	private static final long serialVersionUID = 9137541154574109587L;

	public DroidDBExceptionBadScalarArgument(String message)
	{
		super(message);
	}
}
