package com.fenlatra.droiddb;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Class that is used to read and write byte arrays for mEnable<br>
 */
public class DroidDBmEnableByteArray {
	// Local form reference
	private DroidDBForm form;

	// Size and buffer management
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private byte[] bytes;
	private int inUse;

	// Read information
	private int read;

	// Switches
	private boolean hasLength;

	// Constants used for reading and writing data
	private static final int NET_DOUBLE_LEN = 20;
	private static final int NET_FLOAT_LEN = 20;
	/**
	 * Used as the date part of time-only values read back in getValue.
	 */
	private static final int ACCESS_NULL_DAY = 30;
	/**
	 * java.util.Date months are zero-based, so 11 is December.
	 */
	private static final int ACCESS_NULL_MONTH = 11; // December
	private static final int ACCESS_NULL_YEAR = 1899;

	/**
	 * Constructs a byte array for use by mEnable to store parameters and read
	 * results (the default constructor)
	 * 
	 * @param form
	 *            A reference to the calling form
	 */
	public DroidDBmEnableByteArray(DroidDBForm form) {
		// Set form reference
		this.form = form;

		// Set up buffer and start reserving space for the length
		bytes = new byte[DEFAULT_BUFFER_SIZE];
		// The first four bytes are reserved for the length prefix, so writing and reading both
		// start at offset 4.
		inUse = 4;
		read = 4;
		hasLength = true;

		// The first four bytes hold the length, which is filled in by
		// toByteArray(). The buffer grows automatically as data is appended.
	}

	/**
	 * Constructs a byte array for use by mEnable to store parameters and read
	 * results (for copying when buffers exist)
	 * 
	 * @param form
	 *            A reference to the calling form
	 * 
	 * @param bytes
	 *            A pre-existing byte array to use
	 */
	public DroidDBmEnableByteArray(DroidDBForm form, byte[] bytes) {
		// Set form reference
		this.form = form;

		// Use the supplied buffer as is, without a length prefix
		this.bytes = bytes;
		// The supplied array is used directly, and all of it counts as data. Reading starts at 0
		// because there is no length prefix.
		inUse = bytes.length;
		read = 0;
		hasLength = false;
	}

	/**
	 * Resets the object's state as if it were just constructed
	 */
	public void clear() {
		// Start a new buffer
		if (bytes.length != DEFAULT_BUFFER_SIZE)
			bytes = new byte[DEFAULT_BUFFER_SIZE];

		// Restart use
		if (hasLength) {
			// clear() keeps the prefix mode chosen at construction. A buffer that was supplied
			// from outside is replaced by a fresh default-sized one unless it already had that
			// size.
			inUse = 4;
			read = 4;
		} else {
			inUse = 0;
			read = 0;
		}
	}

	/**
	 * Gets the length of the data buffer currently in use
	 * 
	 * @return The length of the data buffer
	 */
	public int length() {
		// When a prefix is used this count includes the four prefix bytes.
		return inUse;
	}

	/**
	 * Returns the byte[] array
	 * 
	 * @return The array of bytes
	 */
	public byte[] toByteArray() {
		if (hasLength) {
			// Stop/start so that we update the first four bytes correctly
			int savedInUse;
			// Setting inUse to 0 makes append(int) overwrite bytes 0..3 in place. The buffer never
			// grows here, because it always holds at least four bytes. The prefix excludes itself:
			// after appending one byte and one int, inUse is 9 and the prefix is 5.
			savedInUse = inUse;
			inUse = 0;
			this.append(savedInUse - 4);
			inUse = savedInUse;
		}

		// This is the internal array and may be longer than length(), so only the first length()
		// bytes are meaningful.
		return bytes;
	}

	/**
	 * Indicates whether reading has exhausted the data included in the buffer
	 * 
	 * @return True if all the data in the buffer has been read
	 */
	public boolean exhausted() {
		// As reads and writes march along, they update the inUse length and the
		// read offset
		if (read == inUse)
			return true;
		// True when the read offset has caught up with the write offset. In prefix mode this is
		// also true on a new or cleared buffer.
		return false;
	}

