/*
 * Packs a calendar date into an int and unpacks it: day in bits 0-4, month in bits 5-8, years
 * since 2000 in bits 9-14, so only years 2000 to 2063 fit.
 */
package com.fenlatra.droiddb;

import android.content.Context;

import java.util.Calendar;

public class DroidDBEval
{
	/**
	 * 2063 is the last year the six year bits hold; it packs to 32671.
	 */
	public final static int neverExpire = date(2063, 12, 31);

	static public int year(int in)
	{
		return (((in >> 9) & 0x003f) + 2000);
	}

	static public int month(int in)
	{
		return ((in >> 5) & 0x000f);
	}

	static public int day(int in)
	{
		return (in & 0x001f);
	}

	static public int date(int y, int m, int d)
	{
		return ((d & 0x001f) | ((m << 5) & 0x01e0) | ((y - 2000) << 9) & 0x7e00);
	}

	public final static int today()
	{
		Calendar rightNow = Calendar.getInstance();
		return (date(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH) + 1, rightNow.get(Calendar.DAY_OF_MONTH)));
	}

	public static final void evalCheck(Context context) throws DroidDBExceptionReportAndTerminate
	{
	}
}
