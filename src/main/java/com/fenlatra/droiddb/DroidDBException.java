/*
 * Base checked exception that carries only a message.
 */
package com.fenlatra.droiddb;

public class DroidDBException extends Exception
{	
	private static final long serialVersionUID = -2721572552656520942L;
	
	public DroidDBException(String message)
	{
		super(message);
	}
}
