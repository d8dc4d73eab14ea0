package com.fenlatra.droiddb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reader for import files. It skips a leading BOM, turns CR and CRLF into LF, and splits input
 * into comma, newline, quoted and plain tokens. Two one-character pushback slots let lookahead
 * happen without losing input.
 */
public class DroidDBInputStreamReader extends InputStreamReader {

	private static final int END_OF_FILE = -1;
	private static final int NO_CHAR_PENDING = -1;
	private static final int BUFFER_SIZE = 1024;
	
	private boolean moreCharacters = true;  // false => no more to read from stream
	
	private int charAlreadyRead1 = NO_CHAR_PENDING;  // Character already read, but not used
	private int charAlreadyRead2 = NO_CHAR_PENDING;  // Character already read, but not used
	
	public DroidDBInputStreamReader(InputStream in, String charsetName) throws IOException {
		super(in, charsetName);
		
		// The first character is read eagerly to detect an empty file or a BOM. Any other first
		// character is parked in slot 1, so it is still returned first.
		int oneChar = this.read();
		
		if (oneChar == END_OF_FILE) {
			moreCharacters = false;

		} else if (oneChar != '\uFEFF') {
			charAlreadyRead1 = oneChar;
			
		}else {
			// If the first character of the file is a Byte Order Mark (BOM) character '\uFEFF',
			// the BOM is skipped and the next character is treated as the start of the file.
			oneChar = this.read();
			if (oneChar == END_OF_FILE) {
				moreCharacters = false;

			} else {
				charAlreadyRead1 = oneChar;
			}
		}
	}

	public DroidDBInputStreamReader(InputStream in) throws IOException {
		super(in);

		// Same handling as the constructor above
		int oneChar = this.read();
		
		if (oneChar == END_OF_FILE) {
			moreCharacters = false;

		} else if (oneChar != '\uFEFF') {
			charAlreadyRead1 = oneChar;
			
		}else {
			oneChar = this.read();
			if (oneChar == END_OF_FILE) {
				moreCharacters = false;

			} else {
				charAlreadyRead1 = oneChar;
			}
		}
	}
	
	private class DroidDBToken {
		private int[] token;
		private int maximumSize;
		private int currentSize;
		
		public DroidDBToken() {
			super();
			token = new int[BUFFER_SIZE];
			maximumSize = BUFFER_SIZE;
			currentSize = 0;
		}
		
		public void addCharacter(int character) {
			// Capacity grows by BUFFER_SIZE each time it fills, e.g. 1024, then 2048, then 3072.
			if (currentSize >= maximumSize) {
				// Expand array
				int[] newToken = new int[maximumSize+BUFFER_SIZE];
				for (int index=0; index<currentSize; index++) {
					newToken[index] = token[index];
				}
				token = newToken;
				maximumSize = maximumSize+BUFFER_SIZE;
			}
			token[currentSize] = character;
			currentSize++;
			
		}
		
		public String toString() {
			return new String(token, 0, currentSize);
		}
	}

	/**
	 * Slot 2 is drained before slot 1, and only then is the stream read. A pending CR from a slot
	 * is normalized too.
	 */
	private int readOneChar() throws IOException {
		
		int oneChar;
		
		if (!moreCharacters) {
			// No more characters
			return END_OF_FILE;
			
		} else if (charAlreadyRead2 != NO_CHAR_PENDING) {
			oneChar = charAlreadyRead2;
			charAlreadyRead2 = NO_CHAR_PENDING;
			
		} else if (charAlreadyRead1 != NO_CHAR_PENDING) {
			oneChar = charAlreadyRead1;
			charAlreadyRead1 = NO_CHAR_PENDING;
			
		} else {
			oneChar = this.read();
			if (oneChar == END_OF_FILE) {
				moreCharacters = false;
			}
		}
		
		// CRLF yields one LF. A lone CR also becomes LF, and the character after it is pushed back
		// into slot 1.
		if (oneChar ==  '\r') {
			
			// Normalize end-of-line to hex'0A'
			
			oneChar = this.read();
			if (oneChar != '\n') {
				charAlreadyRead1 = oneChar;  // Pushback unread character
			}
			
			oneChar = '\n';
		
		} else if (oneChar == '\n') {
		
			oneChar = '\n';
		}
		
		return oneChar;
	}
	
