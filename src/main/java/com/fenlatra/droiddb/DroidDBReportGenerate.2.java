package com.fenlatra.droiddb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.text.ParseException;

public class DroidDBReportGenerate extends DroidDBReport {

/**
 * Adds the elements for one control to report.elements. When justGetGraphValue is set, it only
 * fills whichever graph containers are not null. Lines, graphs, pictures and binary columns add
 * their own element and return early.
 */
protected static void printOneControl(DroidDBReport report, DroidDBReportAggregate[] aggregate, int tableIndex, int bandIndex, int sectionIndex, int controlIndex, DroidDBReportControl control, int xPosition, int yPosition, int width, int height, boolean justGetGraphValue, DroidDBReportGraphDataPoint graphLabelContainer, DroidDBReportGraphDataPoint graphValueXContainer, DroidDBReportGraphDataPoint graphValueYContainer) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, DroidDBExceptionBadScalarArgument, ParseException {
	boolean rightAlign = false;
	boolean pageCount = false;
	String value = "";
	DroidDBValue data;

	// This is a working copy, so the remap below changes only which case runs, not the control
	// itself.
	short controlType = control.controlType;
	// a picture bound to a binary column is printed like a column control
	if (controlType == 10) {
		DroidDBReportControlPicture con = (DroidDBReportControlPicture)control;
		if (con.tableIndex != -1) {
			DroidDBReportTable table = report.table[con.tableIndex];
			DroidDBReportColumn column = table.column[con.columnIndex];
			if (column.datatype == DroidDBEnumDatatype.BINARY) {
				controlType = 2;
			}
		}
	}

	switch (controlType) {
	case 1:		// static text
		DroidDBReportControlStatic controlStatic = (DroidDBReportControlStatic)control;
		value = controlStatic.label;
		break;
	case 14:	// lookup
	case 2:		// column
	case 13:	// autonumber
		short formatInteger = 3;
		short formatFloat = 3;
		short formatDate = 0;
		DroidDBEnumDatatype datatype = null;
		boolean hideIfZero = false;

		if (controlType == 13) {
			DroidDBReportControlAutonumber controlColumn = (DroidDBReportControlAutonumber)control;
			DroidDBReportTable table = report.table[controlColumn.tableIndex];
			DroidDBReportColumn column = table.column[controlColumn.columnIndex];
			data = column.container.getValue();
			datatype = column.datatype;
		}
		else if (control.controlType == 10) {
			DroidDBReportControlPicture controlColumn = (DroidDBReportControlPicture)control;
			DroidDBReportTable table = report.table[controlColumn.tableIndex];
			DroidDBReportColumn column = table.column[controlColumn.columnIndex];
			data = column.container.getValue();
			datatype = column.datatype;
			hideIfZero = controlColumn.hideIfZero;
		} 
		else if (control.controlType == 14) {
			DroidDBReportControlLookup controlColumn = (DroidDBReportControlLookup)control;
			data = controlColumn.container.getValue();
			datatype = controlColumn.remoteValueDatatype;
			hideIfZero = controlColumn.hideIfZero;
		} else {
			DroidDBReportControlColumn controlColumn = (DroidDBReportControlColumn)control;
			DroidDBReportTable table = report.table[controlColumn.tableIndex];
			DroidDBReportColumn column = table.column[controlColumn.columnIndex];
			data = column.container.getValue();
			datatype = column.datatype;
			hideIfZero = controlColumn.hideIfZero;
		}
		
		double temp = 0.0;
		switch (datatype) {
		case INTEGER:
			if (data == null) {
				value = "";
			} else {
				if (data.getInteger() == 0 && hideIfZero) {
					value = "";
				} else {
					value = data.getString(control.format, formatInteger);
				}
				// A value that cannot convert to a number is graphed as 0.0.
				if (graphValueXContainer != null || graphValueYContainer != null) {
					try {
						temp = data.getDouble();
					} catch (DroidDBExceptionConversionError e) {
						temp = 0.0;
					}
					if (graphValueXContainer != null) { graphValueXContainer.valueX = temp; }
					if (graphValueYContainer != null) { graphValueYContainer.valueY = temp; }
				}
			}
			// Numbers stay right-aligned even when the text is empty or hidden.
			rightAlign = true;
			break;
		case DOUBLE:
			if (data == null) {
				value = "";
			} else {
				if (data.getDouble() == 0.0 && hideIfZero) {
					value = "";
				} else {
					value = data.getString(control.format, formatFloat);
				}
				if (graphValueXContainer != null || graphValueYContainer != null) {
					try {
						temp = data.getDouble();
					} catch (DroidDBExceptionConversionError e) {
						temp = 0.0;
					}
					if (graphValueXContainer != null) { graphValueXContainer.valueX = temp; }
					if (graphValueYContainer != null) { graphValueYContainer.valueY = temp; }
				}
			}
			rightAlign = true;
			break;
		case BOOLEAN:
			if (data == null) {
				value = "";
				rightAlign = false;
			} else {
				// Graph containers are set only for a true value, to "X" and 1.0. A false value
				// leaves them as the caller passed them.
				if (graphLabelContainer != null || graphValueXContainer != null || graphValueYContainer != null) {
					try {
						temp = data.getDouble();
					} catch (DroidDBExceptionConversionError e) {
						temp = 0.0;
					}
					if (temp != 0.0) {
						if (graphLabelContainer != null) { graphLabelContainer.label = "X"; }
						if (graphValueXContainer != null) { graphValueXContainer.valueX = 1.0; }
						if (graphValueYContainer != null) { graphValueYContainer.valueY = 1.0; }
					}
				}
				// Booleans return here and never reach the text element and right-align step at
				// the end.
				if (justGetGraphValue) {
					return;
				}
				double t = data.getDouble();
				DroidDBReportElement elementBool = new DroidDBReportElementBool(xPosition, yPosition, t != 0.0, control.colorForeground, width, height);
				report.elements.add(elementBool);
				value = (t == 0.0 ? "" : "X");
				convertAndWrap(report, value, xPosition, yPosition, width, height);
				return;
			}
			break;
		case STRING:
			if (data == null) {
				value = "";
			} else {
				value = data.getString();
				if (graphValueXContainer != null || graphValueYContainer != null) {
					try {
						temp = data.getDouble();
					} catch (DroidDBExceptionConversionError e) {
						temp = 0.0;
					}
					if (graphValueXContainer != null) { graphValueXContainer.valueX = temp; }
					if (graphValueYContainer != null) { graphValueYContainer.valueY = temp; }
				}
			}
			break;
		case DATE:
			if (data == null) {
				value = "";
			} else {
				// For dates the control's format is the second argument, while numbers pass it
				// first; this matches getString(money, format) in the calculated case.
				value = data.getString(formatDate, control.format);		
				if (graphValueXContainer != null || graphValueYContainer != null) {
					try {
						temp = data.getDouble();
					} catch (DroidDBExceptionConversionError e) {
						temp = 0.0;
					}
					if (graphValueXContainer != null) { graphValueXContainer.valueX = temp; }
					if (graphValueYContainer != null) { graphValueYContainer.valueY = temp; }
				}
			}
			break;
		case BINARY:
			// A missing blob draws nothing, and the graph pass never draws images.
			if (data == null || data.getBlob() == null || justGetGraphValue) {
				return;
			}
			DroidDBReportElement elementScribble = new DroidDBReportElementScribble(xPosition, yPosition, width, height, null, DroidDBImage.oleObjectToBitmap(data.getBlob()), true);
			report.elements.add(elementScribble);
			return;
		default:
			throw new DroidDBExceptionNotImplemented("Datatype not supported");
		}
		break;
	case 8:		// calculated
		short money;
		short format;
		DroidDBEnumDatatype dataType = null;
		DroidDBReportControlCalculated con = (DroidDBReportControlCalculated)control;
		switch (con.datatype) {
		case INTEGER:
			rightAlign = true;
			dataType = DroidDBEnumDatatype.INTEGER;
			money = control.format;
			format = 3;
			break;
		case STRING:
			dataType = DroidDBEnumDatatype.STRING;
			money = 0;
			format = 3;
			break;
		case DOUBLE:
			rightAlign = true;
			dataType = DroidDBEnumDatatype.DOUBLE;
			money = control.format;
			format = 3;
			break;
		case DATE:
			dataType = DroidDBEnumDatatype.DATE;
			money = 0;
			format = control.format;
			break;
		default:
			throw new DroidDBExceptionNotImplemented("Datatype not supported");
		}
		try {
			DroidDBValue res = null;
			// page count expression: no text here, the element is flagged instead
			if (con.expression[0] == 8 && con.expression[1] == 6) {
				pageCount = true;
			} else {
				// first control of this section shows the table's group-by value
				if (bandIndex == 2 && sectionIndex == 0 && controlIndex == 0) {
					DroidDBReportTable table = report.table[tableIndex];
					res = new DroidDBValue(table.groupByValue);
				} else {
					res = evaluateExpression(report, aggregate, con.stringSpace, con.expression, false, money, format);
				}
			}

			if (pageCount) {
				value = "";
			} else {
				switch (con.datatype) {
				case INTEGER:
				case DOUBLE:
				case DATE:
					// An empty string from a numeric or date expression prints blank and leaves
					// the graph containers untouched instead of being converted.
					if (res.getDatatype() == DroidDBEnumDatatype.STRING && res.getString().length() == 0) {
						value = "";
					} else {
						res.convertToDatatype(dataType, money, format);
						if (dataType == DroidDBEnumDatatype.INTEGER && res.getInteger() == 0) {
							// Calculated controls read hideIfZero from the control itself.
							value = (control.hideIfZero ? "" : res.getString(money, format));
						} else if (dataType == DroidDBEnumDatatype.DOUBLE && res.getDouble() == 0.0) {
							value = (control.hideIfZero ? "" : res.getString(money, format));
						} else {
							value = res.getString(money, format);
						}
						if (graphValueXContainer != null) { graphValueXContainer.valueX = res.getDouble(); }
						if (graphValueYContainer != null) { graphValueYContainer.valueY = res.getDouble(); }
					}
					break;
				case STRING:
					// Graph values are read before the conversion turns res into a string.
					if (res.getDatatype() != DroidDBEnumDatatype.STRING) {
						if (graphValueXContainer != null) { graphValueXContainer.valueX = res.getDouble(); }
						if (graphValueYContainer != null) { graphValueYContainer.valueY = res.getDouble(); }
						res.convertToDatatype(dataType, money, format);
					} else {
						if (graphValueXContainer != null || graphValueYContainer != null) {
							double temp2;
							try {
								temp2 = res.getDouble();
							} catch (DroidDBExceptionConversionError e) {
								temp2 = 0.0;
							}
							if (graphValueXContainer != null) { graphValueXContainer.valueX = temp2; }
							if (graphValueYContainer != null) { graphValueYContainer.valueY = temp2; }
						}
					}
					
					value = res.getString();
					break;
				default:
					throw new DroidDBExceptionNotImplemented("Datatype not supported");
				}
				// Trims trailing zeros from unformatted doubles, e.g. "12.500" becomes "12.5" and
				// "3.000" becomes "3". The contains(".") test keeps "100" from becoming "1".
				if (con.datatype == DroidDBEnumDatatype.DOUBLE && money == 0 && value.length() != 0 && value.contains(".")) {
					while (value.endsWith("0")) {
						value = value.substring(0, value.length() - 1);
					}
					if (value.endsWith(".")) {
						value = value.substring(0, value.length() - 1);
					}
				}
			}
		} catch (DroidDBExceptionDivisionByZero e) {
			value = "*******";
		} catch (DroidDBExceptionNullDate e) {
			value = "*******";
		}
		break;
	case 11:	// current date/time
		data = new DroidDBValue(report.form, report.now);	
		value = data.getString((short)0, control.format);
		break;
	case 10:	// picture
		// The graph-gathering pass draws nothing.
		if (justGetGraphValue) {
			return;
		}
		DroidDBReportControlPicture controlPicture = (DroidDBReportControlPicture)control;
		// A tableIndex of -1 means a fixed background picture. Nothing is drawn when it has
		// neither a bitmap nor a file name.
		if (controlPicture.tableIndex == -1) {
			if (controlPicture.backgroundBitmap == null && (controlPicture.backgroundFile == null || controlPicture.backgroundFile.length() == 0)) {
				return;
			}
			DroidDBReportElement elementScribble = new DroidDBReportElementScribble(xPosition, yPosition, width, height, controlPicture.backgroundFile, controlPicture.backgroundBitmap, false);
			report.elements.add(elementScribble);
			return;
		}
		controlPicture = (DroidDBReportControlPicture)control;
		DroidDBReportTable table = report.table[controlPicture.tableIndex];
		DroidDBReportColumn column = table.column[controlPicture.columnIndex];
		switch(column.datatype) {
		case STRING:
			data = column.container.getValue();
			if (data == null) {
				return;
			}
			String filename = data.getString();
			if (filename.length() == 0) {
				return;
			}
			// Backslashes become slashes so getName drops any directory part. For example,
			// "C:\pics\a.jpg" resolves to a.jpg in the application folder.
			filename = filename.replace('\\', '/');
			filename = new File(filename).getName();
			File file = new File(report.form.getApplicationFolder(), filename);
			filename = file.getAbsolutePath();
			// JPEG files are passed by path. Other files are decoded now, and a file BitmapFactory
			// cannot decode is skipped silently.
			if (DroidDBReportTemplate.isJpegFile(filename)) {
				DroidDBReportElement elementScribble = new DroidDBReportElementScribble(xPosition, yPosition, width, height, filename, null, true);
				report.elements.add(elementScribble);
				return;
			} else {
				Bitmap b = BitmapFactory.decodeFile(filename);
				if (b == null) {
					return;
				}
				DroidDBReportElement elementTransparent = new DroidDBReportElementScribble(xPosition, yPosition, width, height, null, b, true);
				report.elements.add(elementTransparent);
				return;
			}
		default:
			throw new DroidDBExceptionNotImplemented("Datatype not supported");
		}
	case 19:	// graph
		if (justGetGraphValue) {
			return;
		}
		DroidDBReportControlGraph controlGraph = (DroidDBReportControlGraph)control;
		// The graph takes the data points gathered since graphDataPointStartIndex, so the count is
		// size minus start.
		DroidDBReportElement elementGraph = new DroidDBReportElementGraph(
				xPosition,
				yPosition,
				control.colorForeground,
				width, 
				height, 
				controlGraph.graphType,
				controlGraph.labelAxisX,
				controlGraph.labelAxisY,
				numberXGraph(report, controlGraph),
				report.graphDataPoints.size() - report.graphDataPointStartIndex,
				report.graphDataPointStartIndex);
		report.elements.add(elementGraph);
		// Moves the start forward so the next graph only sees points added after this one.
		report.graphDataPointStartIndex = report.graphDataPoints.size();
		return;
	case 15:	// line
		if (justGetGraphValue) {
			return;
		}
		DroidDBReportElement elementLine;
		if (control.format == 1) {
			elementLine = new DroidDBReportElementLineHorizontal(xPosition, yPosition, control.colorForeground, height, width);
		} else {
			elementLine = new DroidDBReportElementLineVertical(xPosition, yPosition, control.colorForeground, width, height);
		}
		report.elements.add(elementLine);
		return;
	default:
		throw new DroidDBExceptionNotImplemented("Control type not supported");
	}

	// In the graph pass no element is added, and the label gets the unpadded text.
	if (justGetGraphValue) {
		if (graphLabelContainer != null) { graphLabelContainer.label = value; }
		return;
	}

	DroidDBReportElement elementText = new DroidDBReportElementText(
			xPosition,
			yPosition,
			control.colorForeground,
			width,
			height,
			rightAlign,
			control.barcodeStyle,
			value,
			control.font,
			pageCount);
	report.elements.add(elementText);
	// Right-aligned text is shifted so it ends at the right edge. For example, width 10 and "123"
	// gives an offset of 7 and a width of 3. When the text is as long as the width or longer, it
	// becomes width '#' characters, so width 4 and "12345" gives "####".
	int iFudge = 0;
	if (rightAlign) {
		if (width <= value.length()) {
			value = "";
			for (int iWidth = 0; iWidth < width; iWidth++) {
				value += "#";
			}
		} else {
			iFudge = width - value.length();
		}
	}
	convertAndWrap(report, value, xPosition + iFudge, yPosition, width - iFudge, height);
	// The graph label gets the shifted or '#'-filled text, not the raw value.
	if (graphLabelContainer != null) { graphLabelContainer.label = value; }
}


/**
 * Returns the height a stretching control needs for its current value. A null value, or a control
 * type not listed, gives 0. Types that cannot stretch throw.
 */
protected static int stretchControlHeight(DroidDBReport report, DroidDBReportAggregate[] aggregate, DroidDBReportControl control, int width) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, DroidDBExceptionBadScalarArgument, ParseException {
	DroidDBValue controlValue = null;
	switch (control.controlType) {
	case 0:
	case 13:	// autonumber
	case 1:		// static text
	case 15:	// line
	case 19:	// graph
	case 11:	// current date/time
	case 10:	// picture
		throw new DroidDBExceptionNotImplemented("Control cannot stretch");
	case 2:		// column
		DroidDBReportControlColumn controlColumn = (DroidDBReportControlColumn)control;
		DroidDBReportTable table = report.table[controlColumn.tableIndex];
		DroidDBReportColumn column = table.column[controlColumn.columnIndex];
		controlValue = column.container.getValue();
		break;
	case 8:		// calculated
		DroidDBReportControlCalculated con = (DroidDBReportControlCalculated)control;
		try {
			// Measures with money 0 and format 3, not the control's own format.
			controlValue = evaluateExpression(report, aggregate, con.stringSpace, con.expression, false, (short)0, (short)3);
		} catch (DroidDBExceptionNullDate e) {
			controlValue = new DroidDBValue(report.form, "*******");
		} catch (DroidDBExceptionDivisionByZero e) {
			controlValue = new DroidDBValue(report.form, "*******");
		}
		break;
	case 14:	// lookup
		DroidDBReportControlLookup controlLookup = (DroidDBReportControlLookup)control;
		controlValue = controlLookup.container.getValue();
		break;
	}
	if (controlValue == null) {
		return 0;
	} else {
		int printHeight = wrapPrintHeight(report, controlValue.getString(), control.font, width);
		int wrapHeight = wrappedStringHeight(controlValue.getString(), width);
		// Takes the larger of the two measures, so the text fits both the font layout and the wrap
		// count.
		return (printHeight < wrapHeight ? wrapHeight : printHeight);
	}
}


/**
 * Returns at least the section's design height, growing to the bottom of the tallest stretching
 * control. For example, a control at y 20 that needs 50, in a section 60 high, gives 70.
 */
protected static int sectionHeight(DroidDBReport report, int tableIndex, int bandIndex, int sectionIndex) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, ParseException {
	DroidDBReportTable table = report.table[tableIndex];
	DroidDBReportBand band = table.band[bandIndex];
	DroidDBReportSection section = band.section[sectionIndex];
	int maxHeight = section.sectionHeight;

	for (DroidDBReportControl control : section.control) {
		// lines never stretch
		if (!control.stretch || control.controlType == 15) {
			continue;
		}
		int height = stretchControlHeight(report, table.aggregate, control, control.width);
		if ((control.yPosition + height) > maxHeight) {
			maxHeight = (control.yPosition + height);
		}
	}
	return maxHeight;
}


/**
 * Sum of the stretched heights of every section in the band.
 */
protected static int bandHeight(DroidDBReport report, int tableIndex, int bandIndex) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, ParseException {
	DroidDBReportTable table = report.table[tableIndex];
	DroidDBReportBand band = table.band[bandIndex];

	int height = 0;
	for (int sectionIndex = 0; sectionIndex < band.section.length; sectionIndex++) {
		height += sectionHeight(report, tableIndex, bandIndex, sectionIndex);
	}
	return height;
}


}
