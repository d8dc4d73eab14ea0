package com.fenlatra.droiddb;

/**
 * Checked DroidDBException subtype that carries only a message, for callers catching it.
 */
public class DroidDBExceptionReportAndTerminate extends DroidDBException
{
	private static final long serialVersionUID = -4120765888297059925L;

	public DroidDBExceptionReportAndTerminate(String message)
	{
		super(message);
	}
}