	/**
	 * Add a new set of bytes to the buffer. This will expand the array if
	 * necessary to accommodate the data
	 * 
	 * @param value
	 *            The byte[] to be appended
	 */
	public void append(byte[] value) {
		int index;
		// Grows by doubling until the data fits. For example, a 1024-byte buffer with 1000 in use
		// and 3000 to add becomes 4096 (2048 is still short of 4000). Only the inUse bytes are
		// copied.
		if (bytes.length - inUse < value.length) {
			// Double an appropriate number of times
			int newLength = bytes.length * 2;
			while (newLength < inUse + value.length)
				newLength *= 2;

			// Allocate a new buffer and move data
			byte[] newBytes = new byte[newLength];
			for (index = 0; index < inUse; index++)
				(newBytes[index]) = (bytes[index]);

			// Start using the new buffer
			bytes = newBytes;
		}

		// Move in the new data
		for (index = 0; index < value.length; index++)
			bytes[inUse + index] = value[index];
		inUse += value.length;
	}

	/**
	 * Add a new byte to the buffer.
	 * 
	 * @param value
	 *            The byte to be appended
	 */
	public void append(byte value) {
		byte[] bytes = { value };
		this.append(bytes);
	}

	/**
	 * Add a new short to the buffer.
	 * 
	 * @param value
	 *            The short to be appended
	 */
	public void append(short value) {
		byte[] bytes = new byte[2];
		// All multi-byte values are written big-endian, high byte first.
		bytes[0] = (byte) ((value >> 8) & 0xff);
		bytes[1] = (byte) (value & 0xff);
		this.append(bytes);
	}

	/**
	 * Add a new integer to the buffer.
	 * 
	 * @param value
	 *            The integer to be appended
	 */
	public void append(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((value >> 24) & 0xff);
		bytes[1] = (byte) ((value >> 16) & 0xff);
		bytes[2] = (byte) ((value >> 8) & 0xff);
		bytes[3] = (byte) (value & 0xff);
		this.append(bytes);
	}

	/**
	 * Add a new long to the buffer.
	 * 
	 * @param value
	 *            The long (64-bit, eight byte) to be appended
	 */
	public void append(long value) {
		byte[] bytes = new byte[8];
		bytes[0] = (byte) ((value >> 56) & 0xff);
		bytes[1] = (byte) ((value >> 48) & 0xff);
		bytes[2] = (byte) ((value >> 40) & 0xff);
		bytes[3] = (byte) ((value >> 32) & 0xff);
		bytes[4] = (byte) ((value >> 24) & 0xff);
		bytes[5] = (byte) ((value >> 16) & 0xff);
		bytes[6] = (byte) ((value >> 8) & 0xff);
		bytes[7] = (byte) (value & 0xff);
		this.append(bytes);
	}

	/**
	 * Add a new "String" to the list of bytes. The string is preceded by a
	 * 4-byte integer that indicates the length of the ensuing string including
	 * its null terminator. The encoding will be UTF-8. A null is written as an
	 * empty string.
	 * 
	 * @param value
	 *            The string to append
	 */
	public void append(String value) {
		// Sanity checks
		if (value == null)
			value = "";

		// Get the bytes
		byte[] stringBytes;
		try {
			// The prefix counts UTF-8 bytes, not chars. For example, "é" is 2 bytes, so the prefix
			// is 3 including the terminator. A null is sent the same way as "": prefix 1, then a
			// single zero byte.
			stringBytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new DroidDBExceptionmEnableFailure(
					"[ISAM] String conversion error");
		}

		// Construct the byte array that will be written
		this.append(stringBytes.length + 1); // Including null on the end
		this.append(stringBytes);
		this.append((byte) 0); // Null terminator
	}

	/**
	 * Add a new boolean to the buffer. A T corresponds to true and F to false.
	 * 
	 * @param value
	 *            The new boolean
	 */
	public void append(boolean value) {
		// Written as the ASCII characters 'T' or 'F', not 1 or 0. getBoolean treats any byte other
		// than 'T' as false.
		byte[] bytes = { (byte) 0 };
		if (value)
			bytes[0] = (byte) 'T';
		else
			bytes[0] = (byte) 'F';
		this.append(bytes);
	}

