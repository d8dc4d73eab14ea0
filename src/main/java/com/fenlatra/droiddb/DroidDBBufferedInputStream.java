package com.fenlatra.droiddb;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class is based on BufferedInputStream.  Individual methods 
 * are provided for each type of data item in a Droid-DB file.
 *
 */
public class DroidDBBufferedInputStream extends BufferedInputStream {
    /** Color ARGB un-used alpha component */
    public static final int COLOR_ALPHA = 0xff000000;
    /** Initial buffer size when reading a long array of bytes */
    private static final int INITIAL_ARRAY_SIZE = 8192;

	/**
	 * Sets the default internal buffer size.
	 * @param in Input stream for the Android Context
	 */
	public DroidDBBufferedInputStream(final InputStream in) {
		// Invoke parent's default constructor
		super(in);
	}

	/**
	 * Reads a byte from the input stream.
	 * @return Java byte
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public byte readRawByte() throws EOFException, IOException {
		// read() returns 0 to 255, or -1 only at end of stream.
		final int temp = read();
		if (temp < 0)
			// Java integer sign bit is set indicating EOF
			throw new EOFException();
		// Values above 127 become negative, for example 200 (0xC8) becomes -56.
		return (byte)temp;
	}

	/**
	 * Reads an 8-bit unsigned byte.  Java does not have an unsigned byte, so
	 * byte values above 7f are interpreted as negative.  This method stores
	 * the value as a "short" in order to support unsigned byte values.
	 * @return Unsigned byte converted to a short so that it is not negative
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public short readByte() throws EOFException, IOException {
		// Undoes the signed cast, so raw -56 becomes 200. Results are always 0 to 255.
		short val = readRawByte();
		if (val < 0)
			// Value > 0x7F that should be positive (unsigned byte)
			val += 256;
		return val;
	}

	/**
	 * Reads an 8-bit unsigned byte as a boolean.
	 * @return true if the byte is nonzero, false otherwise
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public boolean readByteAsBoolean() throws EOFException, IOException {
		return readByte() != 0;
	}
	
	/**
	 * Gets the next byte from the file and returns it as a DroidDBEnumDatatype enumeration.
	 * @return DroidDBEnumDatatype
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 * @throws DroidDBExceptionNotImplemented
	 */
	public DroidDBEnumDatatype readByteAsDatatype() throws EOFException, IOException, DroidDBExceptionNotImplemented {
		// Mapping of unknown codes is left to toDroidDBEnumDatatype.
		return DroidDBEnumDatatype.toDroidDBEnumDatatype(readByte());
	}

	/**
	 * Reads a unicode character.
	 * @return  16-bit unsigned char
	 * @throws EOFException Attempt to skip past the end of the input stream
	 *               if Java char of -1
	 * @throws java.io.IOException Error when reading input stream
	 */
	public char readChar() throws EOFException, IOException {
		int b1 = read();
		int b2 = read();
		// A -1 from either read sets the sign bit of the OR, so one test catches end of stream on
		// both. The char is little-endian: bytes 41 00 give 0x0041.
		if ((b1 | b2) < 0)
			throw new EOFException();
		// 16-bit unsigned integer
		return (char)((b2 << 8) + b1);
	}

