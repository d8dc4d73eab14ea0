package com.fenlatra.droiddb;

import java.util.Date;

/**
 * Class used for storing CE filetimes, as exchanged with the mEnable server.<br>
 */
public class DroidDBmEnableCeFiletime {
	// member variable storage
	private int highDateTime;
	/**
	 * Together these hold one 64-bit count of 100-nanosecond intervals, split into two 32-bit
	 * words.
	 */
	private int lowDateTime;

	/**
	 * Returns the timezone offset in minutes for the given date, including the
	 * daylight saving offset in effect on that date.
	 * 
	 * @param date
	 *            The date to return the timezone offset for
	 * @return The timezone offset in minutes
	 */
	private static long getTimezoneOffset(Date date) {
		// Date.getTimezoneOffset is in minutes, positive west of UTC, and already includes the
		// daylight saving offset in effect on the given date.
		return date.getTimezoneOffset();
	}

	/**
	 * Converts a Java Date into a filetime to be used when uploading to a
	 * mEnable server.
	 * 
	 * @param date
	 *            The date to be filetime-ized
	 * @return The converted date
	 */
	public static DroidDBmEnableCeFiletime toCeFiletime(Date date) {
		// A filetime counts 100-nanosecond intervals since January 1, 1601,
		// while Java counts milliseconds since January 1, 1970.

		// Reference times (which have issues due to different timezones, but we
		// will live with this)
		Date January_1_1970 = new Date(70, 0, 1, 0, 0, 0);
		// Both reference dates are built in local time, so their difference is the 1601-to-1970
		// span.
		Date January_1_1601 = new Date(-299, 0, 1, 0, 0, 0);
		long diffTime = date.getTime() + January_1_1970.getTime()
				- January_1_1601.getTime();

		// Make a correction for the local timezone
		diffTime = diffTime - (60 * 1000 * getTimezoneOffset(date));

		// Milliseconds to 100-nanosecond intervals
		diffTime = diffTime * 10000;

		// Split the 64-bit value into a pair of 32-bit integers
		DroidDBmEnableCeFiletime value = new DroidDBmEnableCeFiletime();
		// The low word is the bottom 32 bits. The high word is the top 32 bits, shifted down.
		value.lowDateTime = (int) (0xFFFFFFFFL & diffTime);
		value.highDateTime = (int) ((0xFFFFFFFFL & (diffTime >> 32)));
		return value;
	}

	/**
	 * Converts a CE filetime to a date.
	 * 
	 * @return The date that was converted
	 */
	public Date toDate() {
		// Combine the 32-bit values into 64 bits.
		// The unsigned shift keeps the low part from being sign extended.
		long diffTime = ((long) (highDateTime) << 32)
				+ (((long) (lowDateTime) << 32) >>> 32);

		// 100-nanosecond intervals to milliseconds
		diffTime = diffTime / 10000;

		// Reference times (which have issues due to different timezones, but we
		// will live with this)
		Date January_1_1970 = new Date(70, 0, 1, 0, 0, 0);
		Date January_1_1601 = new Date(-299, 0, 1, 0, 0, 0);
		diffTime = diffTime - January_1_1970.getTime()
				+ January_1_1601.getTime();

		// Make a correction for the local timezone
		diffTime = diffTime + (60 * 1000 * getTimezoneOffset(new Date(diffTime)));

		return new Date(diffTime);
	}

	/**
	 * Appends this filetime to the mEnable buffer, low part first.
	 * 
	 * @param mEnable
	 *            The mEnable session whose buffer is appended to
	 */
	public void append(DroidDBmEnable mEnable) {

		// The low word is sent first, and each word is a big-endian int.
		mEnable.getBuffer().append(lowDateTime);
		mEnable.getBuffer().append(highDateTime);
	}

	/**
	 * Gets a filetime from the mEnable buffer, low part first.
	 * 
	 * @param mEnable
	 *            The mEnable session whose buffer is read
	 * @return The filetime that was read
	 */
	public static DroidDBmEnableCeFiletime getFiletime(DroidDBmEnable mEnable) {
		DroidDBmEnableCeFiletime filetime;

		filetime = new DroidDBmEnableCeFiletime();
		// The read order mirrors append: low word, then high word.
		filetime.lowDateTime = mEnable.getBuffer().getInt();
		filetime.highDateTime = mEnable.getBuffer().getInt();

		return filetime;
	}

	// End of DroidDBmEnableCeFiletime
}