	/**
	 * Returns null at end of stream. A comma or newline comes back as a one-character token.
	 * Quoted text is returned without its quotes, with doubled quotes collapsed, e.g. "a""b" gives
	 * a"b. Plain text stops before a comma or newline, which is kept for the next call.
	 */
	public String readToken() throws IOException{
		DroidDBToken token = new DroidDBToken();
		int oneChar = readOneChar();
		
		switch (oneChar) {
		case END_OF_FILE:
			return null;  // Indicate dry stream
			
		case '"':
			do {
				oneChar = readOneChar();
				for(;;) {
					if (oneChar == END_OF_FILE) {
						// Forced end of token
						return token.toString();
						
					} else if (oneChar == '"') {
						oneChar = readOneChar();
						if (oneChar != '"') {
							// Not an escaped quote (i.e. a quote within a quote),
							// so this must be the end of the string of characters
							// delimited by quotes
							
							// Put back the character just read
							charAlreadyRead2 = oneChar;
							return token.toString();
						}
					}
					// If get to here, character just read is not an end quote
					break;  // Leave inner loop
				}
				// Character inside the quotes (an escaped quote counts once)
				token.addCharacter(oneChar);
			}
			while (true);
		
		case ',':
			token.addCharacter(oneChar);
			break;
			
		case '\n':
			token.addCharacter(oneChar);
			break;
			
		default:
			// All other cases that are not a special character (i.e. ones listed above)

			token.addCharacter(oneChar);
			do {
				oneChar = readOneChar();
				if (oneChar == END_OF_FILE) {
					// Forced end of string of characters
					return token.toString();
				}
				
				if (oneChar == ',' || oneChar == '\n') {
					// Just read first character of next token.
					// Pushback unread character.
					charAlreadyRead2 = oneChar;
					return token.toString();
				}
				
				token.addCharacter(oneChar);
				
			} while (true);
		}
		
		// Drop through  for (oneChar==',')  and (oneChar=='\n') -- two circumstances in
		// which we return on special character (comma (delimiting column) and a newline
		// (end-of-line)
		
		return token.toString();
	}
	
	/**
	 * Reads the next token and requires it to equal string, ignoring case. End of stream or a
	 * mismatch throws IOException.
	 */
	public String readToken(DroidDBForm form, String string) throws IOException, DroidDBExceptionConversionError {
		String tokenString = readToken();
		if (tokenString == null || !tokenString.equalsIgnoreCase(string)) {
			throw new IOException(form.getContext().getString(R.string.err_import_file));
		}
		
		return tokenString;
	}
	
	/**
	 * Returns the line without its terminator. An empty line gives "", and null is returned only
	 * when the stream ends before any character.
	 */
	public String readLine() throws IOException{
		DroidDBToken token = new DroidDBToken();
		
		boolean emptyToken = true;  // initialize
		do {
			int oneChar = readOneChar();
			switch (oneChar) {
			case END_OF_FILE:
				return emptyToken ? null : token.toString();  // Indicate dry stream
				
			case '\n':
				return token.toString();
				
			default:
				token.addCharacter(oneChar);
				emptyToken = false;
				break;
			}
		} while (true);
	}

	/**
	 * With both slots empty, one character is peeked into slot 1, so this check consumes no input.
	 */
	public boolean endOfFile() throws IOException {
		if (!moreCharacters) {
			return true;
		}
		if (charAlreadyRead1 != NO_CHAR_PENDING) {
			return false;
		}
		if (charAlreadyRead2 != NO_CHAR_PENDING) {
			return false;
		}
		
		int oneChar = this.read();
		if (oneChar != END_OF_FILE) {
			// Remember character just read
			charAlreadyRead1 = oneChar;
			return false;
		}
		
		// If get to here, end of file (i.e. character just read marks end-of-file)
		return true;
	}
}