	/**
	 * Reads a 32-bit signed little-endian integer.
	 * @return  Java integer
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public int readInt() throws EOFException, IOException {
		// read(byte[],...) may return fewer bytes than asked for, so it is called until all 4 have
		// arrived.
		int nread = 0;
		// Size of Droid-DB INT
		byte[] buf = new byte[4];
		
		// Loop until we have all of the bytes we need
		while (nread < 4) {
			int nbytes = this.read(buf, nread, 4 - nread);
			if (nbytes == -1)
				throw new EOFException();
			nread = nread + nbytes;
		}
		// Masking with 0xFF removes byte sign extension. Least significant byte first: 01 00 00 00
		// gives 1, and FE FF FF FF gives -2.
		int b1 = buf[0] & 0xFF;
		int b2 = buf[1] & 0xFF;
		int b3 = buf[2] & 0xFF;
		int b4 = buf[3] & 0xFF;
		// Least significant byte first in the file
		return (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
	}
	
	/**
	 * Reads an Android color.  Value is an unsigned integer
	 * in the format ARGB where A=alpha (not used), R=red,
	 * G=green, B=blue.  Does not return a color object.
	 * @return  Android color (i.e. int)
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public int readColor() throws EOFException, IOException {
		int nread = 0;
		// Size of Droid-DB INT
		byte[] buf = new byte[4];
		
		// Loop until we have all of the bytes we need
		while (nread < 4) {
			int nbytes = this.read(buf, nread, 4 - nread);
			if (nbytes == -1)
				throw new EOFException();
			nread = nread + nbytes;
		}
		// The first three bytes are red, green and blue. The fourth goes to the top byte, and
		// COLOR_ALPHA is added. Bytes 12 34 56 00 give 0xFF123456.
		int b1 = buf[0] & 0xFF;
		int b2 = buf[1] & 0xFF;
		int b3 = buf[2] & 0xFF;
		int b4 = buf[3] & 0xFF;
		// ARGB color format as an integer
		return (b4 << 24) + (b1 << 16) + (b2 << 8) + b3 + COLOR_ALPHA;
	}

	/**
	 * Reads a 16-bit signed little-endian short integer.
	 * @return  Java integer
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public short readShort() throws EOFException, IOException {
		int nread = 0;
		// Size of Droid-DB SHORT INT
		byte[] buf = new byte[2];
		
		// Loop until we have all of the bytes we need
		while (nread < 2) {
			int nbytes = this.read(buf, nread, 2 - nread);
			if (nbytes == -1)
				throw new EOFException();
			nread = nread + nbytes;
		}
		// Bytes FE FF give 0xFFFE, which the short cast turns into -2.
		int b1 = buf[0] & 0xFF;
		int b2 = buf[1] & 0xFF;
		// Least significant byte first in the file
		return (short)((b2 << 8) + b1);
	}

	/**
	 * Reads a 64-bit signed long integer.
	 * @return  Java long
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 */
	public long readLong() throws EOFException, IOException {
		// The low 32 bits come first in the file, then the high 32 bits.
		int i1 = readInt();
		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();
		if ((b1 | b2 | b3 | b4) < 0)
			throw new EOFException();
		// Low word first, then the high word
		return (i1 & 0xFFFFFFFFL) + ((((long)b4 << 24) + (b3 << 16) + (b2 << 8) + b1) << 32);
	}

	/**
	 * Reads a short string encoded as Unicode.  The first byte is
	 * the count, followed by the Unicode string.
	 * @return  String object
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public String readString() throws EOFException, IOException {
		// Count is RAW byte, but need it as unsigned value
		final short count = readByte();
		// The count is 0 to 255 and includes one trailing character that is read but left out of
		// the String. A count of 3 consumes 6 bytes and yields 2 characters.
		final int data[] = new int[count];
		
		for (short idx = 0; idx < count; idx++)
			data[idx] = readChar();
				
		return new String(data, 0, count - 1);
	}

	/**
	 * Reads a long string encoded as Unicode.  The first two bytes are
	 * the count, followed by the Unicode string.
	 * @return  String object
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 */
	public String readLongString() throws EOFException, IOException {
		final short count = readShort();
		// Counts of 0x8000 and above read as negative and are rejected before anything is
		// allocated.
		checkCount(count);
		final int data[] = new int[count];
		
		for (short idx = 0; idx < count; idx++)
			data[idx] = readChar();
				
		return new String(data, 0, count - 1);
	}

