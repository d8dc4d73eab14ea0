package com.fenlatra.droiddb;

import android.provider.Settings;
import java.text.ParseException;
import java.util.Date;

public class DroidDBReportGenerate extends DroidDBReport {

	// Evaluates a byte-encoded report expression
	protected static class DroidDBReportExpression {
		private DroidDBReportAggregate [] aggregate;
		private byte [] expression;
		/**
		 * Read position in expression, advanced as each code and operand is consumed.
		 */
		private int offset;
		
		/**
		 * Evaluates one prefix-encoded node starting at offset and leaves offset just past it.
		 * When skip is true, operands are still read so the cursor moves past the whole node, but
		 * the node returns null. Every case must consume its bytes in both modes, or the following
		 * operands are read from the wrong place.
		 */
		private DroidDBValue evaluate(DroidDBReport report, boolean skip, short fractionalDigits, short datetimeFormat)
		throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {
			DroidDBValue v0;
			DroidDBValue v1;
			double d0;
			short s0;
			int i0;
			DroidDBEnumDatatype datatypeResult = DroidDBEnumDatatype.DOUBLE;
			
			// Get the code
			final short code = this.expression [this.offset];
			this.offset++;
			
			switch (code) {
				// Concatenation
				
				case 25:
					// Both operands are evaluated before the skip test so the cursor passes over
					// both.
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					v1 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					if (skip)
						return null;
					return new DroidDBValue(report.form, v0.getString(fractionalDigits, datetimeFormat).concat(v1.getString(fractionalDigits, datetimeFormat)));
				
				// Constant operators
				
				case 5:		// Integer
					if (skip) {
						this.offset += 4;
						return null;
					}
					return new DroidDBValue(report.form, Integer.valueOf(this.getInt()));
				
				case 7:		// Float
					if (skip) {
						this.offset += 8;
						return null;
					}
					return new DroidDBValue(report.form, Double.valueOf(this.getDouble()));
				
				case 26:	// String
					if (skip) {
						this.offset += 4;
						return null;
					}
					return new DroidDBValue(report.form, this.getString(this.getInt()));
				
				// Column evaluation
				
				case 6:
				{
					// Both indexes are read before the skip check so the cursor advances even when
					// skipping.
					final int tableIndex = this.getShort();
					final int columnIndex = this.getShort();
					if (skip)
						return null;
					final DroidDBReportColumn column = report.table [tableIndex].column [columnIndex];
					switch (column.datatype) {
					case BYTE:
					case DOUBLE:
					case INTEGER:
					case STRING:
						// A null value in a non-date column evaluates as an empty string; a null
						// date throws instead.
						return column.container.getValue() == null ? new DroidDBValue(report.form, "") : column.container.getValue();
					
					case DATETIME:
						if (column.container.getValue() == null)
							throw new DroidDBExceptionNullDate("Null date");
						return column.container.getValue();
					
					case BLOB: default:
						throw new DroidDBExceptionNotImplemented("Calculation not supported");
					}
				}
				
				// Scalar function evaluation
				
				case 27:
					return this.evaluateScalar(report, skip, fractionalDigits, datetimeFormat);
				
				// Conditional: condition, value if true, value if false
				
				case 20:
					// Condition, true branch and false branch are always consumed in that order.
					// The branch not taken is walked in skip mode, so offset ends after the whole
					// conditional.
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					if (! skip)
						v0.convertStringToNumber();
					if ((! skip) && v0.getBoolean()) {
						v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
						this.evaluate(report, true, fractionalDigits, datetimeFormat);
					} else {
						this.evaluate(report, true, fractionalDigits, datetimeFormat);
						v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					}
					return v0;
				
				// Macro operators
				
				case 8:
				{
					s0 = this.expression [this.offset];
					this.offset++;
					switch (s0) {
					case 14:	// Current date
					{
						if (skip)
							return null;
						// The clone keeps report.now unchanged while the time of day is zeroed.
						final Date now = (Date)report.now.clone();
						now.setHours(0);
						now.setMinutes(0);
						now.setSeconds(0);
						return new DroidDBValue(report.form, now);
					}
					
					case 1:		// Current date and time
						if (skip)
							return null;
						return new DroidDBValue(report.form, report.now);
					
					case 5:		// Page number
						if (skip)
							return null;
						return new DroidDBValue(report.form, Integer.valueOf(report.pageIndex + 1));
					
					case 6:		// Page count
						if (skip)
							return null;
						// Placeholder page count
						return new DroidDBValue(report.form, Integer.valueOf(9999));
					
					case 7:		// Print width in points
						if (skip)
							return null;
						return new DroidDBValue(report.form, Integer.valueOf(1440));
					
					case 8:		// Device name
						if (skip)
							return null;
						// A null or empty device name falls back to the Android ID.
						if ((report.form.getDeviceName() != null) && (report.form.getDeviceName().length() != 0))
							return new DroidDBValue(report.form, report.form.getDeviceName());
						else
							return new DroidDBValue(report.form, Settings.Secure.getString(report.form.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
					
					case 2:
					case 4:
						if (skip) {
							this.offset += 2;
							return null;
						}
						// A null aggregate array means aggregates cannot be used in this
						// expression.
						if (this.aggregate == null)
							throw new DroidDBExceptionNotImplemented("Nested aggregates not supported");
						return new DroidDBValue(report.form, Double.valueOf(this.aggregate [this.getShort()].valueSum));
					
					case 3:		// Sum
					case 9:		// Minimum
					case 10:	// Maximum
					case 11:	// Sum with test expression
					case 12:	// Minimum with test expression
					case 13:	// Maximum with test expression
					{
						// The aggregate index is read before the skip check so the cursor advances
						// in both modes.
						i0 = this.getShort();
						// For test-expression variants the test expression follows the index. It
						// is only stepped over, since the stored aggregate value is returned.
						if ((s0 == 11) || (s0 == 12) || (s0 == 13))
							this.evaluate(report, true, fractionalDigits, datetimeFormat);
						if (skip)
							return null;
						if (this.aggregate == null)
							throw new DroidDBExceptionNotImplemented("Aggregate missing");
						switch (s0) {
						case 3:
						case 11:
							v0 = new DroidDBValue(report.form, Double.valueOf(this.aggregate [i0].valueSum));
							break;
						case 9:
						case 12:
							v0 = new DroidDBValue(report.form, Double.valueOf(this.aggregate [i0].valueMin));
							break;
						case 10:
						case 13:
							v0 = new DroidDBValue(report.form, Double.valueOf(this.aggregate [i0].valueMax));
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Aggregate error");
						}	
						if (this.aggregate [i0].columnAggregate) {
							final int columnIndex = this.aggregate [i0].columnIndex;
							// Column index 0 yields an integer result; other columns take their
							// own column's datatype.
							if (columnIndex == 0)
								v0.convertToDatatype(DroidDBEnumDatatype.INTEGER, fractionalDigits, datetimeFormat);
							else
								v0.convertToDatatype(report.table [this.aggregate [i0].tableIndex].column [columnIndex].datatype, fractionalDigits, datetimeFormat);
						} else if (this.aggregate [i0].datatype == DroidDBEnumDatatype.NONE)
							v0 = new DroidDBValue(report.form, "");
						else
							v0.convertToDatatype(this.aggregate [i0].datatype, fractionalDigits, datetimeFormat);
						return v0;
					}
					
					default:
						throw new DroidDBExceptionNotImplemented("Macro operation not supported");
					}
				}
				
				// Expression and binary operators
				
				case 1:		// Add
				case 2:		// Subtract
				case 3:		// Multiply
				case 4:		// Divide
				case 9:		// Negate
				case 21:	// And
				case 22:	// Or
				case 23:	// Not
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					// String operands are converted to numbers before arithmetic or boolean use.
					if ((! skip) && (v0.getDatatype() == DroidDBEnumDatatype.STRING))
						v0.convertStringToNumber();
					if ((code != 9) && (code != 23)) {
						// The right side of an "or" is skipped when the left side is already true
						v1 = this.evaluate(report, skip || ((code == 22) && (v0.getDouble() != 0.0)), fractionalDigits, datetimeFormat);
						if ((! skip) && ((code != 22) || (v0.getDouble() == 0.0)) && (v1.getDatatype() == DroidDBEnumDatatype.STRING))
							v1.convertStringToNumber();
					} else
						v1 = v0;
					if (skip)
						return null;
					switch (v0.getDatatype()) {
					case NONE: case BLOB: case BOOLEAN: case STRING:
						throw new DroidDBExceptionNotImplemented("Invalid datatype for algebraic/boolean expression");
					case BYTE: case INTEGER:
						if (v1.getDatatype() == DroidDBEnumDatatype.DOUBLE)
							datatypeResult = DroidDBEnumDatatype.DOUBLE;
						else if (v1.getDatatype() == DroidDBEnumDatatype.DATETIME) {
							// Adding a number to a date gives a date; any other operator on them
							// gives an integer.
							if (code == 1)
								datatypeResult = DroidDBEnumDatatype.DATETIME;
							else
								datatypeResult = DroidDBEnumDatatype.INTEGER;
						} else
							datatypeResult = DroidDBEnumDatatype.INTEGER;
						break;
					case DOUBLE:
						if ((v1.getDatatype() == DroidDBEnumDatatype.DATETIME) && (code == 1))
							datatypeResult = DroidDBEnumDatatype.DATETIME;
						else
							datatypeResult = DroidDBEnumDatatype.DOUBLE;
						break;
					case DATETIME:
						if (v1.getDatatype() == DroidDBEnumDatatype.DATETIME) {
							// Date minus date gives an integer, and other operators on two dates
							// give a double. Date plus or minus a number stays a date.
							if (code == 2)
								datatypeResult = DroidDBEnumDatatype.INTEGER;
							else
								datatypeResult = DroidDBEnumDatatype.DOUBLE;
						} else if ((code == 1) || (code == 2))
							datatypeResult = DroidDBEnumDatatype.DATETIME;
						else
							datatypeResult = v1.getDatatype();
						break;
					default:
						break;
					}
					switch (code) {
					case 1:
						return new DroidDBValue(report.form, v0.getDouble() + v1.getDouble(), datatypeResult);
					case 2:
						return new DroidDBValue(report.form, v0.getDouble() - v1.getDouble(), datatypeResult);
					case 3:
						return new DroidDBValue(report.form, v0.getDouble() * v1.getDouble(), datatypeResult);
					case 4:
						if (v1.getDouble() == 0)
							throw new DroidDBExceptionDivisionByZero(report.form.getContext().getString(R.string.err_division_by_zero));
						return new DroidDBValue(report.form, v0.getDouble() / v1.getDouble(), datatypeResult);
					case 9:
						return new DroidDBValue(report.form, - v0.getDouble(), datatypeResult);
					case 21:
						return new DroidDBValue(report.form, (Boolean)(v0.getBoolean() && v1.getBoolean()));
					case 22:
						return new DroidDBValue(report.form, (Boolean)(v0.getBoolean() || v1.getBoolean()));
					case 23:
						return new DroidDBValue(report.form, (Boolean)(! v0.getBoolean()));
					}
					break;
				
				// Comparison operators
				
				case 10:	// Equal
				case 11:	// Not equal
				case 12:	// Less than
				case 13:	// Greater than
				case 14:	// Less than or equal
				case 15:	// Greater than or equal
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					v1 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					if (skip)
						return null;
					// If either side is a string, both are compared as text ignoring case, so
					// "abc" equals "ABC". Otherwise the sign of the numeric difference decides.
					if ((v0.getDatatype() == DroidDBEnumDatatype.STRING) || (v1.getDatatype() == DroidDBEnumDatatype.STRING))
						d0 = v0.getString(fractionalDigits, datetimeFormat).compareToIgnoreCase(v1.getString(fractionalDigits, datetimeFormat));
					else
						d0 = v0.getDouble() - v1.getDouble();
					switch (code) {
					case 10:
						return d0 == 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case 11:
						return d0 != 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case 12:
						return d0 < 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case 13:
						return d0 > 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case 14:
						return d0 <= 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case 15:
						return d0 >= 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					}
					break;
				
				default:
					break;
			}
			// Reached by unknown codes and by any code not returned from an inner switch.
			throw new DroidDBExceptionNotImplemented("Calculation not supported");
		}
		
		protected DroidDBValue evaluate(DroidDBReport report, short fractionalDigits, short datetimeFormat)
		throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {
			// Offset is a shared cursor on this instance, so concurrent evaluations must not
			// interleave.
			synchronized (this) {
				this.offset = 0;
				return this.evaluate(report, false, fractionalDigits, datetimeFormat);
			}
		}

		protected DroidDBValue evaluate(DroidDBReport report, int offset, short fractionalDigits, short datetimeFormat)
		throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {
			synchronized (this) {
				this.offset = offset;
				return this.evaluate(report, false, fractionalDigits, datetimeFormat);
			}
		}
	}
}
