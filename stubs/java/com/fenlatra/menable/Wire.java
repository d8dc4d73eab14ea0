/*
 * Stand-in for the desktop mEnable server (not part of the app): the encodings of the mEnable wire
 * protocol as the DroidDB client writes and reads them (DroidDBmEnableByteArray,
 * DroidDBmEnableCeTable, DroidDBmEnableCeFiletime). See ../shared/docs/menable-protocol.md.
 */
package com.fenlatra.menable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Locale;

final class Wire {
	/** CE property types (DroidDBmEnableCeTable.CEVT_*). */
	static final int CEVT_I2 = 2, CEVT_I4 = 3, CEVT_R8 = 5, CEVT_BOOL = 11, CEVT_UI2 = 18, CEVT_UI4 = 19, CEVT_LPWSTR = 31,
			CEVT_FILETIME = 64, CEVT_BLOB = 65;
	static final int PROPNOTFOUND = 0x0100, PROPDELETE = 0x0200;
	private static final LocalDateTime FILETIME_BASE = LocalDateTime.of(1601, 1, 1, 0, 0);

	private Wire() {
	}

	/** Reads one request body (int32 big-endian length, then the body); null at end of stream. */
	static In read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		int b = in.read();
		if (b < 0)
			return null;
		int length = (b << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
		byte[] body = new byte[length];
		in.readFully(body);
		return new In(body);
	}

	/** A request body, read with the client's primitives. */
	static final class In {
		private final byte[] b;
		private int at;

		In(byte[] b) { this.b = b; }
		boolean more() { return at < b.length; }
		byte u8() { need(1); return b[at++]; }
		short i16() { return (short) ((u8() & 0xFF) << 8 | (u8() & 0xFF)); }
		int i32() { return (i16() & 0xFFFF) << 16 | (i16() & 0xFFFF); }
		boolean bool() { return u8() == 'T'; }
		byte[] bytes(int n) {
			need(n);
			byte[] r = new byte[n];
			System.arraycopy(b, at, r, 0, n);
			at += n;
			return r;
		}
		/** int32 UTF-8 length + 1, the bytes, a terminator. */
		String str() {
			int n = i32();
			if (n == 0)
				return "";
			String s = new String(bytes(n - 1), StandardCharsets.UTF_8);
			u8();
			return s;
		}
		/** 20-byte NUL-padded decimal text. */
		double dbl() {
			byte[] t = bytes(20);
			int n = 0;
			while (n < 20 && t[n] != 0)
				n++;
			return Double.parseDouble(new String(t, 0, n, StandardCharsets.UTF_8));
		}
		/** Value block (CType, size, payload) as a Java value: Double, Long, Boolean, String, LocalDate/Time/DateTime, byte[] or null. */
		Object value() {
			short cType = i16();
			int size = i32();
			if (size < 0 || size == 0 && cType != 1 && cType != -2)
				return null;
			switch (cType) {
			case -7: return u8() != 0;
			case -6: case -26: return (long) u8();
			case -28: return (long) (u8() & 0xFF);
			case 4: case -16: case -18: return (long) i32();
			case 5: case -15: return (long) i16();
			case -17: return (long) (i16() & 0xFFFF);
			case 7: case 8: return dbl();
			case 9: return LocalDate.of(i16(), i16(), i16());
			case 10: return LocalTime.of(i16(), i16(), i16());
			case 11: return LocalDateTime.of(i16(), i16(), i16(), i16(), i16(), i16(), i32());
			case 1: return size == 0 ? "" : new String(bytes(i32()), StandardCharsets.UTF_8);
			case -2: return size == 0 ? new byte[0] : bytes(i32());
			default: throw new IllegalArgumentException("Unknown C type " + cType);
			}
		}
		/** CE property value: {propid, value}; the value is null for NOTFOUND/DELETE. */
		Object[] prop() {
			int propid = i32();
			i16();
			int flags = i16();
			if ((flags & (PROPNOTFOUND | PROPDELETE)) != 0)
				return new Object[] { propid, null };
			Object v;
			switch (propid & 0xFFFF) {
			case CEVT_I4: case CEVT_UI4: v = i32(); break;
			case CEVT_I2: case CEVT_UI2: v = (int) i16(); break;
			case CEVT_R8: v = dbl(); break;
			case CEVT_BOOL: v = bool(); break;
			case CEVT_LPWSTR: i32(); v = str(); break;
			case CEVT_FILETIME: v = fromFiletime(i32() & 0xFFFFFFFFL | (long) i32() << 32); break;
			case CEVT_BLOB: v = bytes(i32()); break;
			default: throw new IllegalArgumentException("Invalid data type " + (propid & 0xFFFF));
			}
			return new Object[] { propid, v };
		}
		private void need(int n) {
			if (n < 0 || at + n > b.length)
				throw new IllegalArgumentException("Request too short");
		}
	}

