package com.fenlatra.droiddb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class extends BufferedInputStream to provide a text stream where
 * bytes are read one token at a time.  Standard delimiter is comma.
 *
 */
public class DroidDBBufferedTextInputStream extends BufferedInputStream {
	/** When we read past the end of the file, set to FALSE */
	private boolean moreCharacters;
	/** Char just read and is to be returned as the next char */
	private int charAlreadyRead;
	/** Initial array size of each token */
	private static final int BUFFER_SIZE = 1024;
	/** Get next char returns -1 at end of data */
	private static final int END_OF_FILE = -1;
	/** Maps to char that is "no next char" */
	private static final int NO_CHAR_PENDING = -1;

	/**
	 * Constructor.
	 * @param in Input stream for the Android Context
	 */
	public DroidDBBufferedTextInputStream(final InputStream in) {
		// Invoke parent's default constructor
		super(in);
		
		// Initially have a next char to read and there is no pending char
		moreCharacters = true;
		// No character is pushed back until a lone carriage return is seen.
		charAlreadyRead = NO_CHAR_PENDING;
	}

	/*
	 * Reads the next character considering that we might have a char
	 * already read and that we convert any Carriage Returns to 
	 * Line Feeds as shown below:
	 * CR	13	0x0d	(Carriage Return)
	 * LF	10	0x0a	(Line Feed = newline)
	 */
	/**
	 * Gets the next character from the input stream.
	 * @return  Next character.  END_OF_FILE is returned when get to end of file.
	 * @throws java.io.IOException Error when reading input stream
	 */
	private int readOneChar() throws IOException {
		int oneChar;
		
		// Once end of file has been seen, every later call returns END_OF_FILE.
		if (!moreCharacters) {
			// No more characters to read
			oneChar = END_OF_FILE;
		} else if (charAlreadyRead != NO_CHAR_PENDING) {
			// Return the character already read
			oneChar = charAlreadyRead;
			// The pushback slot holds at most one character and is emptied when used.
			charAlreadyRead = NO_CHAR_PENDING;
		} else {
			// Read actual character
			oneChar = read();
			// Is it end of file?
			if (oneChar == END_OF_FILE) {
				// No more characters to be read
				moreCharacters = false;
			}
		}
		
		// See if we have to convert any character
		if (oneChar == '\r') {
			// Got Carriage return, check to see  if next char is a Line Feed
			oneChar = read();
			// Any character other than Line Feed
			if (oneChar != '\n') {
				// Save for next time
				charAlreadyRead = oneChar;
			}
			// Change to Line Feed
			oneChar = '\n';
		} else {
			// The character is Line Feed (or anything other than Carriage Return)
			if (oneChar == '\n') {
				// Newline == Line Feed in Android
				oneChar = '\n';
			}
		}
		// CR and CR LF both become a single '\n'. A character following a lone CR is held in
		// charAlreadyRead and returned by the next call.
		return oneChar;
	}
	
	/**
	 * Reads a token where token is delimited by comma or newline.
	 * Everything up to comma or newline is part of the token.
	 * Text may be enclosed in double quotes; two double quotes inside
	 * quoted text represent one double quote.
	 * @return Next token.  Null at end of data.
	 * @throws java.io.IOException Error while reading input stream
	 */
	public String readToken() throws IOException {
		// Access to internal buffer, initial buffer size, index 
		final DroidDBToken token = new DroidDBToken();
		boolean text;
		
		// First char
		int oneChar = readOneChar();
		// EOF  or new line
		switch (oneChar) {
			case END_OF_FILE:
				// End of file reached immediately
				return null;
			// A token that starts with a newline or comma is that single character. Callers
			// therefore receive delimiters as tokens of their own.
			case '\n':
				// Immediate end of line -- blank or empty line
				token.addCharacter('\n');
				break;
			case ',':
				// Immediate end of token -- blank or empty token
				token.addCharacter(',');
				break;
			case '"':
				// Text field -- contained within quotes
				// Quoted text
				text = true;
				// Quoted text may contain commas and newlines. Only a quote not followed by a
				// second quote ends it, and "" adds one quote.
				while (text) {
					// Get the next character after the opening quote
					oneChar = readOneChar();
					switch (oneChar) {
						// An unterminated quote returns whatever was collected before end of file.
						case END_OF_FILE:
							// End of file reached
							return token.toString();
						case '"':
							// Pair just found, could be end of quote mark followed by comma
							// or text qualifier (two double quotes to represent one double quote)
							mark(2);
							// Save possible partial unget state
							final boolean markMoreCharacters = moreCharacters;
							// reset() rewinds only the BufferedInputStream, so the pushback fields
							// are restored by hand to match the rewound position. mark(2) covers a
							// CR LF pair, which readOneChar consumes as one character.
							final int markCharAlreadyRead = charAlreadyRead;

							oneChar = readOneChar(); 
							if (oneChar == '"') {
								// Pair was really a qualifier to indicate the next
								// character is part of the token -- no boundary reached
								token.addCharacter(oneChar);
							} else {
								// Boundary based on quote separating token from comma
								// Restore partial unget state
								moreCharacters = markMoreCharacters;
								charAlreadyRead = markCharAlreadyRead;								
								reset();
								// The character after the closing quote stays unread and becomes
								// the next token.
								text = false;
							}
							break;
						default:
							// Just a character in the normal sense
							token.addCharacter(oneChar);
							break;
					}
				}
				break;
			default:
				// Just a character in the normal sense
				token.addCharacter(oneChar);
				// Work with text until get to comma or new-line
				while (true) {
					// Mark input stream so the delimiter can be put back
					mark(2);
					// Save possible partial unget state
					final boolean markMoreCharacters = moreCharacters;
					// Saved for the same reason as in the quoted case, so a put-back delimiter
					// leaves the pushback state consistent.
					final int markCharAlreadyRead = charAlreadyRead;
					
					oneChar = readOneChar();
					// EOF  or new line
					if (oneChar == END_OF_FILE) {
						// End of file
						break;
					} else if (oneChar == ',' || oneChar == '\n') {
						// Comma or new line --> put back the character
						// Restore partial unget state
						moreCharacters = markMoreCharacters;
						charAlreadyRead = markCharAlreadyRead;
						// The comma or newline is left in the stream so that the next readToken
						// returns it as its own token.
						reset();
						// Terminated by comma or end of line
						break;
					}
					// Some other character
					token.addCharacter(oneChar);
				}
				break;
		}
		return token.toString();
	}
	
