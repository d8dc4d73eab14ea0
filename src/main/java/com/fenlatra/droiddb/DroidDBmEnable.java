/*
 * Wraps one TCP connection to an ISAM server that speaks a length-prefixed binary protocol. The
 * constructor connects, sends an open request carrying credentials and an ODBC configuration text,
 * then parses the reply into the type, transaction and schema fields. Callers build each request
 * in the shared buffer from getBuffer and then call sndRcv. sndRcv sends the buffer, clears it and
 * refills it with the reply, so results are read from that same buffer. A non-zero status other
 * than EOF becomes an exception, usually after a follow-up request fetches the server's message
 * text, and close sends a close request before closing the socket.
 */
package com.fenlatra.droiddb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class DroidDBmEnable {

	// *************************************************************************************
	// Operation Codes
	// *************************************************************************************

	// General Operations
	public static final byte OPCODE_WipeCompleted = 83;
	public static final byte OPCODE_CeDeleteFile = 84;
	public static final byte OPCODE_CePutFile = 85;
	public static final byte OPCODE_CeGetFile = 86;
	public static final byte OPCODE_CeSetFilter = 87;
	public static final byte OPCODE_Compound = 88;
	public static final byte OPCODE_GetODBCErrorMessage = 89;
	public static final byte OPCODE_CeOidGetInfo = 90;
	public static final byte OPCODE_CeCreateDatabase = 91;
	public static final byte OPCODE_CeSetDatabaseInfo = 92;
	public static final byte OPCODE_CeOpenDatabase = 93;
	public static final byte OPCODE_CeSeekDatabase = 94;
	public static final byte OPCODE_CeDeleteRecord = 95;
	public static final byte OPCODE_CeReadRecordProps = 96;
	public static final byte OPCODE_CeWriteRecordProps = 97;
	public static final byte OPCODE_CeCloseDatabase = 98;
	public static final byte OPCODE_ISAMPing = 99;
	// ISAM Operations
	public static final byte OPCODE_Invalid = 1;
	public static final byte OPCODE_ISAMOpen = 2;
	public static final byte OPCODE_ISAMGetTableList = 3;
	public static final byte OPCODE_ISAMGetNextTableName = 4;
	public static final byte OPCODE_ISAMFreeTableList = 5;
	public static final byte OPCODE_ISAMCreateTable = 6;
	public static final byte OPCODE_ISAMAddColumn = 7;
	public static final byte OPCODE_ISAMOpenTable = 8;
	public static final byte OPCODE_ISAMRewind = 9;
	public static final byte OPCODE_ISAMSort = 10;
	public static final byte OPCODE_ISAMRestrict = 11;
	public static final byte OPCODE_ISAMNextRecord = 12;
	public static final byte OPCODE_ISAMGetData = 13;
	public static final byte OPCODE_ISAMPutData = 14;
	public static final byte OPCODE_ISAMInsertRecord = 15;
	public static final byte OPCODE_ISAMUpdateRecord = 16;
	public static final byte OPCODE_ISAMDeleteRecord = 17;
	public static final byte OPCODE_ISAMGetBookmark = 18;
	public static final byte OPCODE_ISAMPosition = 19;
	public static final byte OPCODE_ISAMCloseTable = 20;
	public static final byte OPCODE_ISAMDeleteTable = 21;
	public static final byte OPCODE_ISAMPrepare = 22;
	public static final byte OPCODE_ISAMParameter = 23;
	public static final byte OPCODE_ISAMExecute = 24;
	public static final byte OPCODE_ISAMFreeStatement = 25;
	public static final byte OPCODE_ISAMClose = 26;
	public static final byte OPCODE_ISAMGetErrorMessage = 27;
	public static final byte OPCODE_ISAMSetTxnIsolation = 28;
	public static final byte OPCODE_ISAMCommitTxn = 29;
	public static final byte OPCODE_ISAMRollbackTxn = 30;
	public static final byte OPCODE_ISAMCreateIndex = 31;
	public static final byte OPCODE_ISAMDeleteIndex = 32;
	public static final byte OPCODE_ISAMForeighKey = 33;

	// *************************************************************************************
	// Error Codes
	// *************************************************************************************
	public static final short NO_MENABLE_ERROR = 0;
	/**
	 * sndRcv treats this status as success along with 0, so callers must check the returned value
	 * to detect end of data.
	 */
	public static final short MENABLE_EOF = 1;
	/**
	 * A failing status equal to this makes sndRcv fetch the message with GetODBCErrorMessage
	 * instead of ISAMGetErrorMessage.
	 */
	public static final short MENABLE_ODBC_ERR = 10;

	// *************************************************************************************
	// Protocol ISAMVersion Numbers
	// *************************************************************************************
	public static final int NETISAM_VERSION_0 = 0;
	public static final int NETISAM_VERSION_2 = 2;
	/**
	 * Sent as the protocol version in the open request; the server's own version comes back and is
	 * stored in ISAMVersion.
	 */
	public static final int MAXIMUM_CLIENT_NETISAM_VERSION = NETISAM_VERSION_2;

	// *************************************************************************************
	// Transaction Isolation Level
	// *************************************************************************************
	public static final short SQL_TC_NONE = 0;
	public static final int SQL_TXN_READ_UNCOMMITTED = 1;
	public static final int SQL_TXN_SERIALIZABLE = 8;
	/**
	 * When the server reports this bit in its isolation mask, or as its default level, the
	 * constructor rewrites it to SQL_TXN_SERIALIZABLE.
	 */
	public static final int SQL_TXN_VERSIONING = 16;

	// *************************************************************************************
	// Default Port Number
	// *************************************************************************************
	public static final int DRDB_DEF_PORT = 20225;

	// *************************************************************************************
	// Cursor Type and Concurrency
	// *************************************************************************************
	public static final short SQL_UB_OFF = 0;
	public static final short SQL_UB_ON = 1;
	public static final short SQL_UB_DEFAULT = 0;
	public static final short SQL_CURSOR_FORWARD_ONLY = 0;
	public static final short SQL_CURSOR_KEYSET_DRIVEN = 1;
	public static final short SQL_CURSOR_TYPE_DEFAULT = 0;
	public static final short SQL_CONCUR_READ_ONLY = 1;
	public static final short SQL_CONCUR_LOCK = 2;
	public static final short SQL_CONCUR_DEFAULT = 1;

	/**
	 * Supplies the Android context for localized error messages and the application folder used to
	 * resolve relative configuration paths.
	 */
	private DroidDBForm form;
	/**
	 * Shared request/reply buffer: requests are appended before sndRcv and replies are read from
	 * it afterwards. It stays null until the socket is connected, and close checks this before
	 * sending.
	 */
	private DroidDBmEnableByteArray buffer;
	private Socket socket;
	private OutputStream out;
	private InputStream in;
	private int ISAMVersion;
	/**
	 * Session token from the open reply; it is appended to close and error-message requests.
	 */
	private short mEnableToken;
	private DroidDBmEnableNetIsamSQLType[] SQLTypes;
	private short txnCapable;
	private boolean schemaInfoTransactioned;
	private boolean multipleActiveTxn;
	private int txnIsolationOption;
	private int defaultTxnIsolation;
	private String identifierQuoteChar;
	private boolean caseSensitive;
	private String name;
	private String version;
	private String driver;
	private short maxTableNameLength;
	private short maxColumnNameLength;
	private String user;
	private String database;

	/**
	 * Sends everything in buffer, then reads one reply: a 4-byte big-endian length followed by
	 * that many bytes, which become the buffer's content. Returns 0 or MENABLE_EOF; any other
	 * status throws. IOExceptions are wrapped in DroidDBExceptionmEnableFailure with an [ISAM]
	 * prefix.
	 */
	public short sndRcv(short operation) {
		short opRetVal;
		int bint, b1, b2, b3, b4, length, numRead;

		try {
			// Send packet
			out.write(buffer.toByteArray(), 0, buffer.length());
			// Clearing here makes the reply appended below the buffer's only content, so the
			// request bytes do not survive the call.
			buffer.clear();

			// Receive packet
			// Read Length
			bint = in.read();
			// Each length byte is checked for -1 because end of stream means the server closed the
			// connection mid-reply.
			if (bint == -1)
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] Read Failed");
			b1 = bint & 0xFF;
			bint = in.read();
			if (bint == -1)
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] Read Failed");
			b2 = bint & 0xFF;
			bint = in.read();
			if (bint == -1)
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] Read Failed");
			b3 = bint & 0xFF;
			bint = in.read();
			if (bint == -1)
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] Read Failed");
			b4 = bint & 0xFF;
			// Big-endian: the bytes 00 00 01 2C give 300. A first byte of 0x80 or more makes the
			// sum negative, which is rejected below.
			length = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
			if (length < 0)
				throw new DroidDBExceptionmEnableFailure(
						"[ISAM] Read Failed");

			// Read Remainder of Packet
			byte[] chunk = new byte[Math.min(length, 8192)];
			ByteArrayOutputStream received = new ByteArrayOutputStream(
					chunk.length);
			int numberRead = 0;
			while (numberRead != length) {
				// in.read may return fewer bytes than asked, so the loop continues until exactly
				// length bytes are collected and never reads into the next reply.
				numRead = in.read(chunk, 0,
						Math.min(chunk.length, length - numberRead));
				if (numRead == -1)
					throw new DroidDBExceptionmEnableFailure(
							"[ISAM] Read Failed");
				received.write(chunk, 0, numRead);
				numberRead += numRead;
			}
			byte[] bytes = received.toByteArray();

			// Initialize buffer with bytes
			buffer.append(bytes);

			// Every reply starts with a status value except the one
			// for ISAMGetErrorMessage, which only returns a string.
			if (operation == OPCODE_ISAMGetErrorMessage) {
				// The error-message reply has no status field, so it counts as success and its
				// string is left unread in the buffer.
				opRetVal = 0;
			} else {
				opRetVal = buffer.getShort();
			}

			if (opRetVal == 0 || opRetVal == MENABLE_EOF) {
				return opRetVal;
			} else {
				// A failing close throws a fixed text without requesting a message from the
				// server.
				if (operation == OPCODE_ISAMClose) {
					throw new DroidDBExceptionmEnableFailure(
							"[ISAM] Close Failed");
				} else {
					// Return an Error string
					// If this error is an ODBC error then we first need to
					// request the ODBC error message
					if (operation == OPCODE_ISAMGetErrorMessage) {
						// If a message request itself fails, a fixed text is thrown instead of
						// recursing again.
						throw new DroidDBExceptionmEnableFailure(
								"[ISAM] Operation Error");
					} else if (operation == OPCODE_GetODBCErrorMessage) {
						throw new DroidDBExceptionmEnableFailure(
								"[ISAM] Operation Error");
					} else if (operation == OPCODE_ISAMOpen) {
						// The open reply already holds the error message
					} else {
						// The failed reply is discarded and the buffer is reused to ask for the
						// message. The recursive sndRcv leaves the message string in the buffer,
						// where the throw below reads it.
						buffer.clear();
						if (opRetVal == MENABLE_ODBC_ERR) {
							buffer.append(OPCODE_GetODBCErrorMessage);
							buffer.append(mEnableToken);
							sndRcv(OPCODE_GetODBCErrorMessage);
						} else {
							buffer.append(OPCODE_ISAMGetErrorMessage);
							buffer.append(mEnableToken);
							sndRcv(OPCODE_ISAMGetErrorMessage);
						}
					}
					// For ISAMOpen the message comes from the failed reply itself, read right
					// after the status; for other operations it comes from the follow-up reply.
					throw new DroidDBExceptionmEnableFailure(buffer
							.getString());
				}
			}
		} catch (IOException exception) {
			throw new DroidDBExceptionmEnableFailure("[ISAM] "
					+ exception.getMessage());
		}
	}

	/**
	 * Convenience form that passes an empty database name and a fixed DSN string.
	 */
	public DroidDBmEnable(DroidDBForm form, String serverName,
			String nPort, String sUser, String sPassword,
			String sodbcConfiguration, String sAppName) {
		this(form, "", serverName, nPort, "FENLATRA mEnable", sUser, sPassword,
				sodbcConfiguration, sAppName);
	}

	public DroidDBmEnable(DroidDBForm form, String sDatabase,
			String serverName, String nPort, String sDSN, String sUser, String sPassword,
			String sodbcConfiguration, String sAppName) {

		this.form = form;

		additonalInitMobileEnableNetIsamConnection(sDatabase, sDSN, serverName,
				nPort, sUser, sPassword, sodbcConfiguration, sAppName);
	}

	/**
	 * Connects, sends the open request and parses the reply into the fields. On any failure after
	 * connecting it calls close and rethrows, so the socket is closed before the constructor
	 * fails.
	 */
	private void additonalInitMobileEnableNetIsamConnection(String sDatabase,
			String sDSN, String serverName, String nPort, String sUser,
			String sPassword, String sodbcConfiguration, String sAppName) {

		File odbcUtilFile;
		StringBuilder buf;

		String sReadData;
		DroidDBInputStreamReader utilFileInput;
		int nPort2;
		try {
			// A null, empty or zero port falls back to DRDB_DEF_PORT; text that is not a number
			// throws with a localized message.
			if (nPort != null) {
				if (nPort.length() != 0) {
					nPort2 = Integer.parseInt(nPort);
				} else {
					nPort2 = 0;
				}
			} else {
				nPort2 = 0;
			}
		} catch (NumberFormatException exception) {
			throw new DroidDBExceptionmEnableFailure(form.getContext()
					.getString(R.string.err_isam_invalid_port_number));
		}
		if (nPort2 == 0) {
			nPort2 = DRDB_DEF_PORT;
		}

		// No buffer yet
		buffer = null;

		// Initialize socket
		socket = null;

		try {
			socket = new Socket(serverName, nPort2);
		} catch (IOException exception) {
			try {
				// A refused connection maps to a localized "server not running" message. Other
				// connect errors are rethrown into the inner catch and wrapped with the [ISAM]
				// prefix.
				if (exception.getMessage().endsWith("Connection refused")) {
					throw new DroidDBExceptionmEnableFailure(form.getContext()
							.getString(R.string.err_isam_server_not_running));
				} else {
					throw exception;
				}
			} catch (IOException exception2) {
				close();
				throw new DroidDBExceptionmEnableFailure("[ISAM] "
						+ exception2.getMessage());
			}
		}
		try {
			// Disabling Nagle's algorithm sends each small request immediately instead of holding
			// it to combine with later data.
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			socket.setSoLinger(false, 0);

			out = socket.getOutputStream();
			in = socket.getInputStream();

			// Create Buffer
			buffer = new DroidDBmEnableByteArray(form);

			// Send Information
			// Mode - Op-code (2) = SQL open over the net.
			buffer.append(OPCODE_ISAMOpen);

			// Protocol version
			buffer.append(MAXIMUM_CLIENT_NETISAM_VERSION);

			// Database Name
			buffer.append(sDatabase);

			// DSN
			buffer.append(sDSN);

			// Username
			buffer.append(sUser);

			// Password
			buffer.append(sPassword);

			// ODBC configuration
			if (sodbcConfiguration == null) {
				// Without a configuration file the text is generated. Ordinary DSNs get a DSN
				// entry. The single DSN name compared here gets a driver entry instead, whose
				// driver string depends on whether the database name ends in .ACCDB, checked
				// case-insensitively.
				if (!sDSN.equalsIgnoreCase("MS Access Database")) {
					sReadData = "[ODBC]\r\nDSN=" + sDSN + "\r\nDroidDB=1\r\n";
				} else {
					if (sDatabase.toUpperCase().endsWith(".ACCDB")) {
						sReadData = "[ODBC]\r\nDriver=Microsoft Access Driver (*.mdb, *.accdb)\r\nDroidDB=1\r\n";
					} else {
						sReadData = "[ODBC]\r\nDriver=Microsoft Access Driver (*.mdb)\r\nDroidDB=1\r\n";
					}
				}
			} else {
				// Names starting with a slash or backslash are treated as absolute paths; other
				// names are resolved against the application folder.
				if (!(sodbcConfiguration.startsWith("\\") || sodbcConfiguration
						.startsWith("/"))) {
					odbcUtilFile = new File(form.getApplicationFolder(),
							sodbcConfiguration);
				} else {
					odbcUtilFile = new File(sodbcConfiguration);
				}
				buf = new StringBuilder();
				try {
					utilFileInput = new DroidDBInputStreamReader(
							new FileInputStream(odbcUtilFile), "UTF-8");
				} catch (UnsupportedEncodingException exception3) {
					utilFileInput = new DroidDBInputStreamReader(
							new FileInputStream(sodbcConfiguration));
				}
				try {
					while (!utilFileInput.endOfFile()) {
						// Each line read gets CRLF appended, which matches the line ends of the
						// generated configuration text.
						buf.append(utilFileInput.readLine());
						buf.append("\r\n");
					}
				} finally {
					utilFileInput.close();
				}
				sReadData = buf.toString();
			}
			// The request fields must stay in this order for the server to parse them: opcode,
			// version, database, DSN, user, password, configuration, application name.
			buffer.append(sReadData);

			// Application Name
			buffer.append(sAppName);

			// Send
			sndRcv(OPCODE_ISAMOpen);

			// Receive --------------------------------------------------------
			// ISAM Version
			ISAMVersion = buffer.getInt();
			// Token
			mEnableToken = buffer.getShort();
			// Type Information
			short nTypeInfo = buffer.getShort();
			// Skipped value
			buffer.getInt();
			// Datatype Capability (vector of Type info)
			SQLTypes = new DroidDBmEnableNetIsamSQLType[nTypeInfo];
			// Each type record is read in a fixed field order. Every optional string is preceded
			// by a boolean flag, and a false flag leaves the field null without reading a string.
			// The count read earlier sizes the array, and a count of 0 leaves it empty.
			boolean isNullType2;
			String typeName2, literalPrefix2, literalSuffix2, localTypeName2, createParams2;
			short dataType2, maxScale2, minScale2, nullable2, caseSensitive2, searchable2, sql_unsigned2, fixedPrec, autoIncrement2;
			int columnSize2;
			for (short j = 0; j < SQLTypes.length; j++) {
				isNullType2 = buffer.getBoolean();
				if (buffer.getBoolean()) {
					typeName2 = buffer.getString();
				} else {
					typeName2 = null;
				}
				dataType2 = buffer.getShort();
				columnSize2 = buffer.getInt();
				if (buffer.getBoolean()) {
					literalPrefix2 = buffer.getString();
				} else {
					literalPrefix2 = null;
				}
				if (buffer.getBoolean()) {
					literalSuffix2 = buffer.getString();
				} else {
					literalSuffix2 = null;
				}
				if (buffer.getBoolean()) {
					createParams2 = buffer.getString();
				} else {
					createParams2 = null;
				}
				nullable2 = buffer.getShort();
				caseSensitive2 = buffer.getShort();
				searchable2 = buffer.getShort();
				sql_unsigned2 = buffer.getShort();
				fixedPrec = buffer.getShort();
				autoIncrement2 = buffer.getShort();
				if (buffer.getBoolean()) {
					localTypeName2 = buffer.getString();
				} else {
					localTypeName2 = null;
				}
				minScale2 = buffer.getShort();
				maxScale2 = buffer.getShort();

				SQLTypes[j] = new DroidDBmEnableNetIsamSQLType(isNullType2,
						typeName2, dataType2, columnSize2,
						literalPrefix2, literalSuffix2, createParams2,
						nullable2, caseSensitive2, searchable2, sql_unsigned2,
						fixedPrec, autoIncrement2, localTypeName2, minScale2,
						maxScale2);
			}
			// Transaction Information
			txnCapable = buffer.getShort();
			// The four transaction fields are present only when txnCapable is non-zero. Otherwise
			// they are set to defaults without reading, which keeps the buffer aligned for the
			// schema fields that follow.
			if (txnCapable != 0) {
				schemaInfoTransactioned = buffer.getBoolean();
				multipleActiveTxn = buffer.getBoolean();
				txnIsolationOption = buffer.getInt();
				defaultTxnIsolation = buffer.getInt();
				// Report the versioning isolation level as serializable
				if ((txnIsolationOption & SQL_TXN_VERSIONING) == SQL_TXN_VERSIONING) {
					// Example: a mask of 0x11 (read-uncommitted plus versioning) becomes 0x09
					// (read-uncommitted plus serializable).
					txnIsolationOption &= ~SQL_TXN_VERSIONING;
					txnIsolationOption |= SQL_TXN_SERIALIZABLE;
				}
				if (defaultTxnIsolation == SQL_TXN_VERSIONING) {
					defaultTxnIsolation = SQL_TXN_SERIALIZABLE;
				}
			} else {
				schemaInfoTransactioned = false;
				multipleActiveTxn = false;
				txnIsolationOption = SQL_TXN_READ_UNCOMMITTED;
				defaultTxnIsolation = SQL_TXN_READ_UNCOMMITTED;
			}
			// Server Specific Schema Information
			identifierQuoteChar = buffer.getString();
			caseSensitive = buffer.getBoolean();
			name = buffer.getString();
			version = buffer.getString();
			driver = buffer.getString();
			maxTableNameLength = buffer.getShort();
			maxColumnNameLength = buffer.getShort();
			// User Connection Information
			user = buffer.getString();
			database = buffer.getString();
		} catch (IOException exception) {
			close();
			throw new DroidDBExceptionmEnableFailure("[ISAM] "
					+ exception.getMessage());
		} catch (DroidDBExceptionmEnableFailure failure) {
			// Protocol failures also close the session before propagating, so no socket is left
			// open.
			close();
			throw failure;
		}
	}

	public short getmEnableToken() {
		return mEnableToken;
	}

	public DroidDBmEnableNetIsamSQLType[] getSQLTypes() {
		return SQLTypes;
	}

	public String getIdentifierQuoteChar() {
		return identifierQuoteChar;
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDriver() {
		return driver;
	}

	public short getMaxTableNameLength() {
		return maxTableNameLength;
	}

	public short getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	public String getUser() {
		return user;
	}

	public String getDatabase() {
		return database;
	}

	/**
	 * icol indexes the array from the open reply; values outside 0 to length-1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public DroidDBmEnableNetIsamSQLType getTypeInfo(short icol) {
		return SQLTypes[icol];
	}

	public boolean getSchemaInfoTransactioned() {
		return schemaInfoTransactioned;
	}

	public boolean getMultipleActiveTxn() {
		return multipleActiveTxn;
	}

	public int getISAMVersion() {
		return ISAMVersion;
	}

	/**
	 * The same buffer object serves the whole session: append a request here, call sndRcv, then
	 * read the reply from it.
	 */
	public DroidDBmEnableByteArray getBuffer() {
		return buffer;
	}

	/**
	 * Sends ISAMClose with the token only when both the buffer and the socket exist. A failing
	 * close reply is ignored, and the socket is then closed anyway and set to null, so a second
	 * call sends nothing.
	 */
	public void close() {
		try {
			if (buffer != null && socket != null) {
				buffer.clear();
				buffer.append(OPCODE_ISAMClose);
				buffer.append(mEnableToken);
				sndRcv(OPCODE_ISAMClose);
			}
		} catch (DroidDBExceptionmEnableFailure failure) {
		} finally {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e2) {
			}
		}
	}
}