	/**
	 * Add a new single-precision floating value to the buffer. This float will
	 * be appended as a stringified 20-byte set of bytes, padded with nulls
	 * 
	 * @param value
	 *            The float to append
	 */
	public void append(float value) {
		// Floating point conversion
		String mantissa = DroidDBValue.convertDoubleToString(value, (short) 0,
				true);

		// Strip off trailing 0s after the last non-zero digit
		// if there is even a . in the string
		if (mantissa.contains(".")) {
			// Strip out extra 0s
			while (mantissa.length() > 1 && mantissa.endsWith("0"))
				mantissa = mantissa.substring(0, mantissa.length() - 1);
		}

		// Convert to bytes, falling back to "0"
		byte[] mantissaBytes;
		try {
			mantissaBytes = mantissa.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the value is sent as "0".
			mantissaBytes = new byte[1];
			mantissaBytes[0] = (byte) '0';
		}

		int index;
		// Exactly NET_FLOAT_LEN bytes are always written. Longer text is cut to 20 bytes and
		// shorter text is padded with zero bytes, which getFloat uses as the end marker.
		for (index = 0; index < NET_FLOAT_LEN; index++) {
			if (index < mantissaBytes.length)
				this.append((mantissaBytes[index]));
			else
				// Padding
				this.append((byte) 0);
		}
	}

	/**
	 * Add a new double-precision floating value to the buffer. This double will
	 * be appended as a stringified 20-byte set of bytes, padded with nulls.
	 * 
	 * @param value
	 *            The double to append
	 */
	public void append(double value) {
		// Floating point conversion
		String mantissa = DroidDBValue.convertDoubleToString(value, (short) 0,
				true);

		// Strip off trailing 0s after the last non-zero digit
		// if there is even a . in the string
		if (mantissa.contains(".")) {
			// Strip out extra 0s
			while (mantissa.length() > 1 && mantissa.endsWith("0"))
				mantissa = mantissa.substring(0, mantissa.length() - 1);
		}

		// Convert to bytes, falling back to "0"
		byte[] mantissaBytes;
		try {
			mantissaBytes = mantissa.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			mantissaBytes = new byte[1];
			mantissaBytes[0] = (byte) '0';
		}

		int index;
		// Fixed 20-byte field, the same as the float case. For example, "1.500" is trimmed to
		// "1.5" and then followed by 17 zero bytes.
		for (index = 0; index < NET_DOUBLE_LEN; index++) {
			if (index < mantissaBytes.length)
				this.append((mantissaBytes[index]));
			else
				// Padding
				this.append((byte) 0);
		}
	}

