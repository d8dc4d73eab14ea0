/*
 * Stand-in for the desktop mEnable server (not part of the app): the Ce opcodes of remote-table
 * mode (DroidDBmEnableCe, DroidDBmEnableCeTable). A Ce database is the desktop table of that name;
 * a record is a row, its OID the integer column OID, a property the column named in the table
 * definition the client sends with each open. Records are kept in the order the client's binary
 * search expects (DroidDBValue.compare: strings without case, numbers up, date-times down, then
 * OID). See ../shared/docs/menable-protocol.md, section 8.
 */
package com.fenlatra.menable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CeTables {
	private static final int SEEK_CEOID = 1, SEEK_BEGINNING = 2, SEEK_END = 4, SEEK_CURRENT = 8;

	/** An open Ce database: its table, the definition's properties, sort order, filter and position. */
	private static final class Handle {
		String table;
		final List<Integer> propids = new ArrayList<>();
		final Map<Integer, String> columns = new HashMap<>();
		final Map<String, Short> types = new HashMap<>();
		String sort;
		boolean sortDescending;
		int[] filterPropids = new int[0];
		byte[] filterOperators;
		Object[] filterValues;
		boolean filterAnd;
		int oid;
		Object[] key;
	}

	private final Session session;
	private final Map<Integer, Handle> handles = new HashMap<>();
	private int next = 1;

	CeTables(Session session) {
		this.session = session;
	}

	Wire.Out handle(byte op, Wire.In in) throws SQLException {
		switch (op) {
		case 93: return open(in);
		case 98: return Session.status(Session.OK).bool(handles.remove(in.i32()) != null);
		case 90: return info(in);
		case 87: return setFilter(in);
		case 94: return seek(in);
		case 96: return read(in);
		case 97: return write(in);
		case 95: return delete(in);
		default: throw new IllegalArgumentException("Operation " + op + " is not supported");
		}
	}

	private Connection connection() {
		return session.connection();
	}

	/** Table definition: name, then per column name, CE type, id and fields the stand-in does not need. */
	private static Object[] tableDef(Wire.In in) {
		String name = in.str();
		int n = in.i32();
		List<Object[]> columns = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			String column = in.str();
			int type = in.u8();
			int id = in.i16() & 0xFFFF;
			in.i16();
			in.u8();
			in.i16();
			in.i32();
			in.i16();
			in.i32();
			in.i32();
			in.i16();
			columns.add(new Object[] { column, type | id << 16 });
		}
		return new Object[] { name, columns };
	}

	/** The table's columns and their SQL types (ODBC 2), or null when there is no such table. */
	private Map<String, Short> columnsOf(String table) {
		try (PreparedStatement p = connection().prepareStatement("SELECT * FROM " + Session.quote(table) + " WHERE 1=0")) {
			ResultSetMetaData md = p.getMetaData();
			Map<String, Short> types = new HashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++)
				types.put(md.getColumnName(i).toLowerCase(), Session.odbcType(md.getColumnType(i)));
			return types.containsKey("oid") ? types : null;
		} catch (SQLException e) {
			return null;
		}
	}

	/** CeOpenDatabase: oid, name, sort propid, support flag, definition, sort column name, flags, notify. */
	@SuppressWarnings("unchecked")
	private Wire.Out open(Wire.In in) {
		in.i32();
		String name = in.str();
		int sortPropid = in.i32();
		in.bool();
		Object[] def = tableDef(in);
		String sortName = in.str();
		Handle h = new Handle();
		h.table = name;
		Map<String, Short> types = columnsOf(name);
		if (types == null)
			return Session.status(Session.OK).i32(-1).i32(0);
		h.types.putAll(types);
		for (Object[] column : (List<Object[]>) def[1]) {
			int propid = (Integer) column[1];
			h.propids.add(propid);
			h.columns.putIfAbsent(propid, (String) column[0]);
		}
		if (sortPropid != 0 && sortPropid != 3 && !sortName.isEmpty() && types.containsKey(sortName.toLowerCase())) {
			h.sort = sortName;
			h.sortDescending = (sortPropid & 0xFFFF) == Wire.CEVT_FILETIME;
		}
		int handle = next++;
		handles.put(handle, h);
		return Session.status(Session.OK).i32(handle).i32(0);
	}

	private Handle handle(int handle) {
		Handle h = handles.get(handle);
		if (h == null)
			throw new IllegalArgumentException("No Ce database " + handle);
		return h;
	}

	/** CeOidGetInfo: record count of the table named in the definition. */
	private Wire.Out info(Wire.In in) throws SQLException {
		in.i32();
		String name = (String) tableDef(in)[0];
		in.bool();
		if (columnsOf(name) == null)
			return Session.status(Session.OK).bool(false);
		int count;
		try (PreparedStatement p = connection().prepareStatement("SELECT COUNT(*) FROM " + Session.quote(name) + " WHERE OID IS NOT NULL AND OID <> 0");
				ResultSet rs = p.executeQuery()) {
			rs.next();
			count = rs.getInt(1);
		}
		return Session.status(Session.OK).bool(true).i16(1).i16(0).i32(0).str(name).i32(0).i16(Math.min(count, Short.MAX_VALUE)).i16(0)
				.i32(count).filetime(LocalDateTime.now());
	}

	/** CeSetFilter: n, n propids, n operators (10 = ... 16 contains), n values, AND flag. */
	private Wire.Out setFilter(Wire.In in) {
		Handle h = handle(in.i32());
		int n = in.i32();
		int[] propids = new int[n];
		byte[] operators = new byte[n];
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++)
			propids[i] = in.i32();
		for (int i = 0; i < n; i++)
			operators[i] = in.u8();
		for (int i = 0; i < n; i++)
			values[i] = in.prop()[1];
		h.filterAnd = in.u8() != 0;
		h.filterPropids = propids;
		h.filterOperators = operators;
		h.filterValues = values;
		return Session.status(Session.OK).bool(true);
	}

	/** The handle's records as {oid, sort value, filter values...}, filtered and in the client's order. */
	private List<Object[]> records(Handle h) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT OID");
		sql.append(h.sort == null ? ", NULL" : ", " + Session.quote(h.sort));
		List<String> filterColumns = new ArrayList<>();
		for (int propid : h.filterPropids) {
			String column = h.columns.get(propid);
			filterColumns.add(column != null && h.types.containsKey(column.toLowerCase()) ? column : null);
			sql.append(filterColumns.get(filterColumns.size() - 1) == null ? ", NULL" : ", " + Session.quote(column));
		}
		sql.append(" FROM ").append(Session.quote(h.table)).append(" WHERE OID IS NOT NULL AND OID <> 0");
		List<Object[]> records = new ArrayList<>();
		try (PreparedStatement p = connection().prepareStatement(sql.toString()); ResultSet rs = p.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Object[] record = new Object[md.getColumnCount()];
				for (int i = 0; i < record.length; i++)
					record[i] = Session.read(rs, i + 1, Session.odbcType(md.getColumnType(i + 1)));
				record[0] = Wire.number(record[0]).intValue();
				if (matches(h, record))
					records.add(record);
			}
		}
		records.sort(order(h));
		return records;
	}

	private static Comparator<Object[]> order(Handle h) {
		return (a, b) -> {
			int c = compare(a[1], b[1], h.sortDescending);
			return c != 0 ? c : Integer.compare((Integer) a[0], (Integer) b[0]);
		};
	}

	/** DroidDBValue.compare: NULL below other values but above date-times, strings without case, date-times reversed. */
	private static int compare(Object a, Object b, boolean dateTime) {
		if (a == null || b == null)
			return a == b ? 0 : a == null ? (dateTime ? 1 : -1) : (dateTime ? -1 : 1);
		if (a instanceof String || b instanceof String)
			return a.toString().compareToIgnoreCase(b.toString());
		if (dateTime || a instanceof LocalDateTime || a instanceof LocalDate)
			return dateTime(b).compareTo(dateTime(a));
		return Double.compare(Wire.number(a).doubleValue(), Wire.number(b).doubleValue());
	}

	private static LocalDateTime dateTime(Object v) {
		return v instanceof LocalDate ? ((LocalDate) v).atStartOfDay() : (LocalDateTime) v;
	}

	/**
	 * The server filter only narrows what the client checks again itself, so it keeps a record
	 * whenever it cannot be sure the client would drop it (NULLs, mixed types, blobs).
	 */
	private static boolean matches(Handle h, Object[] record) {
		if (h.filterPropids.length == 0)
			return true;
		for (int i = 0; i < h.filterPropids.length; i++) {
			Boolean result = test(record[i + 2], h.filterOperators[i], h.filterValues[i], (h.filterPropids[i] & 0xFFFF) == Wire.CEVT_FILETIME);
			boolean keep = result == null || result;
			if (h.filterAnd != keep)
				return keep;
		}
		return h.filterAnd;
	}

	private static Boolean test(Object stored, int operator, Object value, boolean dateTime) {
		if (stored == null || value == null || stored instanceof byte[] || value instanceof byte[]
				|| (stored instanceof String) != (value instanceof String)
				|| dateTime != (stored instanceof LocalDateTime || stored instanceof LocalDate))
			return null;
		if (operator == 16)
			return stored instanceof String ? ((String) stored).toLowerCase().contains(((String) value).toLowerCase()) : null;
		// The client's filter takes date-times in time order, not in the reversed sort order.
		int c = dateTime ? compare(value, stored, true) : compare(stored, value, false);
		switch (operator) {
		case 10: return c == 0;
		case 11: return c != 0;
		case 12: return c < 0;
		case 13: return c > 0;
		case 14: return c <= 0;
		case 15: return c >= 0;
		default: return null;
		}
	}

	/** CeSeekDatabase: CEOID, BEGINNING n, END n or CURRENT n over the ordered, filtered records. */
	private Wire.Out seek(Wire.In in) throws SQLException {
		Handle h = handle(in.i32());
		int type = in.i32();
		if (type != SEEK_CEOID && type != SEEK_BEGINNING && type != SEEK_END && type != SEEK_CURRENT)
			throw new IllegalArgumentException("Seek type " + type + " is not supported");
		int value = in.i32();
		List<Object[]> records = records(h);
		int index = -1;
		if (type == SEEK_CEOID)
			index = indexOf(records, value);
		else if (type == SEEK_BEGINNING)
			index = value;
		else if (type == SEEK_END)
			index = records.size() - 1 + value;
		else if (h.oid != 0) {
			int at = indexOf(records, h.oid);
			if (at >= 0)
				index = at + value;
			else if (value != 0) {
				// the current record is gone: continue from the place it had
				int place = 0;
				while (place < records.size() && order(h).compare(records.get(place), h.key) < 0)
					place++;
				index = value > 0 ? place + value - 1 : place + value;
			}
		}
		if (index < 0 || index >= records.size()) {
			h.oid = 0;
			return Session.status(Session.EOF);
		}
		h.key = records.get(index);
		h.oid = (Integer) h.key[0];
		Wire.Out out = Session.status(Session.OK).i32(h.oid).i32(index);
		Map<String, Object> row = row(h);
		out.i16(h.propids.size()).i32(0).i32(0);
		for (int propid : h.propids)
			out.prop(propid, value(h, row, propid));
		return out;
	}

	private static int indexOf(List<Object[]> records, int oid) {
		for (int i = 0; i < records.size(); i++)
			if ((Integer) records.get(i)[0] == oid)
				return i;
		return -1;
	}

	/** The current record's columns (lower-case names), or null when it no longer exists. */
	private Map<String, Object> row(Handle h) throws SQLException {
		if (h.oid == 0)
			return null;
		try (PreparedStatement p = connection().prepareStatement("SELECT * FROM " + Session.quote(h.table) + " WHERE OID = ?")) {
			p.setInt(1, h.oid);
			try (ResultSet rs = p.executeQuery()) {
				if (!rs.next())
					return null;
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnName(i).toLowerCase(), Session.read(rs, i, Session.odbcType(md.getColumnType(i))));
				return row;
			}
		}
	}

	private static Object value(Handle h, Map<String, Object> row, int propid) {
		String column = h.columns.get(propid);
		return column == null ? null : row.get(column.toLowerCase());
	}

	/** CeReadRecordProps: flags, propid (0 = all), count; reads the current record. */
	private Wire.Out read(Wire.In in) throws SQLException {
		Handle h = handle(in.i32());
		in.i32();
		int propid = in.i32();
		in.i16();
		Map<String, Object> row = row(h);
		if (row == null)
			return Session.status(Session.OK).i32(0).i16(0).i32(0).i32(0);
		List<Integer> propids = propid == 0 ? h.propids : List.of(propid);
		Wire.Out out = Session.status(Session.OK).i32(h.oid).i16(propids.size()).i32(0).i32(0);
		for (int p : propids)
			out.prop(p, value(h, row, p));
		return out;
	}

	/** CeWriteRecordProps: oid (0 = new record), n property values; replies the record's oid (0 = failed). */
	private Wire.Out write(Wire.In in) throws SQLException {
		Handle h = handle(in.i32());
		int oid = in.i32();
		int n = in.i16();
		Map<String, Object> values = new LinkedHashMap<>();
		for (int i = 0; i < n; i++) {
			Object[] prop = in.prop();
			String column = h.columns.get((Integer) prop[0]);
			if (column == null || !h.types.containsKey(column.toLowerCase()))
				throw new IllegalArgumentException("No column for property " + Integer.toHexString((Integer) prop[0]));
			values.put(column, Session.toColumn(prop[1] instanceof Boolean && h.types.get(column.toLowerCase()) != -7
					? ((Boolean) prop[1] ? 1 : 0) : prop[1], h.types.get(column.toLowerCase())));
		}
		List<Object> parameters = new ArrayList<>(values.values());
		StringBuilder sql = new StringBuilder();
		synchronized (session.lock()) {
			if (oid == 0) {
				try (PreparedStatement p = connection().prepareStatement("SELECT COALESCE(MAX(OID), 0) + 1 FROM " + Session.quote(h.table));
						ResultSet rs = p.executeQuery()) {
					rs.next();
					oid = rs.getInt(1);
				}
				StringBuilder marks = new StringBuilder("?");
				sql.append("INSERT INTO ").append(Session.quote(h.table)).append(" (OID");
				for (String column : values.keySet()) {
					sql.append(", ").append(Session.quote(column));
					marks.append(", ?");
				}
				sql.append(") VALUES (").append(marks).append(")");
				parameters.add(0, oid);
			} else {
				sql.append("UPDATE ").append(Session.quote(h.table)).append(" SET OID = OID");
				for (String column : values.keySet())
					sql.append(", ").append(Session.quote(column)).append(" = ?");
				sql.append(" WHERE OID = ?");
				parameters.add(oid);
			}
			if (session.update(sql.toString(), parameters) == 0)
				oid = 0;
		}
		return Session.status(Session.OK).i32(oid);
	}

	/** CeDeleteRecord: oid. */
	private Wire.Out delete(Wire.In in) throws SQLException {
		Handle h = handle(in.i32());
		int oid = in.i32();
		return Session.status(Session.OK).bool(session.update("DELETE FROM " + Session.quote(h.table) + " WHERE OID = ?", List.of(oid)) > 0);
	}
}
