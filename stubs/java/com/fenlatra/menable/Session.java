/*
 * Stand-in for the desktop mEnable server (not part of the app): one client connection. It answers
 * the session opcodes (ISAMOpen, ISAMClose, error messages) and the SQL ("NetIsam") opcodes the
 * synchronisation sends (DroidDBmEnableNetIsam*, DroidDBSynch), running the SQL on H2; the Ce
 * opcodes of remote-table mode go to CeTables. See ../shared/docs/menable-protocol.md.
 */
package com.fenlatra.menable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Session implements Runnable {
	static final short OK = 0, EOF = 1, ERROR = 2, ODBC_ERROR = 10;
	private static final int FIRST_DESKTOP_GENERATED_OID = 0x10000000, LAST_DESKTOP_GENERATED_OID = 0x1FFFFFFF;
	/** The fixed SQLGetTypeInfo list sent at ISAMOpen: name, ODBC 2 type, size. */
	private static final Object[][] TYPES = { { "INTEGER", 4, 10 }, { "SMALLINT", 5, 5 }, { "DOUBLE", 8, 15 }, { "REAL", 7, 7 },
			{ "VARCHAR", 12, 1048576 }, { "LONGVARCHAR", -1, Integer.MAX_VALUE }, { "BIT", -7, 1 }, { "DATE", 9, 10 },
			{ "TIME", 10, 8 }, { "TIMESTAMP", 11, 26 }, { "LONGVARBINARY", -4, Integer.MAX_VALUE }, { "NUMERIC", 2, 100 },
			{ "BIGINT", -5, 19 } };

	/** A result fixed at Execute (keyset-like), with each row's hidden row id for positioned update and delete. */
	static final class Result {
		String table;
		String[] names;
		short[] types;
		int[] precision;
		short[] scale, nullable;
		final List<Object[]> rows = new ArrayList<>();
		final List<Long> rowids = new ArrayList<>();
		int position = -1;
	}

	private final MEnableServer server;
	private final Socket socket;
	private final Map<String, Connection> connections = new HashMap<>();
	private final Map<Short, String> statements = new HashMap<>();
	private final Map<Short, Result> results = new HashMap<>();
	private final Map<Short, Result> tables = new HashMap<>();
	private final CeTables ce = new CeTables(this);
	private String original;
	private Connection connection;
	private String lastError = "";
	private short token, nextHandle = 1;

	Session(MEnableServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	Connection connection() {
		return connection;
	}

	Object lock() {
		return server;
	}

	@Override
	public void run() {
		try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			Wire.In request;
			while ((request = Wire.read(in)) != null) {
				byte op = request.u8();
				handle(op, request).send(out);
				if (op == 26)
					break;
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			close();
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		synchronized (connections) {
			for (Connection c : connections.values())
				try {
					c.close();
				} catch (SQLException e) {
				}
			connections.clear();
		}
	}

	private Wire.Out handle(byte op, Wire.In in) {
		try {
			switch (op) {
			case 2: return open(in);
			case 26: return status(OK);
			case 27: return new Wire.Out().str(lastError);
			case 89: return status(OK).str(lastError);
			case 29: in.i16(); return status(OK);
			case 22: return prepare(in);
			case 24: return execute(in.i16());
			case 25: {
				short statement = in.i16();
				statements.remove(statement);
				results.remove(statement);
				return status(OK);
			}
			case 8: return openTable(in.i16(), in.str());
			case 12: return nextRecord(cursor(in.i16()));
			case 13: return getData(in);
			case 88: return compound(in);
			case 17: return deleteRecord(cursor(in.i16()));
			case 20: tables.remove(in.i16()); return status(OK);
			case 87: case 90: case 93: case 94: case 95: case 96: case 97: case 98:
				in.i16();
				return ce.handle(op, in);
			default: throw new IllegalArgumentException("Operation " + op + " is not supported");
			}
		} catch (SQLException e) {
			lastError = e.getMessage();
			return op == 2 ? status(ODBC_ERROR).str(lastError) : status(ODBC_ERROR);
		} catch (RuntimeException e) {
			lastError = e.getMessage() != null ? e.getMessage() : e.toString();
			return op == 2 ? status(ERROR).str(lastError) : status(ERROR);
		}
	}

	static Wire.Out status(short status) {
		return new Wire.Out().i16(status);
	}

	// ---- session -------------------------------------------------------------------------

	/** ISAMOpen: version, database, DSN, user, password, ODBC configuration, device name. */
	private Wire.Out open(Wire.In in) throws SQLException {
		in.i32();
		String database = in.str(), dsn = in.str(), user = in.str();
		in.str();
		String config = in.str();
		in.str();
		String name = database;
		for (String key : new String[] { "Database", "DBQ", "DSN" })
			if (name.isEmpty())
				name = setting(config, key);
		if (name.isEmpty())
			name = dsn;
		original = databaseName(name);
		use(original);
		token = 1;
		Wire.Out out = status(OK).i32(2).i16(token).i16(TYPES.length).i32(0);
		for (Object[] type : TYPES)
			out.bool(true).bool(true).str((String) type[0]).i16((Integer) type[1]).i32((Integer) type[2]).bool(false).bool(false)
					.bool(false).i16(1).i16(0).i16(3).i16(0).i16(0).i16(0).bool(false).i16(0).i16(0);
		return out.i16(0).str("\"").bool(false).str("H2").str("2.3").str("mEnable stand-in").i16(128).i16(128).str(user)
				.str(original);
	}

	private static String setting(String config, String key) {
		for (String line : config.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key))
				return line.substring(eq + 1).trim();
		}
		return "";
	}

	/** A desktop database name (maybe a path or a file name) as an H2 file name. */
	private static String databaseName(String name) {
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		name = name.replaceAll("[^A-Za-z0-9_-]", "_");
		return name.isEmpty() ? "default" : name;
	}

	private void use(String name) throws SQLException {
		synchronized (connections) {
			Connection c = connections.get(name.toLowerCase());
			if (c == null) {
				c = server.open(name);
				connections.put(name.toLowerCase(), c);
			}
			connection = c;
		}
	}

	// ---- SQL statements ------------------------------------------------------------------

	private Wire.Out prepare(Wire.In in) {
		in.i16();
		String sql = in.str();
		short handle = nextHandle++;
		statements.put(handle, sql);
		return status(OK).i16(handle).str("$STMT$" + handle).i16(0).bool(false);
	}

	private Wire.Out execute(short handle) throws SQLException {
		String sql = statements.get(handle);
		if (sql == null)
			throw new IllegalArgumentException("No statement " + handle);
		String text = sql.trim();
		String word = text.split("\\s+", 2)[0].toLowerCase();
		int count;
		if (word.equals("use")) {
			String name = text.substring(3).trim();
			use(name.isEmpty() ? original : databaseName(name));
			count = 0;
		} else if (word.equals("prefetch")) {
			results.put(handle, prefetch(text.substring(8).trim()));
			count = -1;
		} else if (word.equals("select")) {
			results.put(handle, query(text));
			count = -1;
		} else {
			try (Statement statement = connection.createStatement()) {
				count = statement.executeUpdate(text);
			}
		}
		return status(OK).i32(count).i32(0);
	}

	/** Runs a SELECT and keeps all its rows; a query of one table's columns also keeps each row's _ROWID_. */
	Result query(String sql, Object... parameters) throws SQLException {
		Result r = new Result();
		try (PreparedStatement p = connection.prepareStatement(sql)) {
			ResultSetMetaData md = p.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String t = md.getTableName(i);
				if (t == null || t.isEmpty() || r.table != null && !r.table.equalsIgnoreCase(t)) {
					r.table = null;
					break;
				}
				r.table = t;
			}
		}
		if (r.table != null)
			try {
				fill(r, "SELECT _ROWID_, " + sql.trim().substring(6), 1, parameters);
				return r;
			} catch (SQLException e) {
				r.table = null;
				r.rows.clear();
				r.rowids.clear();
			}
		fill(r, sql, 0, parameters);
		return r;
	}

	private void fill(Result r, String sql, int skip, Object... parameters) throws SQLException {
		try (PreparedStatement p = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++)
				p.setObject(i + 1, parameters[i]);
			try (ResultSet rs = p.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount() - skip;
				r.names = new String[n];
				r.types = new short[n];
				r.precision = new int[n];
				r.scale = new short[n];
				r.nullable = new short[n];
				for (int i = 0; i < n; i++) {
					r.names[i] = r.table != null ? md.getColumnName(i + 1 + skip) : md.getColumnLabel(i + 1 + skip);
					r.types[i] = odbcType(md.getColumnType(i + 1 + skip));
					r.precision[i] = md.getPrecision(i + 1 + skip);
					r.scale[i] = (short) md.getScale(i + 1 + skip);
					r.nullable[i] = (short) md.isNullable(i + 1 + skip);
				}
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++)
						row[i] = read(rs, i + 1 + skip, r.types[i]);
					r.rows.add(row);
					r.rowids.add(skip == 1 ? rs.getLong(1) : null);
				}
			}
		}
	}

	/** The value of a column as the stand-in keeps it (dates as java.time values). */
	static Object read(ResultSet rs, int column, short odbcType) throws SQLException {
		switch (odbcType) {
		case 9: return rs.getObject(column, LocalDate.class);
		case 10: return rs.getObject(column, LocalTime.class);
		case 11: return rs.getObject(column, LocalDateTime.class);
		case -2: case -3: case -4: return rs.getBytes(column);
		case -1: case 1: case 12: return rs.getString(column);
		default: return rs.getObject(column);
		}
	}

	/** JDBC type as the ODBC 2 SQL type the client knows. */
	static short odbcType(int jdbc) {
		switch (jdbc) {
		case Types.BOOLEAN: case Types.BIT: return -7;
		case Types.TINYINT: return -6;
		case Types.SMALLINT: return 5;
		case Types.INTEGER: return 4;
		case Types.BIGINT: return -5;
		case Types.REAL: return 7;
		case Types.FLOAT: return 6;
		case Types.DOUBLE: return 8;
		case Types.NUMERIC: return 2;
		case Types.DECIMAL: return 3;
		case Types.CHAR: case Types.NCHAR: return 1;
		case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return -1;
		case Types.DATE: return 9;
		case Types.TIME: case Types.TIME_WITH_TIMEZONE: return 10;
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 11;
		case Types.BINARY: return -2;
		case Types.VARBINARY: return -3;
		case Types.LONGVARBINARY: case Types.BLOB: return -4;
		default: return 12;
		}
	}

	/** The C type the client uses for a SQL type (DroidDBmEnableNetIsam.sqlTypeToCType). */
	static short cType(short sqlType) {
		switch (sqlType) {
		case 4: case 5: case -6: case -7: case 6: case 7: case 8: return 8;
		case 9: case 10: case 11: return sqlType;
		case -2: case -3: case -4: return -2;
		default: return 1;
		}
	}

	/** A value from the client in the Java type of a column of SQL type sqlType. */
	static Object toColumn(Object v, short sqlType) {
		if (v == null)
			return null;
		switch (sqlType) {
		case -7: return Wire.number(v).doubleValue() != 0;
		case -6: case 5: case 4: case -5: return Math.round(Wire.number(v).doubleValue());
		case 6: case 7: case 8: return Wire.number(v).doubleValue();
		case 9: return v instanceof LocalDateTime ? ((LocalDateTime) v).toLocalDate() : v;
		case 10: return v instanceof LocalDateTime ? ((LocalDateTime) v).toLocalTime() : v;
		case 11: return v instanceof LocalDate ? ((LocalDate) v).atStartOfDay() : v;
		default: return v;
		}
	}

	static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	// ---- cursors -------------------------------------------------------------------------

	private Result cursor(short handle) {
		Result r = tables.get(handle);
		if (r == null)
			throw new IllegalArgumentException("No table " + handle);
		return r;
	}

	/** ISAMOpenTable: a statement's result ($STMT$n) or a base table. */
	private Wire.Out openTable(short token, String name) throws SQLException {
		Result r;
		if (name.startsWith("$STMT$")) {
			r = results.get(Short.valueOf(name.substring(6)));
			if (r == null)
				throw new IllegalArgumentException("Statement " + name + " has no result");
		} else
			r = query("SELECT * FROM " + quote(name));
		short handle = nextHandle++;
		tables.put(handle, r);
		Wire.Out out = status(OK).i16(handle).i16(r.names.length);
		for (int i = 0; i < r.names.length; i++)
			out.str(r.names[i]).i16(r.types[i]).i32(r.precision[i]).i16(r.scale[i]).i16(r.nullable[i]).i16(0).i16(0).str("")
					.i16(-1).i32(-2);
		return out.str("");
	}

	private Wire.Out nextRecord(Result r) {
		if (r.position + 1 >= r.rows.size()) {
			r.position = r.rows.size();
			return status(EOF);
		}
		Object[] row = r.rows.get(++r.position);
		Wire.Out out = status(OK).i16(1).i32(4).i32(r.position + 1);
		for (int i = 0; i < row.length; i++) {
			if (row[i] == null) {
				out.i32(-1);
				continue;
			}
			Wire.Out value = new Wire.Out();
			out.i32(value.value(cType(r.types[i]), row[i])).bytes(value.toByteArray());
		}
		return out;
	}

	private Object[] current(Result r) {
		if (r.position < 0 || r.position >= r.rows.size())
			throw new IllegalArgumentException("No current record");
		return r.rows.get(r.position);
	}

	/** ISAMGetData: table, column, reserved, C type, maximum length. */
	private Wire.Out getData(Wire.In in) {
		Result r = cursor(in.i16());
		short column = in.i16();
		in.i32();
		short cType = in.i16();
		Wire.Out out = status(OK);
		return out.i32(out.value(cType, current(r)[column]));
	}

	/** Compound: [InsertRecord] PutData* UpdateRecord, applied to the cursor's base table. */
	private Wire.Out compound(Wire.In in) throws SQLException {
		boolean insert = false;
		Result r = null;
		Map<Integer, Object> values = new LinkedHashMap<>();
		while (true) {
			byte op = in.u8();
			r = cursor(in.i16());
			if (op == 15)
				insert = true;
			else if (op == 14) {
				int column = in.i16();
				in.i16();
				Object v = in.value();
				in.i32();
				values.put(column, toColumn(v, r.types[column]));
			} else if (op == 16)
				break;
			else
				throw new IllegalArgumentException("Operation " + op + " in a compound");
		}
		if (r.table == null)
			throw new IllegalArgumentException("The result cannot be updated");
		List<Object> parameters = new ArrayList<>(values.values());
		StringBuilder sql = new StringBuilder();
		if (insert) {
			StringBuilder marks = new StringBuilder();
			for (int column : values.keySet()) {
				sql.append(sql.length() == 0 ? "" : ", ").append(quote(r.names[column]));
				marks.append(marks.length() == 0 ? "?" : ", ?");
			}
			sql.insert(0, "INSERT INTO " + quote(r.table) + (values.isEmpty() ? " DEFAULT VALUES" : " (")).append(values.isEmpty() ? "" : ") VALUES (" + marks + ")");
			update(sql.toString(), parameters);
			return status(OK);
		}
		Object[] row = current(r);
		for (int column : values.keySet())
			sql.append(sql.length() == 0 ? "UPDATE " + quote(r.table) + " SET " : ", ").append(quote(r.names[column])).append(" = ?");
		parameters.add(r.rowids.get(r.position));
		if (update(sql + " WHERE _ROWID_ = ?", parameters) == 0)
			throw new IllegalArgumentException("The record no longer exists");
		String key = rowidColumn(r.table);
		for (Map.Entry<Integer, Object> e : values.entrySet()) {
			row[e.getKey()] = e.getValue();
			if (r.names[e.getKey()].equalsIgnoreCase(key))
				r.rowids.set(r.position, Wire.number(e.getValue()).longValue());
		}
		return status(OK);
	}

	/** The single integer primary key column that H2 uses as _ROWID_, or null. */
	private String rowidColumn(String table) throws SQLException {
		DatabaseMetaData md = connection.getMetaData();
		String key = null;
		int count = 0;
		try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
			while (rs.next()) {
				key = rs.getString("COLUMN_NAME");
				count++;
			}
		}
		if (count != 1)
			return null;
		try (ResultSet rs = md.getColumns(null, null, table, key)) {
			return rs.next() && (rs.getInt("DATA_TYPE") == Types.INTEGER || rs.getInt("DATA_TYPE") == Types.BIGINT) ? key : null;
		}
	}

	private Wire.Out deleteRecord(Result r) throws SQLException {
		current(r);
		if (r.table == null)
			throw new IllegalArgumentException("The result cannot be updated");
		update("DELETE FROM " + quote(r.table) + " WHERE _ROWID_ = ?", List.of(r.rowids.get(r.position)));
		return status(OK);
	}

	int update(String sql, List<Object> parameters) throws SQLException {
		try (PreparedStatement p = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.size(); i++)
				p.setObject(i + 1, parameters.get(i));
			return p.executeUpdate();
		}
	}

	// ---- PREFETCH <table>"<device> -----------------------------------------------------------

	/**
	 * Brings FENLATRA_SyncInfo up to date for the table and device (new desktop records get
	 * desktop OIDs and a row there, stale rows go) and returns one row whose only column holds a
	 * 48-byte record per sync-info row, ordered by HandheldOID.
	 */
	private Result prefetch(String argument) throws SQLException {
		int q = argument.indexOf('"');
		String table = argument.substring(0, q), device = argument.substring(q + 1), t = quote(table);
		String[] s = query("SELECT * FROM FENLATRA_SyncInfo WHERE 1=0").names;
		for (int i = 0; i < s.length; i++)
			s[i] = quote(s[i]);
		String sync = "FENLATRA_SyncInfo";
		Result columns = query("SELECT * FROM " + t + " WHERE 1=0");
		boolean timestamp = columns.names[columns.names.length - 1].equalsIgnoreCase("TIMESTAMP");
		long n = Math.max(single("SELECT MAX(OID) FROM " + t + " WHERE OID < ?", FIRST_DESKTOP_GENERATED_OID),
				single("SELECT MAX(" + s[2] + ") FROM " + sync + " WHERE " + s[0] + " = ?", table));
		Result fresh = query("SELECT OID FROM " + t + " WHERE OID = 0 OR OID IS NULL OR OID BETWEEN ? AND ?",
				FIRST_DESKTOP_GENERATED_OID, LAST_DESKTOP_GENERATED_OID);
		LocalDateTime now = LocalDateTime.now();
		for (long rowid : fresh.rowids)
			update("UPDATE " + t + " SET OID = ?" + (timestamp ? ", \"TIMESTAMP\" = ?" : "") + " WHERE _ROWID_ = ?",
					timestamp ? List.of(++n, now, rowid) : List.of(++n, rowid));
		if (!fresh.rows.isEmpty())
			update("UPDATE " + sync + " SET " + s[2] + " = ? WHERE " + s[0] + " = ? AND " + s[1] + " = 'FENLATRA_SyncInfo'", List.of(n, table));
		String mine = " WHERE " + s[0] + " = ? AND " + s[1] + " = ?";
		update("INSERT INTO " + sync + " (" + String.join(", ", s) + ") SELECT ?, ?, OID, 0, NULL FROM " + t
				+ " WHERE OID IS NOT NULL AND OID NOT IN (SELECT " + s[2] + " FROM " + sync + mine + " AND " + s[2] + " IS NOT NULL)",
				List.of(table, device, table, device));
		update("DELETE FROM " + sync + mine + " AND (" + s[2] + " IS NULL OR " + s[2] + " NOT IN (SELECT OID FROM " + t
				+ " WHERE OID IS NOT NULL))", List.of(table, device));
		Result records = query("SELECT s." + s[2] + ", " + (timestamp ? "t.\"TIMESTAMP\"" : "NULL") + ", s." + s[3] + ", s." + s[4]
				+ " FROM " + sync + " s JOIN " + t + " t ON t.OID = s." + s[2] + " WHERE s." + s[0] + " = ? AND s." + s[1]
				+ " = ? ORDER BY s." + s[3] + ", s." + s[2], table, device);
		Wire.Out blob = new Wire.Out();
		for (Object[] row : records.rows) {
			LocalDateTime desktop = (LocalDateTime) (row[1] instanceof LocalDateTime ? row[1] : null), handheld = (LocalDateTime) row[3];
			blob.i32LE(Wire.number(row[0]).intValue()).timestampLE(desktop).i32(desktop == null ? -1 : 0)
					.i32LE(row[2] == null ? 0 : Wire.number(row[2]).intValue()).timestampLE(handheld).i32(handheld == null ? -1 : 0);
		}
		Result r = new Result();
		r.names = new String[] { "PREFETCH" };
		r.types = new short[] { -4 };
		r.precision = new int[] { Integer.MAX_VALUE };
		r.scale = new short[1];
		r.nullable = new short[1];
		r.rows.add(new Object[] { blob.toByteArray() });
		r.rowids.add(null);
		return r;
	}

	private long single(String sql, Object parameter) throws SQLException {
		Object v = query(sql, parameter).rows.get(0)[0];
		return v == null ? 0 : Wire.number(v).longValue();
	}
}
