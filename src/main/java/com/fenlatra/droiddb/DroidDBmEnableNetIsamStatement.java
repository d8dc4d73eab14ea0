/*
 * Client side of a statement that prepare opened, identified by the netISAMStatement handle read
 * from its reply. parameter, execute and freeStatement each send one request through the owning
 * wrapper's shared buffer. A typical sequence is parameter for each placeholder, then execute,
 * then freeStatement to release the handle. execute stores the row count and, from ISAM version 2,
 * a function code. Until execute runs, getRowCount returns -1 and getFunctionCode returns
 * SQL_DIAG_UNKNOWN_STATEMENT.
 */
package com.fenlatra.droiddb;

public class DroidDBmEnableNetIsamStatement {
	public final static int SQL_DIAG_UNKNOWN_STATEMENT = 0;
	
	private short netISAMStatement;
	private DroidDBmEnableNetIsam isam;
	private short[] sqlType;
	private String tablename;
	private short parameterCount;
	private int rowCount;
	private int functionCode;

	public DroidDBmEnableNetIsamStatement(short netISAMStatement, DroidDBmEnableNetIsam isam, short[] sqlType, int[] columnDefinitions, short[] decimalDigits, String tablename, short parameterCount) {
		this.netISAMStatement = netISAMStatement;
		this.isam = isam;
		this.sqlType = sqlType;
		this.tablename = tablename;
		this.parameterCount = parameterCount;
		
		rowCount = -1;
		functionCode = SQL_DIAG_UNKNOWN_STATEMENT;
	}
	
	/**
	 * par is 1-based: par 1 uses sqlType[0], so 0 or a value above the parameter count fails on
	 * the array index. The value is encoded for its C type and followed by the length that the
	 * encoding returned. A conversion error is rethrown as DroidDBExceptionmEnableFailure with the
	 * original message.
	 */
	public void parameter(short par, DroidDBValue value) {
		short CType = DroidDBmEnableNetIsam.sqlTypeToCType(sqlType[par - 1]);
		isam.getmEnable().getBuffer().clear();
		isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMParameter);
		isam.getmEnable().getBuffer().append(netISAMStatement);
		isam.getmEnable().getBuffer().append(par);
		isam.getmEnable().getBuffer().append(CType);
		int length;
		try {
			length = isam.getmEnable().getBuffer().append(CType, value);
		}
		catch (DroidDBExceptionConversionError e) {
			throw new DroidDBExceptionmEnableFailure("[ISAM] Conversion error: " + e.getMessage());	
		}
		isam.getmEnable().getBuffer().append(length);
		isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMParameter);
	}
	
	public void execute() {
		isam.getmEnable().getBuffer().clear();
		isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMExecute);
		isam.getmEnable().getBuffer().append(netISAMStatement);
		isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMExecute);
		rowCount = isam.getmEnable().getBuffer().getInt();
		// Only version 2 and later replies carry the function code; earlier ones reset it to
		// unknown.
		if (isam.getmEnable().getISAMVersion() >= 2) {
			functionCode = isam.getmEnable().getBuffer().getInt();
		} else {
			functionCode = SQL_DIAG_UNKNOWN_STATEMENT;
		}
	}

	public void freeStatement() {
		isam.getmEnable().getBuffer().clear();
		isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMFreeStatement);
		isam.getmEnable().getBuffer().append(netISAMStatement);
		isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMFreeStatement);
	}

	public String getTablename() {
		return tablename;
	}

	public short getParameterCount() {
		return parameterCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getFunctionCode() {
		return functionCode;
	}

}
