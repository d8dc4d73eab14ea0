package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for separate catching.
 */
public class DroidDBExceptionBluetooth extends DroidDBException
{
	private static final long serialVersionUID = -4590176791488937250L;

	public DroidDBExceptionBluetooth(String message)
	{
		super(message);
	}
}