	/**
	 * Append a DroidDBValue to the current array. Knowing the CType in which
	 * this value is to be transmitted is critical.
	 * 
	 * @param CType
	 *            An integer to indicate the CType for the datatype
	 * @param value
	 *            The value itself
	 * @return The size that was written to the array
	 */
	public int append(short CType, DroidDBValue value)
			throws DroidDBExceptionConversionError {
		// The CType is always written, even for nulls
		int size = -1;
		// Each value starts with a 2-byte CType and then a 4-byte size, which is the order
		// getValue reads them in.
		this.append(CType);

		// A null or a zero-length string is written as size -1
		if (value == null || value.isZeroLengthString()) {
			// No payload follows a size of -1. getValue turns any non-positive size into null, so
			// an empty string written here reads back as null, not "".
			size = -1;
			this.append(size);
			return size;
		}

		// Write the size followed by the data for the CType
		Date datetime;
		switch (CType) {
		case -7: // SQL_C_BIT
			size = 1;
			this.append(size);
			// SQL_C_BIT is sent as 1 or 0, unlike append(boolean), which sends 'T' or 'F'.
			if (value.getBoolean())
				this.append((byte) 1);
			else
				this.append((byte) 0);
			break;
		case -28: // SQL_C_UTINYINT
		case -26: // SQL_C_STINYINT
		case -6: // SQL_C_TINYINT
			// Append a byte
			size = 1;
			this.append(size);
			// Only the low 8 bits of the integer survive.
			this.append((byte) (value.getInteger()));
			break;
		case -18: // SQL_C_ULONG
		case -16: // SQL_C_SLONG
		case 4: // SQL_C_LONG
			// Append an integer
			size = 4;
			this.append(size);
			this.append(value.getInteger());
			break;
		case -17: // SQL_C_USHORT
		case -15: // SQL_C_SSHORT
		case 5: // SQL_C_SHORT
			// Append a short
			size = 2;
			this.append(size);
			this.append((short) value.getInteger());
			break;
		case 7: // SQL_C_FLOAT
			// Append a float (written as a padded string)
			size = 4;
			this.append(size);
			this.append((float) value.getDouble());
			break;
		case 8: // SQL_C_DOUBLE
			// Append a double
			size = 8;
			this.append(size);
			this.append(value.getDouble());
			break;
		case 9: // SQL_C_DATE
			datetime = value.getDatetime();
			size = 6;
			this.append(size);
			// Date years are offset from 1900 and months are zero-based, so both are shifted to
			// calendar values.
			this.append((short) (datetime.getYear() + 1900));
			this.append((short) (datetime.getMonth() + 1));
			this.append((short) datetime.getDate());
			break;
		case 11: // SQL_C_TIMESTAMP
			datetime = value.getDatetime();
			size = 16;
			this.append(size);
			this.append((short) ((datetime.getYear()) + 1900));
			this.append((short) (datetime.getMonth() + 1));
			this.append((short) datetime.getDate());
			this.append((short) datetime.getHours());
			this.append((short) datetime.getMinutes());
			this.append((short) datetime.getSeconds());
			// Now append the fraction in nanoseconds
			Date otherDate = new Date(datetime.getYear(), datetime.getMonth(),
					datetime.getDate(), datetime.getHours(),
					datetime.getMinutes(), datetime.getSeconds());
			this.append((int) ((datetime.getTime() - otherDate.getTime()) * 1000 * 1000));
			break;
		case 10: // SQL_C_TIME
			datetime = value.getDatetime();
			size = 6;
			this.append(size);
			this.append((short) datetime.getHours());
			this.append((short) datetime.getMinutes());
			this.append((short) datetime.getSeconds());
			break;
		case 1: // SQL_C_CHAR
			// stringData must not be null, or the length call throws.
			String stringData = value.getStringData();

			// This better not be null
			size = stringData.length();

			byte[] stringBytes;
			try {
				stringBytes = stringData.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] String conversion error");
			}
			// The size is replaced by the UTF-8 byte count, so multi-byte characters are counted
			// correctly.
			size = stringBytes.length;

			// The byte count is written twice, once as the size and once as the length. getValue
			// reads both.
			this.append(size);
			this.append(stringBytes.length);
			this.append(stringBytes);
			break;
		case -2: // SQL_C_BINARY
			// The same layout as SQL_C_CHAR: size, then length, then raw bytes. getBlob must not
			// return null.
			byte[] bytes = value.getBlob();
			size = bytes.length;
			this.append(size);
			this.append(bytes.length);
			this.append(bytes);
			break;
		default:
			// Unknown CType, written as a null
			size = -1;
			this.append(size);
		}
		return size;
	}

	/**
	 * Append a DroidDBmEnable session token to the buffer
	 * 
	 * @param value
	 *            The session whose token is appended to the buffer
	 */
	public void append(DroidDBmEnable value) {
		this.append(value.getmEnableToken());
	}

	/**
	 * Gets a number of bytes from the buffer
	 * 
	 * @param size
	 *            the size requested
	 */
	public byte[] getBytes(int size) {
		// Make sure the data exists
		if (size < 0 || size > inUse - read)
			throw new DroidDBExceptionmEnableFailure(
					"[ISAM] Buffer underflow");

		// Copy the requested bytes out of the buffer
		byte[] bytes;
		bytes = new byte[size];
		for (int index = 0; index < size; index++) {
			bytes[index] = this.bytes[read + index];
		}
		read += size;
		return bytes;
	}

	/**
	 * Reads a byte from the buffer
	 */
	public byte getByte() {
		byte[] bytes = this.getBytes(1);
		return bytes[0];
	}

	/**
	 * Read a short from the buffer. Reads are done in big-endian format.
	 * 
	 * @return The short read
	 */
	public short getShort() {
		byte[] bytes = this.getBytes(2);
		// Masking stops sign extension of Java's signed bytes. Without it, 0xFF would add -1
		// instead of 255.
		int leftByte = bytes[0] & 0xff;
		int rightByte = bytes[1] & 0xff;
		return (short) ((leftByte << 8) + rightByte);
	}

	/**
	 * Read a reversed (little-endian) short from the buffer.
	 * 
	 * @return The reversed short read
	 */
	public short getReversedShort() {
		byte[] bytes = this.getBytes(2);
		int leftByte = bytes[0] & 0xff;
		int rightByte = bytes[1] & 0xff;
		// Little-endian: the first byte read is the low byte.
		return (short) ((rightByte << 8) + leftByte);
	}

	/**
	 * Read a big-endian integer from the buffer. Each byte is masked to treat
	 * it as unsigned, since Java bytes are signed.
	 * 
	 * @return the integer read
	 */
	public int getInt() {
		// Get the bytes
		byte[] bytes = this.getBytes(4);

		// Approximate the unsigned char
		int byte1 = bytes[0] & 0xff;
		int byte2 = bytes[1] & 0xff;
		int byte3 = bytes[2] & 0xff;
		int byte4 = bytes[3] & 0xff;

		// The top byte supplies the sign, so 0xFFFFFFFF reads as -1.
		return (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + byte4;
	}

	/**
	 * Read a reversed (little-endian) integer from the buffer. Each byte is
	 * masked to treat it as unsigned, since Java bytes are signed.
	 * 
	 * @return the integer read
	 */
	public int getReversedInt() {
		// Get the bytes
		byte[] bytes = this.getBytes(4);

		// Approximate the unsigned char
		int byte1 = bytes[0] & 0xff;
		int byte2 = bytes[1] & 0xff;
		int byte3 = bytes[2] & 0xff;
		int byte4 = bytes[3] & 0xff;

		return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1;
	}

	/**
	 * Read a big-endian long from the buffer. Each byte is masked to treat it
	 * as unsigned, since Java bytes are signed.
	 * 
	 * @return the long (64-bit value) read
	 */
	public long getLong() {
		// Get the bytes
		byte[] bytes = this.getBytes(8);

		// Approximate the unsigned char
		long byte1 = (long) (bytes[0] & 0xff);
		long byte2 = (long) (bytes[1] & 0xff);
		long byte3 = (long) (bytes[2] & 0xff);
		long byte4 = (long) (bytes[3] & 0xff);
		long byte5 = (long) (bytes[4] & 0xff);
		long byte6 = (long) (bytes[5] & 0xff);
		long byte7 = (long) (bytes[6] & 0xff);
		long byte8 = (long) (bytes[7] & 0xff);

		return (byte1 << 56) + (byte2 << 48) + (byte3 << 40) + (byte4 << 32)
		+ (byte5 << 24) + (byte6 << 16) + (byte7 << 8) + byte8;
	}

	/**
	 * Read a "String" from the buffer. The string comes in as a 4-byte integer
	 * that indicates the length of the ensuing null-terminated string. The
	 * encoding will be UTF-8.
	 * 
	 * @return The string read
	 */
	public String getString() {
		String value;
		// The length includes the terminator, so 6 means 5 text bytes plus one zero byte. A length
		// of 0 means no bytes follow at all.
		int length = this.getInt();
		if (length == 0)
			value = "";
		else {
			byte[] bytes = this.getBytes(length - 1);
			// The terminator byte is consumed but its value is not checked.
			this.getByte(); // Would ideally check for a null
			try {
				value = new String(bytes, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] String conversion error");
			}
		}
		return value;
	}

	/**
	 * Read a "boolean" from the buffer. Boolean values are read as a single
	 * character, T or F.
	 * 
	 * @return The boolean read
	 */
	public boolean getBoolean() {
		byte[] bytes = this.getBytes(1);
		// Only 'T' is true. Every other byte reads as false.
		return ((char) bytes[0] == 'T');
	}

	/**
	 * Read a single-precision floating point value from the buffer. The buffer
	 * must have the float's first NET_FLOAT_LEN elements packed as a null
	 * padded string
	 * 
	 * @return The float read
	 */
	public float getFloat() throws DroidDBExceptionConversionError {
		int length, index;
		float value = 0;

		// Get the byte[]
		byte[] bytes = this.getBytes(NET_FLOAT_LEN);

		// Parse the byte[]
		index = 0;
		// Stops at the first zero byte, or after all 20 bytes if no terminator is present. All 20
		// bytes are consumed either way.
		while (true) {
			if (bytes[index] == 0)
				break;
			index++;
			if (index == NET_FLOAT_LEN)
				break;
		}
		length = index;

		// Get the consumable bytes
		byte[] floatBytes = new byte[length];
		for (index = 0; index < length; index++)
			floatBytes[index] = bytes[index];

		// Convert the value
		String assembledString;
		try {
			assembledString = new String(floatBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If decoding fails, 0 is returned instead of throwing.
			return value;
		}
		value = (float) DroidDBValue.convertStringToDouble(form,
				assembledString);
		return value;
	}

	/**
	 * Read a double-precision floating point value from the buffer. The buffer
	 * must have the double's first NET_DOUBLE_LEN elements packed as a null
	 * padded string.
	 * 
	 * @return The double read
	 */
	public double getDouble() throws DroidDBExceptionConversionError {
		int length, index;
		double value = 0;

		// Get the byte[]
		byte[] bytes = this.getBytes(NET_DOUBLE_LEN);

		// Parse the byte[]
		index = 0;
		while (true) {
			if (bytes[index] == 0)
				break;
			index++;
			if (index == NET_DOUBLE_LEN)
				break;
		}
		length = index;

		// Get the consumable bytes
		byte[] doubleBytes = new byte[length];
		for (index = 0; index < length; index++)
			doubleBytes[index] = bytes[index];

		// Convert the value
		String assembledString;
		try {
			assembledString = new String(doubleBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
		value = DroidDBValue.convertStringToDouble(form, assembledString);
		return value;
	}

	/**
	 * Read a timestamp from the buffer.
	 * 
	 * @return The timestamp (datetime) that was read
	 */
	public Date getTimestamp() {
		// Get year, month, day, hours, minutes, seconds
		short year = this.getShort();
		short month = this.getShort();
		short day = this.getShort();
		short hours = this.getShort();
		short minutes = this.getShort();
		short seconds = this.getShort();

		// Create the date and tack fractions (nanoseconds) onto it
		Date creator = new Date(year - 1900, month - 1, day, hours, minutes,
				seconds);
		// The fraction is in nanoseconds and is cut down to milliseconds. For example, 250,000,000
		// becomes 250, and anything below 1 ms is lost.
		int fraction = this.getInt();
		return new Date(creator.getTime() + (fraction / (1000 * 1000)));
	}

	/**
	 * Read a reversed timestamp from the buffer.
	 * 
	 * @return The reversed timestamp(datetime) that was read
	 */
	public Date getReversedTimestamp() {
		// Get year, month, day, hours, minutes, seconds
		short year = this.getReversedShort();
		short month = this.getReversedShort();
		short day = this.getReversedShort();
		short hours = this.getReversedShort();
		short minutes = this.getReversedShort();
		short seconds = this.getReversedShort();

		// Create the date and tack fractions (nanoseconds) onto it
		Date creator = new Date(year - 1900, month - 1, day, hours, minutes,
				seconds);
		// Every field, including the fraction, is read little-endian.
		int fraction = this.getReversedInt();
		return new Date(creator.getTime() + (fraction / (1000 * 1000)));
	}

	/**
	 * Read a value from the byte array and return it as a DroidDBValue. The CType
	 * of the datatype is encoded over the wire, along with its size. A size of
	 * zero or less indicates null, except for zero-length strings and binaries.
	 * 
	 * @return The value that was read, or null
	 */
	public DroidDBValue getValue() throws DroidDBExceptionConversionError {
		short CType;
		int size;
		DroidDBValue value = null;

		CType = this.getShort();
		size = this.getInt();

		// Non-positive sizes indicate null, except that zero is an empty
		// string for characters and an empty binary for binaries
		if (size > 0 || (CType == 1 && size == 0)) {

			switch (CType) {
			case -7: // SQL_C_BIT
				// Any non-zero byte is read as true.
				if (this.getByte() == 0)
					value = new DroidDBValue(form, Boolean.valueOf(false));
				else
					value = new DroidDBValue(form, Boolean.valueOf(true));
				break;
			case -28: // SQL_C_UTINYINT
				// Can't hang onto a byte with the sign bit on.
				// Convert to integer.
				int intValue = this.getByte();
				if (intValue < 0)
					intValue += 256;
				value = new DroidDBValue(form, Integer.valueOf(intValue));
				break;
			case -26: // SQL_C_STINYINT
			case -6: // SQL_C_TINYINT
				value = new DroidDBValue(form, Integer.valueOf(this.getByte()));
				break;
			case -18: // SQL_C_ULONG
			case -16: // SQL_C_SLONG
			case 4: // SQL_C_LONG
				value = new DroidDBValue(form, Integer.valueOf(this.getInt()));
				break;
			case -17: // SQL_C_USHORT
				// Widen to an unsigned integer
				intValue = this.getShort();
				if (intValue < 0)
					intValue += 65536;
				value = new DroidDBValue(form, Integer.valueOf(intValue));
				break;
			case -15: // SQL_C_SSHORT
			case 5: // SQL_C_SHORT
				value = new DroidDBValue(form, Integer.valueOf(this.getShort()));
				break;
			case 7: // SQL_C_FLOAT
				value = new DroidDBValue(form, Double.valueOf(this.getFloat()));
				break;
			case 8: // SQL_C_DOUBLE
				value = new DroidDBValue(form, Double.valueOf(this.getDouble()));
				break;
			case 11: // SQL_C_TIMESTAMP
				value = new DroidDBValue(form, this.getTimestamp());
				break;
			case 9: // SQL_C_DATE
				// Grab the "date"
				short year = this.getShort();
				short month = this.getShort();
				short day = this.getShort();
				value = new DroidDBValue(form, new Date(year - 1900, month - 1,
						day, 0, 0, 0));
				break;
			case 10: // SQL_C_TIME
				// Grab the time
				short hours = this.getShort();
				short minutes = this.getShort();
				short seconds = this.getShort();
				// Time-only values are placed on 30 December 1899.
				value = new DroidDBValue(form, new Date(ACCESS_NULL_YEAR - 1900,
						ACCESS_NULL_MONTH, ACCESS_NULL_DAY, hours, minutes,
						seconds));
				break;
			case 1: // SQL_C_CHAR
				// For zero length string, return an empty string
				if (size == 0) {
					value = new DroidDBValue(form, "");
					break;
				}

				String stringData;

				// Get the length and byte array
				int length = this.getInt();
				if (length == 0)
					stringData = "";
				else {
					byte[] bytes = this.getBytes(length);
					try {
						stringData = new String(bytes, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new DroidDBExceptionmEnableFailure(
								"[ISAM] String conversion error");
					}
				}
				value = new DroidDBValue(form, stringData);
				break;
			case -2: // SQL_C_BINARY
				// Retrieve the length
				int blobLength = this.getInt();

				// Get the binary data and turn it into a BLOB
				byte[] binary = this.getBytes(blobLength);

				// Jam it into the object
				value = new DroidDBValue(form, binary);
				break;
			// An unknown CType returns null and reads no payload bytes.
			default:
				break;
			}
		} else if (CType == -2 && size == 0) {
			// Zero-length binary
			value = new DroidDBValue(form, new byte[0]);
		}

		return value;
	}

} // End of DroidDBmEnableByteArray