	/**
	 * Reads the next token and verifies that it is the specified keyword.
	 * @param form Form (used just for error messages)
	 * @param keyword  Text to check against keyword
	 * @return Next token string.
	 * @throws java.io.IOException Error while reading input stream
	 * @throws DroidDBExceptionConversionError 
	 */
	public String readToken(final DroidDBForm form, final String keyword) throws IOException, DroidDBExceptionConversionError {
		final String token = readToken();

		// The comparison ignores case. Null at end of data also counts as a mismatch.
		if (token == null || !token.equalsIgnoreCase(keyword))
			// Mismatch
			throw new IOException(form.getContext().getString(R.string.err_import_file));
		
		return token;
	}
	
	/**
	 * Reads to the end of the current line.
	 * @return String value of the remainder of the line.  Null at end of data.
	 * @throws java.io.IOException Error while reading input stream
	 * @throws DroidDBExceptionConversionError 
	 */
	public String readLine() throws IOException, DroidDBExceptionConversionError {
		// Access to internal buffer, initial buffer size, index
		final DroidDBToken token = new DroidDBToken();
		boolean emptyToken;

		// Work with text until get to new-line or end of data
		emptyToken = true;
		// A newline returns the text so far, even if it is empty. Null is returned only when end
		// of data comes before any character.
		while (true) {
			final int oneChar = readOneChar();
			// EOF  or new line
			if (oneChar == END_OF_FILE) {
				// End of file
				break;
			} else if (oneChar == '\n') {
				// New line
				return token.toString();
			}
			// Some other character
			emptyToken = false;
			token.addCharacter(oneChar);
		}
		if (emptyToken)
			// Nothing other than end of data
			return null;
		else
		    return token.toString();
	}

	/**
	 * Inner class that defines a token buffer that can access the current token and add characters,
	 * automatically increasing the size of the buffer as needed.
	 *
	 */
	private class DroidDBToken {
        // Buffer for token -- increases as needed
        private byte[] token = new byte[BUFFER_SIZE];
		// Maximum index in token
		private int maximumSize = BUFFER_SIZE;
		// Index into token
		private int currentSize = 0;
		
    	/**
    	 * Constructor.
    	 */
		public DroidDBToken() {
			// Empty function body as everything is taken care of at initialization
		}

        /**
         * Adds a character to the current token.
         * @param character
         */
        public void addCharacter(final int character) {
            // Characters are stored as bytes. Each value from read() is a single byte, so toString
            // can reassemble multi-byte UTF-8 sequences.
            byte[] newToken;
			
			// See if character adds would go past the end of buffer
			if (currentSize >= maximumSize) {
				// Out of space: expand buffer
				newToken = new byte[maximumSize + BUFFER_SIZE];
				// The buffer grows by 1024 bytes at a time, so the 1025th character grows it to
				// 2048.
				for (int index = 0; index < currentSize; index++)
				 	newToken[index] = token[index];
				token = newToken;
				// Have more space now
				maximumSize += BUFFER_SIZE;
			}
			// Save the character and increment index
			token[currentSize] = (byte)character;
			currentSize++;
        }
        
        @Override
        public String toString() {
        	String s;
        	
            try {
            	// Bytes are decoded as UTF-8 regardless of the platform default.
            	s = new String(token, 0, currentSize, "UTF-8");
            } catch (UnsupportedEncodingException e) {
 	        	// Java requires every platform to support UTF-8, so this branch is not expected to
 	        	// run.
 	        	s = new String(token, 0, currentSize);
			}
			return s;
        }
	}
}
