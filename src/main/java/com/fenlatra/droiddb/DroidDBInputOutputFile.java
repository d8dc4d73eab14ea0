/*
 * Wraps one file opened in a single access mode chosen at construction: read-only through
 * DroidDBInputStreamReader, or writing through DroidDBBufferedTextOutputStream, either appending
 * or truncating. Only one of inputFile and outputFile is set, and fileAccess decides which.
 * readLine and endOfFile need read mode and write needs a write mode; a mismatched call throws an
 * IOException whose text comes from the form's context. close releases whichever stream was
 * opened.
 */
package com.fenlatra.droiddb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DroidDBInputOutputFile {

	final public static int NUM_FILE_NUMBERS = 9;
	final public static int FILE_NUMBER_ALL = 0;
	
	public static final short FILE_ACCESS_READ_ONLY = 0;
	public static final short FILE_ACCESS_WRITE_APPEND = 1;
	public static final short FILE_ACCESS_WRITE_REPLACE = 2;
	
	private DroidDBForm form;
	
	private DroidDBInputStreamReader inputFile;
	private DroidDBBufferedTextOutputStream outputFile;
	private short fileAccess;

	public DroidDBInputOutputFile(DroidDBForm form, short fileAccess,
			File filename) throws FileNotFoundException, IOException {
		this.form = form;
		this.fileAccess = fileAccess;
		// Any mode other than the three constants throws here, so no object exists with an unknown
		// mode.
		switch (fileAccess) {
		
		case FILE_ACCESS_READ_ONLY:
			try {
				// The reader's constructor reads the first character ahead and drops a leading
				// BOM. If UTF-8 is unsupported, the fallback uses the platform default charset.
				inputFile = new DroidDBInputStreamReader(new FileInputStream(filename), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				inputFile = new DroidDBInputStreamReader(new FileInputStream(filename));
			}
			break;

		case FILE_ACCESS_WRITE_APPEND:
			outputFile = new DroidDBBufferedTextOutputStream(new FileOutputStream(filename, true));
			break;

		case FILE_ACCESS_WRITE_REPLACE:
			outputFile = new DroidDBBufferedTextOutputStream(new FileOutputStream(filename, false));
			break;

		default:
			throw new IOException("Invalid file access mode");
		
		}
	}

	public String readLine() throws IOException {
		if (fileAccess != FILE_ACCESS_READ_ONLY) {
			throw new IOException(form.getContext().getString(R.string.err_file_not_opened_for_reading));
		}
		return inputFile.readLine();
	}
	
	/**
	 * writeString takes the inverse flag: noLineFeed false asks it to add a line ending, and true
	 * writes the string alone.
	 */
	public void write(String string, boolean noLineFeed) throws IOException {
		if (   (fileAccess != FILE_ACCESS_WRITE_APPEND)
			&& (fileAccess != FILE_ACCESS_WRITE_REPLACE)) {
			throw new IOException(form.getContext().getString(R.string.err_file_not_opened_for_writing));
		}
		outputFile.writeString(string, !noLineFeed);
	}

	/**
	 * The reader may read one character here and hold it back, so checking before readLine loses
	 * no data.
	 */
	public boolean endOfFile() throws IOException {
		switch (fileAccess) {
		
		case FILE_ACCESS_READ_ONLY:
			return inputFile.endOfFile();

		default:
			throw new IOException(form.getContext().getString(R.string.err_file_not_opened_for_reading));
		
		}
	}

	public void close() throws IOException {
		switch (fileAccess) {
		
		case FILE_ACCESS_READ_ONLY:
			inputFile.close();
			break;

		case FILE_ACCESS_WRITE_APPEND:
			outputFile.close();
			break;

		case FILE_ACCESS_WRITE_REPLACE:
			outputFile.close();
			break;

		default:
			throw new IOException("Invalid file access mode");
		
		}
	}
}