	/** A reply body, written with the primitives the client reads. */
	static final class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Out u8(int v) { b.write(v); return this; }
		Out i16(int v) { return u8(v >> 8).u8(v); }
		Out i32(int v) { return i16(v >> 16).i16(v); }
		Out bool(boolean v) { return u8(v ? 'T' : 'F'); }
		Out bytes(byte[] v) { b.writeBytes(v); return this; }
		Out str(String s) {
			byte[] t = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
			return i32(t.length + 1).bytes(t).u8(0);
		}
		/** 20-byte net double: the shortest decimal text that fits. */
		Out dbl(double d) {
			String s = Double.toString(d);
			if (s.length() > 20)
				s = String.format(Locale.ROOT, "%.12E", d);
			byte[] t = new byte[20];
			byte[] v = s.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(v, 0, t, 0, Math.min(20, v.length));
			return bytes(t);
		}
		/** Value block of v in the C type the client asks for (sqlTypeToCType); returns the block's size (-1 NULL). */
		int value(short cType, Object v) {
			i16(cType);
			if (v == null) {
				i32(-1);
				return -1;
			}
			switch (cType) {
			case 8:
				i32(8).dbl(number(v).doubleValue());
				return 8;
			case 9: {
				LocalDate d = v instanceof LocalDateTime ? ((LocalDateTime) v).toLocalDate() : (LocalDate) v;
				i32(6).i16(d.getYear()).i16(d.getMonthValue()).i16(d.getDayOfMonth());
				return 6;
			}
			case 10: {
				LocalTime t = v instanceof LocalDateTime ? ((LocalDateTime) v).toLocalTime() : (LocalTime) v;
				i32(6).i16(t.getHour()).i16(t.getMinute()).i16(t.getSecond());
				return 6;
			}
			case 11: {
				LocalDateTime t = v instanceof LocalDate ? ((LocalDate) v).atStartOfDay() : (LocalDateTime) v;
				i32(16).timestamp(t);
				return 16;
			}
			case -2: {
				byte[] d = (byte[]) v;
				i32(d.length);
				if (d.length > 0)
					i32(d.length).bytes(d);
				return d.length;
			}
			default: {
				byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
				i32(s.length);
				if (s.length > 0)
					i32(s.length).bytes(s);
				return s.length;
			}
			}
		}
		Out timestamp(LocalDateTime t) {
			return i16(t.getYear()).i16(t.getMonthValue()).i16(t.getDayOfMonth()).i16(t.getHour()).i16(t.getMinute())
					.i16(t.getSecond()).i32(t.getNano());
		}
		/** The same timestamp little-endian (PREFETCH records). */
		Out timestampLE(LocalDateTime t) {
			if (t == null)
				t = FILETIME_BASE;
			int[] f = { t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond() };
			for (int v : f)
				u8(v).u8(v >> 8);
			return i32LE(t.getNano());
		}
		Out i32LE(int v) { return u8(v).u8(v >> 8).u8(v >> 16).u8(v >> 24); }
		/** CE property value of v for propid; null is sent as NOTFOUND. */
		Out prop(int propid, Object v) {
			i32(propid).i16(0);
			if (v == null)
				return i16(PROPNOTFOUND);
			i16(0);
			switch (propid & 0xFFFF) {
			case CEVT_I4: case CEVT_UI4: return i32(number(v).intValue());
			case CEVT_I2: case CEVT_UI2: return i16(number(v).intValue());
			case CEVT_R8: return dbl(number(v).doubleValue());
			case CEVT_BOOL: return bool(v instanceof Boolean ? (Boolean) v : number(v).doubleValue() != 0);
			case CEVT_LPWSTR: return i32(v.toString().length() + 1).str(v.toString());
			case CEVT_FILETIME: return filetime(v instanceof LocalDate ? ((LocalDate) v).atStartOfDay() : (LocalDateTime) v);
			case CEVT_BLOB: return i32(((byte[]) v).length).bytes((byte[]) v);
			default: throw new IllegalArgumentException("Invalid data type " + (propid & 0xFFFF));
			}
		}
		Out filetime(LocalDateTime t) {
			Duration d = Duration.between(FILETIME_BASE, t);
			long ft = d.getSeconds() * 10_000_000L + d.getNano() / 100;
			return i32((int) ft).i32((int) (ft >>> 32));
		}
		byte[] toByteArray() { return b.toByteArray(); }
		/** Sends the body with its int32 big-endian length. */
		void send(OutputStream out) throws IOException {
			byte[] body = b.toByteArray();
			out.write(new byte[] { (byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length });
			out.write(body);
			out.flush();
		}
	}

	static Number number(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		if (v instanceof Number)
			return (Number) v;
		return Double.valueOf(v.toString().trim());
	}

	static LocalDateTime fromFiletime(long ft) {
		return FILETIME_BASE.plusSeconds(ft / 10_000_000L).plusNanos(ft % 10_000_000L * 100);
	}
}