	/**
	 * Reads a binary array. The first short integer is the count
	 * of bytes to follow.
	 * @return  byte[]  Contents of Droid-DB binary field
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public byte[] readBytes() throws EOFException, IOException {
		final short count = readShort();
		// Rejects negative counts, so at most 32767 bytes follow.
		checkCount(count);
		final byte data[] = new byte[count];
		
		for (short idx = 0; idx < count; idx++) {
			// Java read returns signed byte
			data[idx] = readRawByte();
		}   
		return data;
	}

	/**
	 * Reads an encrypted string.  The encryption method is not very complicated,
	 * but it should keep casual examination of the file from getting  sensitive information.
	 * @return  String object, or null if the string is empty
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 */
	public String readEncryptedString() throws EOFException, IOException {
		final int BASE_MASK = 0xFFFF;
		int mask = BASE_MASK;
		// Count is RAW byte, but need it as unsigned value
		final short count = readByte();
		
		// A count of 0 reads nothing further and returns null.
		if (count != 0) {
			final int data[] = new int[count];
			
			for (short idx = 0; idx < count; idx++) {
				data[idx] = readChar();
				// Each decoded character is XORed into the mask, so characters must be decoded in
				// order. Raw 0xFFBE with the starting mask 0xFFFF gives 0x0041, and the mask
				// becomes 0xFFBE for the next character.
				data[idx] ^= mask;
				mask ^= data[idx];
			}		
			return new String(data, 0, count - 1);
		} else
			return null;
	}

	/**
	 * Reads a 64-bit double floating point number.
	 * @return Java double
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 */
	public double readDouble() throws EOFException, IOException {
		// The 64 bits are reinterpreted as an IEEE 754 double, not converted numerically.
		return Double.longBitsToDouble(readLong());
	}
	
	/**
	 * Reads an array of bytes.  The Droid-DB file stores the number of bytes to 
	 * read in the first word of the array.
	 * @return  Java array of byte
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 */
	public byte[] readByteArray() throws EOFException, IOException {
		// Get the count of bytes to follow
		final short count = readShort();
		checkCount(count);
		// Build the byte array
		byte[] buf = new byte[count];
		
		// nread never exceeds count, which checkCount limits to 0..32767, so a short can hold it.
		short nread = 0;
		// A single read may return fewer bytes than requested, so the loop continues until count
		// bytes have arrived.
		while (nread < count) {
			// So read() may return fewer bytes than asked for --> EOF case -1
			final int nbytes = this.read(buf, nread, count - nread);
			if (nbytes == -1)
				throw new EOFException();
			nread = (short) (nread + nbytes);	
		}   
		return buf;
	}

	/**
	 * Reads a long array of bytes.  The Droid-DB file stores the number of bytes to read
	 * in the first LONG INT (i.e. Java integer) of the array.
	 * @return  Java array of byte
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException  Error when reading input stream
	 */
	public byte[] readLongByteArray() throws EOFException, IOException {
		// Get the count of bytes to follow
		final int count = readInt();
		// Negative counts are rejected, leaving 0 to Integer.MAX_VALUE.
		checkCount(count);
		// Build the byte array, growing it as the data arrives
		byte[] buf = new byte[Math.min(count, INITIAL_ARRAY_SIZE)];
		
		int nread = 0;
		while (nread < count) {
			// The buffer starts at no more than 8192 bytes and doubles only as data arrives,
			// capped at count. A large declared count is therefore not allocated up front. For
			// count 20000 the sizes are 8192, 16384, then 20000. The long arithmetic keeps the
			// doubling from overflowing an int.
			if (nread == buf.length) {
				buf = Arrays.copyOf(buf, (int) Math.min((long) count, (long) buf.length * 2));
			}
			// So read() may return fewer bytes than asked for --> EOF case -1
			final int nbytes = this.read(buf, nread, buf.length - nread);
			if (nbytes == -1)
				throw new EOFException();
			nread = nread + nbytes;	
		}   
		return buf;
	}

	/**
	 * Verifies that a count read from the input stream is not negative.
	 * @param count Count read from the input stream
	 * @throws java.io.IOException Count is negative
	 */
	private static void checkCount(final int count) throws IOException {
		// Short counts of 0x8000 and above, and int counts with the top bit set, arrive here
		// negative.
		if (count < 0)
			throw new IOException("Invalid count: " + count);
	}
	
	/**
	 * Skips a specified number of bytes.
	 * @param count  Number of bytes to skip
	 * @throws EOFException Attempt to skip past the end of the input stream
	 * @throws java.io.IOException Error when reading input stream
	 */
	public void skipBytes(final int count) throws EOFException, IOException {
		long remaining = count;
		while (remaining > 0) {
			long n = this.skip(remaining);
			if (n <= 0) {
				if (read() < 0)
					throw new EOFException();
				n = 1;
			}
			remaining -= n;
		}
	}
}
