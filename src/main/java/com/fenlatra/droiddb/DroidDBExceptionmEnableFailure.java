package com.fenlatra.droiddb;

/**
 * Unchecked exception that carries a message, so callers need not declare it.
 */
public class DroidDBExceptionmEnableFailure extends RuntimeException
{
	private static final long serialVersionUID = -1144978295384056124L;

	public DroidDBExceptionmEnableFailure(String message)
	{
		super(message);
	}
}
