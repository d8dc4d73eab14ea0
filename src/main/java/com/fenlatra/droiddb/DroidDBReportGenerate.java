/*
 * Runs a report definition against a database and turns it into a fixed character grid plus a list
 * of drawable elements, which it can then write out as RTF or PDF. run opens the connection, the
 * optional text file and one prepared statement per table and lookup group. It prints the page
 * header band and calls printRecords, which works through the nested tables with printBand,
 * printControls and printOneControl. Output builds up in shared state on the DroidDBReport:
 * pageBuffer and yPage for the text page, elements for the renderers, graphDataPoints and the
 * table aggregates. SaveToRTF and SaveToPDF only read report.elements, so they are useful only
 * after run has filled it. DroidDBReportExpression decodes the byte-coded calculated expressions
 * against the column containers and aggregates.
 */
package com.fenlatra.droiddb;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Processes a form and generates a report.
 * <p>
 * This class implements the actual report generation.
 * <p>
 * For more information on reports, see the DroidDBReport class.  
 */
public class DroidDBReportGenerate extends DroidDBReport
{
	// pdf specific
	private static final boolean PORTRAIT = false;
	/**
	 * US Letter paper measured in twips: 12240 / 1440 is 8.5 inches and 15840 / 1440 is 11 inches.
	 * SaveToRTF writes these values at the start of every section.
	 */
	private static final int PAPER_WIDTH_IN_TWIPS = 12240;
	private static final int PAPER_HEIGHT_IN_TWIPS = 15840;
	/**
	 * A margin of 360 twips is a quarter inch; both branches of the conditional yield the same
	 * number.
	 */
	private static final int PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS = (PORTRAIT) ? 360 : 360;
	private static final int PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS = (PORTRAIT) ? 360 : 360;
	/**
	 * The same sheet in PDF points: 612 / 72 is 8.5 inches and 792 / 72 is 11 inches. The 18-point
	 * margin equals the 360-twip margin above.
	 */
	private static final int PAPER_WIDTH_IN_POINTS = 612;
	private static final int PAPER_HEIGHT_IN_POINTS = 792;
	private static final int PAPER_LEFT_RIGHT_MARGIN_IN_POINTS = (PORTRAIT) ? 18 : 18;
	private static final int PAPER_TOP_BOTTOM_MARGIN_IN_POINTS = (PORTRAIT) ? 18 : 18;
	
	private static final int POINTS_PER_INCH		= 72;
	private static final int TWIPS_PER_INCH			= 1440;
	/**
	 * 1440 / 72 gives 20 twips per point. This is the same ratio the RTF line drawing writes as a
	 * literal 20.
	 */
	private static final int TWIPS_PER_POINT		= TWIPS_PER_INCH		/ POINTS_PER_INCH;
  
  	// constants
	private static final int RCG_BREAK_SECT      = 0;  
	
	/**
	 * Table 0 holds the page-level bands. printControls reprints its band 0 as the page header at
	 * each page start and places its band 3 at the bottom as the page footer. runQuery never
	 * executes a statement for table 0.
	 */
	protected final static int TABLE_PAGE_HEADER_INDEX = 0;
	protected final static int TABLE_FIRST_TABLE_INDEX = 1;
	protected final static int TABLE_LAST_TABLE_INDEX = 5;
	
	
	/**
	 * printOneControl compares the first two bytes of a calculated control's expression with
	 * OP_MACRO followed by this value to spot the page-count macro. The text of that control
	 * cannot be known until the whole report has been paginated.
	 */
	protected final static short OP_MACRO_PAGECOUNT = 6;

	protected final static short OP_MACRO = 8;
	/**
	 * Comparison codes 10 to 16 are shared by the expression byte code and by condition.operator.
	 * sqlLocalPrepare turns them into =, <>, <, >, <=, >= and like.
	 */
	protected final static short OP_EQUAL = 10;
	protected final static short OP_NOTEQUAL = 11;
	protected final static short OP_LESSTHAN = 12;
	protected final static short OP_GREATERTHAN = 13;
	protected final static short OP_LESSTHANOREQUAL = 14;
	protected final static short OP_GREATERTHANOREQUAL = 15;
	protected final static short OP_CONTAINS = 16;
	

	// major routines
	protected DroidDBReportGenerate(DroidDBForm form) {
		super(form);
	}
	
	// clear the page buffer
	protected static void clearPageBuffer(DroidDBReport report) 
	{
		(report).pageBuffer.clear();
		
		(report).yPage = 0;
		
		(report).newPage = false;
	}

	// output the page
	protected static void outputPage(DroidDBReport report, boolean lastLine) throws IOException 
	{
		// Writes the page buffer to the text stream row by row, dropping trailing blanks. Each row
		// adds to lineCount and adds every character written to characterCount, which
		// printControls stores as the page's start offset. Nothing is written and lineCount is
		// unchanged when no text file is open.
		int y, x, len;
		char[] newline = new char[1];
		int count;
		
		if (report.dos != null) 
		{
			for (y = 0; y < report.pageHeight; y++) 
			{
				// find non-blank length
				for (len = report.pageWidth, x = report.pageWidth - 1; len > 0; x--, len--) 
				{
					// Scans from the right edge to find the last non-blank cell. For example, with
					// pageWidth 10 and only "ab" in cells 0 and 1, len ends at 2. A fully blank
					// row gives len 0 and only its newline.
					if (report.pageBuffer.get(x, y) != ' ')
						break;
				}
				// output the line
				if (len > 0) 
				{
					for (x = 0; x < len; x++) 
					{
						// Characters go out one at a time, and the count returned by writeString
						// is added each time, so characterCount tracks what the stream actually
						// reports.
						newline[0] = report.pageBuffer.get(x, y);
						count = ((report.dos != null) ? report.dos.writeString(new String(newline), false) : 0);
						report.characterCount += count;
					}
				}
				// output the newline
				if (lastLine || y != report.pageHeight - 1) 
				{
					// Every row gets a newline except the last row of a call with lastLine false.
					// The closing flush from run therefore leaves the final row unterminated,
					// while page flushes end with a newline.
					count = ((report.dos != null) ? report.dos.writeString("", true) : 0);
					report.characterCount += count;
				}
				
				report.lineCount++;
			}
		}
		
		// A flushed page is followed by a page-break element, so the element list and the text
		// file agree on page boundaries. The final flush in run passes false and adds no break
		// after the last page.
		if (lastLine)
		{
			DroidDBReportElement newElement = new DroidDBReportElementPageBreak();
			
			report.elements.add(newElement);
		}
		
	}
	
	// expression handling
	protected static DroidDBValue evaluateExpression(DroidDBReport report, DroidDBReportAggregate[] aggregate,
		byte[] stringSpace, byte[] expression, boolean constantExpression, short runOrder, short controlType)
		throws DroidDBExceptionDivisionByZero, DroidDBExceptionNullDate,        		
	    DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument,
	    ParseException {
		// Builds a new evaluator on every call, so the read offset starts fresh. runOrder and
		// controlType are passed on as the fractional-digit and datetime-format arguments of
		// DroidDBReportExpression.evaluate, and callers fill them that way.
		DroidDBReportExpression expObj;

		expObj = new DroidDBReportExpression(aggregate, stringSpace, expression);
		return expObj.evaluate(report, runOrder, controlType);
	}
	
	protected static DroidDBValue evaluateExpression(DroidDBReport report, DroidDBReportAggregate[] aggregate,
		byte[] stringSpace, byte[] expression, int pageRcd, boolean constantExpression, short runOrder, short controlType)
		throws DroidDBExceptionDivisionByZero, DroidDBExceptionNullDate,        		
	    DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument,
	    ParseException {
		// Like the overload above, but decoding starts at byte pageRcd. addToAggregates passes
		// aggregate.expressionIndex here to evaluate one sub-expression inside a control's
		// expression for each record.
		DroidDBReportExpression expObj;

		expObj = new DroidDBReportExpression(aggregate, stringSpace, expression);
		return expObj.evaluate(report, pageRcd, runOrder, controlType);
	}
	
	protected static int wrapPrintHeight(DroidDBReport report, String string, short font, int columnWidthIn) 
	{
		// Stretch heights are always measured with the PDF character metrics, whichever output
		// format is later produced.
		return wrapPrintHeightPdf(report, string, font, columnWidthIn);
	}
	
	// count wrapped lines 
    protected static int wrappedStringHeight(String string, int columnWidth) 
    {
        // Counts the lines a string needs when word-wrapped at columnWidth characters, using the
        // same break rules convertAndWrap uses to print. An empty string or a zero width gives 0.
        // Example "aaa bbb ccc" at width 5: the first pass stops on 'b' and backs up to the space,
        // giving "aaa"; the same happens for "bbb"; "ccc" ends the string. The result is 3.
        int m, n, u;
        int lineCount = 0;
        int len;

        if (columnWidth != 0) 
        {
            len = string.length();
    		n = 0;
            while (n < len) 
            {
                // u is the position of the last space on the line, -1 if none
                u = -1;
                // Takes at most columnWidth characters, stopping early on a line break. u
                // remembers the last space seen so the line can end on a word boundary.
                for (m = 0; m < columnWidth && n != len; n++, m++) 
                {
                    if (string.charAt(n) == ' ')
                        u = n;
                    if (string.charAt(n) == '\n' || string.charAt(n) == '\r' || string.charAt(n) == '\n')
                        break;
                }
                // The scan stopped in the middle of a word. The line is cut back to the last
                // space, or, if the line has no space, the whole word is kept on this line however
                // long it is.
                if (n < len && string.charAt(n) != ' ' && string.charAt(n) != '\n'
                        && string.charAt(n) != '\r' && string.charAt(n) != '\n') 
                {
                    if (u != -1) 
                        n = u;
                    else 
                    {
                        // no space on the line: skip to the end of the word
                        while (n < len && string.charAt(n) != ' ' && string.charAt(n) != '\n'
                                && string.charAt(n) != '\r' && string.charAt(n) != '\n')
                            n++;
                        // Steps back onto the word's last character so the default branch of the
                        // switch below moves past it and past one following space.
                        n--;
                    }
                }
                if (n < len) 
                {
                	
                    // Consumes the separator that ends the line. A CR LF or LF CR pair counts as
                    // one break, one space is dropped, and after a word the word's final character
                    // and at most one trailing space are skipped.
                    switch (string.charAt(n)) 
                    {
	                    case '\n':
	                        if (n + 1 < len && string.charAt(n + 1) == '\r')
	                            n++;
	                        n++;
	                        break;
	                    case '\r':
	                        if (n + 1 < len && string.charAt(n + 1) == '\n')
	                            n++;
	                        n++;
	                        break;
	                    case ' ':
	                        n++;
	                        break;
	                    default:
	                        if (n + 1 < len && string.charAt(n + 1) == ' ')
	                            n++;
	                        n++;
	                        break;
                    }
                }
                // Each pass of the outer loop adds exactly one line, including the empty line
                // produced by consecutive breaks.
                lineCount++;
            }
        }
        
        return lineCount;
    }
	
    // set wrapped lines
    protected static void convertAndWrap(DroidDBReport report, String string, int coordinateX, int coordinateY, int columnWidth, int lineHeight) 
    {
        // Prints a string into the page buffer at (coordinateX, coordinateY) with the same
        // wrapping as wrappedStringHeight, one buffer row per line, stopping after lineHeight rows
        // or at the end of the text. It does nothing when no text file is open, since the page
        // buffer is only read by outputPage for that file.
        int m, n, u, v, i, start;
        int len;

        if (report.dos != null) 
        {
            if (columnWidth != 0) 
            {
                for (n = 0; lineHeight > 0 && n < string.length(); lineHeight--) {
                    len = string.length();
                    start = n;
                    // u is the position of the last space on the line (-1 if none), v the line length up to it
                    u = -1;
                    // v is the line length up to and including the last space seen. When the line
                    // is cut at that space, it prints with its trailing blank: "aaa bbb" at width
                    // 5 prints "aaa " and then "bbb".
                    v = 0;
                    for (m = 0; m < columnWidth && n != len; n++, m++) {
                        if (string.charAt(n) == ' ') {
                            u = n;
                            v = m + 1;
                        }
                        if (string.charAt(n) == '\n' || string.charAt(n) == '\r' || string.charAt(n) == '\n') {
                            break;
                        }
                    }
                    if (n < len && string.charAt(n) != ' ' && string.charAt(n) != '\n'
                            && string.charAt(n) != '\r' && string.charAt(n) != '\n') {
                        if (u != -1) {
                            n = u;
                            // Limits the copy below to the characters before the chosen break.
                            m = v;
                        }
                        else {
                            // no space on the line: skip to the end of the word
                            while (n < len && string.charAt(n) != ' ' && string.charAt(n) != '\n'
                                    && string.charAt(n) != '\r' && string.charAt(n) != '\n') {
                                n++;
                            }
                            // For a word longer than the column, m stays at the number of
                            // characters scanned, which is at most columnWidth. Only the first
                            // columnWidth characters are printed, while n moves past the rest of
                            // the word, so those characters do not appear on a later row.
                            n--;
                        }
                    }
                    // i < columnWidth keeps every row inside the control's width.
                    for (i = 0; i < m && i < columnWidth; i++) {
                    	report.pageBuffer.set(coordinateX + i, coordinateY, string.charAt(start + i));
                    }
                    // The row advances even for an empty line, so a blank line in the text leaves
                    // a blank row.
                    coordinateY++; 
                    // Separator handling matches wrappedStringHeight, which keeps printed rows
                    // equal to measured rows.
                    if (n < len) 
                    {
                        switch (string.charAt(n)) 
                        {
                        case '\n':
                            if (n + 1 < len && string.charAt(n + 1) == '\r')
                                n++;
                            n++;
                            break;
                        case '\r':
                            if (n + 1 < len && string.charAt(n + 1) == '\n')
                                n++;
                            n++;
                            break;
                        case ' ':
                            n++;
                            break;
                        default:
                            if (n + 1 < len && string.charAt(n + 1) == ' ')
                                n++;
                            n++;
                            break;
                        }
                    }
                }
            }
        }
    }
    
	// is column graphable on the x-axis
	protected static boolean numberXGraph(DroidDBReport report, DroidDBReportControlGraph ctl) 
	{
	    // Reports whether the graph's X data control produces numbers (INTEGER, DOUBLE or
	    // BOOLEAN), checking a column's, calculated control's or lookup's datatype. The answer is
	    // passed to the graph element. It stays false when the graph and its data share a band, or
	    // when graphDataSectionXIndex is 0, which this code treats as "no X control".
	    boolean number;
	    DroidDBReportTable table;
	    DroidDBReportBand band;
	    DroidDBReportSection sect;
	    DroidDBReportControl ctlx;
	    DroidDBReportControlColumn ctlc;
	    DroidDBReportControlCalculated ctlx_calc;	    
	    DroidDBReportControlLookup ctx_lk; 
	    DroidDBReportColumn column;
	    DroidDBEnumDatatype datatype;

	    number = false;
	    if (report.bandGraphIndex != report.bandGraphDataIndex && ctl.graphDataSectionXIndex != 0) 
	    {
	        // Looks up the X control through the graph table, the data band, the X section and the
	        // X control index stored on the graph control.
	        table = report.table[report.tableGraphIndex];
	        band = table.band[report.bandGraphDataIndex];
	        sect = band.section[ctl.graphDataSectionXIndex];
	        ctlx = sect.control[ctl.graphDataControlXIndex];
	        
	        switch (ctlx.controlType) 
	        {
		        case CONTROL_COLUMN:
		            ctlc = (DroidDBReportControlColumn) ctlx;
		            // A column control has no datatype of its own, so the type comes from the
		            // table column it refers to.
		            column = report.table[ctlc.tableIndex].column[ctlc.columnIndex];
		            datatype = column.datatype;
		            switch (datatype) 
		            {
			            case INTEGER: 
			            case DOUBLE: 
			            case BOOLEAN:
			                number = true;
			                break;
			            default:
			                break;
		            }
		            break;
		            
		        case CONTROL_CALCULATED:
		            ctlx_calc = (DroidDBReportControlCalculated) ctlx;
		            datatype = ctlx_calc.datatype;
		            switch (datatype) 
		            {
			            case INTEGER: 
			            case DOUBLE: 
			            case BOOLEAN:
		                	number = true;
		           		 	break;
			            default:
			                break;
		            }
		            break;
		            
		        case CONTROL_LOOKUP:
		            ctx_lk = (DroidDBReportControlLookup) ctlx;
		            // A lookup's numeric test uses the type of the remote value column it returns.
		            datatype = ctx_lk.remoteValueDatatype;
		            switch (datatype) {
			            case INTEGER: 
			            case DOUBLE: 
			            case BOOLEAN:
			                number = true;
			                break;
			            default:
			                break;
		            }
		            break;
		            
		        default:
		            break;
	        }
       	}
       	
       	return number;
    }
	

/**
 * Renders one control at character coordinates. Text-like controls add a text element and write
 * their characters into the page buffer; booleans, pictures, graphs and lines add their own
 * element types. With justGetGraphValue nothing is drawn and only the graph data containers are
 * filled, which generateGraphData and hidden sections rely on. Any non-null container also gets
 * its value during a normal print.
 */
protected static void printOneControl(DroidDBReport report, DroidDBReportAggregate[] aggregate, int tableIndex, int bandIndex, int sectionIndex, int controlIndex, DroidDBReportControl control, int xPosition, int yPosition, int width, int height, boolean justGetGraphValue, DroidDBReportGraphDataPoint graphLabelContainer, DroidDBReportGraphDataPoint graphValueXContainer, DroidDBReportGraphDataPoint graphValueYContainer) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, DroidDBExceptionBadScalarArgument, ParseException {
	boolean rightAlign = false;
	boolean pageCount = false;
	String value = "";
	DroidDBValue data;

	// Uses a local copy of the type: a picture bound to a BINARY column is routed through the
	// column branch. The branch at 417 still tests control.controlType so it can cast to the
	// picture class.
	short controlType = control.controlType;
	// a picture bound to a binary column is printed like a column control
	if (controlType == CONTROL_PICTURE) {
		DroidDBReportControlPicture con = (DroidDBReportControlPicture)control;
		if (con.tableIndex != -1) {
			DroidDBReportTable table = report.table[con.tableIndex];
			DroidDBReportColumn column = table.column[con.columnIndex];
			if (column.datatype == DroidDBEnumDatatype.BINARY) {
				controlType = CONTROL_COLUMN;
			}
		}
	}

	switch (controlType) {
	case CONTROL_STATIC:		// static text
		DroidDBReportControlStatic controlStatic = (DroidDBReportControlStatic)control;
		value = controlStatic.label;
		break;
	case CONTROL_LOOKUP:
	case CONTROL_COLUMN:
	case CONTROL_AUTONUMBER:
		// Fixed fallback arguments passed to getString next to control.format for integers, floats
		// and dates.
		short formatInteger = 3;
		short formatFloat = 3;
		short formatDate = 0;
		DroidDBEnumDatatype datatype = null;
		boolean hideIfZero = false;

		// Autonumber controls read the column container like column controls but never hide zeros.
		if (controlType == CONTROL_AUTONUMBER) {
			DroidDBReportControlAutonumber controlColumn = (DroidDBReportControlAutonumber)control;
			DroidDBReportTable table = report.table[controlColumn.tableIndex];
			DroidDBReportColumn column = table.column[controlColumn.columnIndex];
			data = column.container.getValue();
			datatype = column.datatype;
		}
		else if (control.controlType == CONTROL_PICTURE) {
			DroidDBReportControlPicture controlColumn = (DroidDBReportControlPicture)control;
			DroidDBReportTable table = report.table[controlColumn.tableIndex];
			DroidDBReportColumn column = table.column[controlColumn.columnIndex];
			data = column.container.getValue();
			datatype = column.datatype;
			hideIfZero = controlColumn.hideIfZero;
		} 
		else if (control.controlType == CONTROL_LOOKUP) {
			DroidDBReportControlLookup controlColumn = (DroidDBReportControlLookup)control;
			// Lookup values come from the control's own container, filled by the statement that
			// openLookupDatabases bound to it.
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
				// The zero test uses the raw integer before formatting. A null value prints empty
				// and leaves the graph containers untouched.
				if (data.getInteger() == 0 && hideIfZero) {
					value = "";
				} else {
					value = data.getString(control.format, formatInteger);
				}
				// getDouble can fail on conversion; the data point then gets 0.0 instead of
				// stopping the report.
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
			// Numbers are right-aligned even when empty, which sets up the padding or '#' marks
			// after the text element is added.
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
				// For a true value a label container gets "X" and the X and Y containers get 1.0.
				// For false nothing is written to them.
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
				// In graph-only mode the boolean has already filled its containers and must not
				// add elements.
				if (justGetGraphValue) {
					return;
				}
				// A boolean prints as a box element for the renderers and as "X" or blank in the
				// text buffer. It returns here, so no text element is added and the label is not
				// overwritten at the end of the method.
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
				// Strings are left-aligned. Their graph value is the text read as a number, or 0.0
				// when it is not numeric.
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
		case DATETIME:
			if (data == null) {
				value = "";
			} else {
				// For dates the control's format is the second argument, while numbers pass it
				// first; this matches getString(fractionalDigits, datetimeFormat) in the calculated case.
				value = data.getString(formatDate, control.format);		
				// A date's graph value is whatever getDouble returns for the stored datetime.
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
			// An empty blob adds nothing, and neither does a graph-only pass. Otherwise the blob
			// is turned into a bitmap with DroidDBImage.oleObjectToBitmap and placed as a scribble
			// element.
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
	// The control's datatype decides how control.format is used. INTEGER and DOUBLE use it as the
	// fractional-digit count, DATETIME uses it as the datetime format, and STRING uses 0 digits
	// with DATETIME_FORMAT_DATE_TIME. Any other type, BOOLEAN included, throws.
	case CONTROL_CALCULATED:
		short fractionalDigits;
		short datetimeFormat;
		DroidDBEnumDatatype dataType = null;
		DroidDBReportControlCalculated con = (DroidDBReportControlCalculated)control;
		switch (con.datatype) {
		case INTEGER:
			rightAlign = true;
			dataType = DroidDBEnumDatatype.INTEGER;
			fractionalDigits = control.format;
			datetimeFormat = DATETIME_FORMAT_DATE_TIME;
			break;
		case STRING:
			dataType = DroidDBEnumDatatype.STRING;
			fractionalDigits = 0;
			datetimeFormat = DATETIME_FORMAT_DATE_TIME;
			break;
		case DOUBLE:
			rightAlign = true;
			dataType = DroidDBEnumDatatype.DOUBLE;
			fractionalDigits = control.format;
			datetimeFormat = DATETIME_FORMAT_DATE_TIME;
			break;
		case DATETIME:
			dataType = DroidDBEnumDatatype.DATETIME;
			fractionalDigits = 0;
			datetimeFormat = control.format;
			break;
		default:
			throw new DroidDBExceptionNotImplemented("Datatype not supported");
		}
		try {
			DroidDBValue res = null;
			// page count expression: no text here, the element is flagged instead
			if (con.expression[0] == OP_MACRO && con.expression[1] == OP_MACRO_PAGECOUNT) {
				// The page count is unknown until run finishes. The text stays empty and the
				// element is flagged; run later replaces the text of every flagged element with
				// pageIndex + 1.
				pageCount = true;
			} else {
				// first control of this section shows the table's group-by value
				if (bandIndex == BAND_GROUPBY && sectionIndex == 0 && controlIndex == 0) {
					DroidDBReportTable table = report.table[tableIndex];
					// The first control of a group-by band's first section shows
					// table.groupByValue as stored by printRecords rather than evaluating its
					// expression for the current record.
					res = new DroidDBValue(table.groupByValue);
				} else {
					res = evaluateExpression(report, aggregate, con.stringSpace, con.expression, false, fractionalDigits, datetimeFormat);
				}
			}

			if (pageCount) {
				value = "";
			} else {
				switch (con.datatype) {
				case INTEGER:
				case DOUBLE:
				case DATETIME:
					// An empty string result, which is what OP_FIELD_BY_ID returns for a null
					// numeric or string column, prints blank instead of failing the conversion.
					if (res.getDatatype() == DroidDBEnumDatatype.STRING && res.getString().length() == 0) {
						value = "";
					} else {
						res.convertToDatatype(dataType, fractionalDigits, datetimeFormat);
						// Zero hiding for calculated controls uses the hideIfZero flag on the base
						// control class.
						if (dataType == DroidDBEnumDatatype.INTEGER && res.getInteger() == 0) {
							value = (control.hideIfZero ? "" : res.getString(fractionalDigits, datetimeFormat));
						} else if (dataType == DroidDBEnumDatatype.DOUBLE && res.getDouble() == 0.0) {
							value = (control.hideIfZero ? "" : res.getString(fractionalDigits, datetimeFormat));
						} else {
							value = res.getString(fractionalDigits, datetimeFormat);
						}
						// Graph values are taken after conversion, so they match the number that
						// is displayed.
						if (graphValueXContainer != null) { graphValueXContainer.valueX = res.getDouble(); }
						if (graphValueYContainer != null) { graphValueYContainer.valueY = res.getDouble(); }
					}
					break;
				case STRING:
					if (res.getDatatype() != DroidDBEnumDatatype.STRING) {
						// For a STRING control whose result is numeric or a date, the graph value
						// is read before the value is turned into text.
						if (graphValueXContainer != null) { graphValueXContainer.valueX = res.getDouble(); }
						if (graphValueYContainer != null) { graphValueYContainer.valueY = res.getDouble(); }
						res.convertToDatatype(dataType, fractionalDigits, datetimeFormat);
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
				// For a DOUBLE shown with 0 fractional digits, trailing zeros and a trailing point
				// are removed: "12.500" becomes "12.5" and "3.000" becomes "3". The '.' test keeps
				// "100" unchanged.
				if (con.datatype == DroidDBEnumDatatype.DOUBLE && fractionalDigits == 0 && value.length() != 0 && value.contains(".")) {
					while (value.endsWith("0")) {
						value = value.substring(0, value.length() - 1);
					}
					if (value.endsWith(".")) {
						value = value.substring(0, value.length() - 1);
					}
				}
			}
		} catch (DroidDBExceptionDivisionByZero e) {
			// A division by zero or a null date inside the expression prints seven asterisks
			// instead of aborting the report.
			value = "*******";
		} catch (DroidDBExceptionNullDate e) {
			value = "*******";
		}
		break;
	case CONTROL_TIMESTAMP:	// current date/time
		// report.now is captured once in run, so every timestamp control in one report shows the
		// same moment.
		data = new DroidDBValue(report.form, report.now);	
		value = data.getString((short)0, control.format);
		break;
	case CONTROL_PICTURE:
		// Only pictures not bound to a BINARY column reach this case, because those were
		// redirected to the column branch above.
		if (justGetGraphValue) {
			return;
		}
		DroidDBReportControlPicture controlPicture = (DroidDBReportControlPicture)control;
		// A picture with tableIndex -1 is a fixed image from backgroundBitmap or backgroundFile.
		// It is skipped when neither is set.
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
			// A STRING column holds a file name. Backslashes become slashes and only the last path
			// segment is kept, so "C:\img\a.jpg" resolves to "a.jpg" in the application folder.
			String filename = data.getString();
			if (filename.length() == 0) {
				return;
			}
			filename = filename.replace('\\', '/');
			filename = new File(filename).getName();
			File file = new File(report.form.getApplicationFolder(), filename);
			filename = file.getAbsolutePath();
			// JPEG files are passed by name and opened by the renderer. Other files are decoded
			// here, and a file that fails to decode is skipped without error.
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
			// Picture columns of any type other than STRING throw, since BINARY ones never get
			// here.
			throw new DroidDBExceptionNotImplemented("Datatype not supported");
		}
	case CONTROL_GRAPH:
		if (justGetGraphValue) {
			return;
		}
		DroidDBReportControlGraph controlGraph = (DroidDBReportControlGraph)control;
		// The graph element covers the data points added since the previous graph. For example,
		// with start index 3 and 8 points in the list it takes 5 points from index 3, and the next
		// graph starts at 8.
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
		report.graphDataPointStartIndex = report.graphDataPoints.size();
		return;
	case CONTROL_LINE:
		if (justGetGraphValue) {
			return;
		}
		DroidDBReportElement elementLine;
		// format 1 means a horizontal line. The horizontal constructor receives height then width,
		// the vertical one width then height.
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

	// A graph-only pass of a text-like control only supplies the formatted value as the data
	// point's label.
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
	// Right-aligned text is shifted by the unused columns: width 8 with "12.5" starts 4 columns
	// in. A value that does not fit (width <= length) is replaced by width '#' characters in the
	// text buffer only, since the text element above already holds the real value.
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
	// The label receives the text as printed, so an overflowing number gives a label of '#' marks.
	if (graphLabelContainer != null) { graphLabelContainer.label = value; }
}


/**
 * Returns the rows a stretchable control needs for its current value: the larger of the PDF-metric
 * line count and the character-grid line count, so that neither output clips it. A null value
 * needs 0 rows. Control types that cannot stretch throw.
 */
protected static int stretchControlHeight(DroidDBReport report, DroidDBReportAggregate[] aggregate, DroidDBReportControl control, int width) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, DroidDBExceptionBadScalarArgument, ParseException {
	DroidDBValue controlValue = null;
	switch (control.controlType) {
	case CONTROL_NONE:
	case CONTROL_AUTONUMBER:
	case CONTROL_STATIC:		// static text
	case CONTROL_LINE:
	case CONTROL_GRAPH:
	case CONTROL_TIMESTAMP:	// current date/time
	case CONTROL_PICTURE:
		throw new DroidDBExceptionNotImplemented("Control cannot stretch");
	case CONTROL_COLUMN:
		DroidDBReportControlColumn controlColumn = (DroidDBReportControlColumn)control;
		DroidDBReportTable table = report.table[controlColumn.tableIndex];
		DroidDBReportColumn column = table.column[controlColumn.columnIndex];
		controlValue = column.container.getValue();
		break;
	case CONTROL_CALCULATED:
		DroidDBReportControlCalculated con = (DroidDBReportControlCalculated)control;
		try {
			// Measures with fractionalDigits 0 and datetimeFormat 3, not the control's own format.
			controlValue = evaluateExpression(report, aggregate, con.stringSpace, con.expression, false, (short)0, (short)3);
		} catch (DroidDBExceptionNullDate e) {
			// Error values are measured as the seven-asterisk string that printOneControl would
			// show.
			controlValue = new DroidDBValue(report.form, "*******");
		} catch (DroidDBExceptionDivisionByZero e) {
			controlValue = new DroidDBValue(report.form, "*******");
		}
		break;
	case CONTROL_LOOKUP:
		DroidDBReportControlLookup controlLookup = (DroidDBReportControlLookup)control;
		controlValue = controlLookup.container.getValue();
		break;
	}
	if (controlValue == null) {
		return 0;
	} else {
		int printHeight = wrapPrintHeight(report, controlValue.getString(), control.font, width);
		int wrapHeight = wrappedStringHeight(controlValue.getString(), width);
		// For example, if the PDF measure gives 3 rows and the grid measure gives 4, the control
		// needs 4.
		return (printHeight < wrapHeight ? wrapHeight : printHeight);
	}
}


/**
 * Starts from the designed section height and grows it to reach the lowest stretching control,
 * measured as yPosition plus rows needed. The result never falls below the design. Example: design
 * 3, a control at y 1 needing 4 rows gives 5.
 */
protected static int sectionHeight(DroidDBReport report, int tableIndex, int bandIndex, int sectionIndex) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, ParseException {
	DroidDBReportTable table = report.table[tableIndex];
	DroidDBReportBand band = table.band[bandIndex];
	DroidDBReportSection section = band.section[sectionIndex];
	int maxHeight = section.sectionHeight;

	for (DroidDBReportControl control : section.control) {
		// lines never stretch
		if (!control.stretch || control.controlType == CONTROL_LINE) {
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
 * Sums the stretched height of every section in the band. printControls needs this to leave room
 * for a multi-section footer.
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



	/**
	 * Prints one section at report.yPage. It starts a new page when needed, keeps room for the
	 * page footer, finds the graph data controls, prints each control, and moves yPage down by the
	 * section's height. With dataHidden there is no layout: every control is only evaluated for
	 * graph values, and yPage does not move.
	 */
	protected static void printControls(DroidDBReport report, int tableIndex, int bandIndex, int sectionIndex, boolean dataHidden, DroidDBReport.DroidDBReportGraphDataPoint graphDataPoint)
		throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, IOException, DroidDBExceptionBadScalarArgument, ParseException
	{
		DroidDBReport.DroidDBReportTable table;
		DroidDBReport.DroidDBReportBand band, graphBand;
		DroidDBReport.DroidDBReportSection section, graphSection;
		DroidDBReport.DroidDBReportPageStart pageStart;
		DroidDBReport.DroidDBReportElementLineVertical elementVerticalLine;
		int sectionHeight, bandHeight, footersHeight, x, y, gap, controlHeight, graphDataControlXIndex, graphDataControlYIndex;
		boolean printControl ;
		DroidDBReport.DroidDBReportControl control;
		DroidDBReport.DroidDBReportControlGraph graphControl;
		DroidDBReport.DroidDBReportGraphDataPoint dataPointAdd;

		table = report.table[tableIndex];
		band = table.band[bandIndex];
		section = band.section[sectionIndex];

		sectionHeight = 0 ;

		if (!dataHidden)
		{
			// A pending new page is flushed only if something was printed on the current one, so a
			// page break at yPage 0 does not produce a blank page. pageIndex counts flushed pages.
			if (report.newPage && report.yPage != 0)
			{
				outputPage(report, true);
				clearPageBuffer(report);
				report.pageIndex++;
			}

			/* remember start of page */
			if (tableIndex == 0 && bandIndex == 0 && sectionIndex == 0)
			{
				// At the page header's first section, records where the page starts in the element
				// list and in the text output.
				pageStart = new DroidDBReport.DroidDBReportPageStart(report.elements.size(), report.characterCount, -1);
				report.pageStart.add(pageStart);
			}

			sectionHeight = sectionHeight( report, tableIndex, bandIndex, sectionIndex) ;

			// The page footer's size is the designed height of table 0, band 3, section 0; it is
			// not stretched.
			footersHeight = report.table[0].band[3].section[0].sectionHeight;

			/* start a new page when the section does not fit above the page footer */
			switch (bandIndex)
			{
				case 0:
					if (tableIndex != 0)
					{
						// If the section would run into the footer area, the page footer is
						// printed and the page header reprinted. The header's own printControls
						// call flushes the page because newPage is set and yPage is nonzero.
						// Example: pageHeight 60, yPage 50, section 6, footer 5 gives 61 > 60, so
						// a break. A zero-height section never forces a break.
						if (report.yPage+sectionHeight+footersHeight > report.pageHeight && sectionHeight != 0)
						{
							printBand(report, 0, 3, false);
							report.newPage = true;
							printBand(report, 0, 0, false);
						}
					}
					break;
				case 1:
				case 2:
					if (report.yPage+sectionHeight+footersHeight > report.pageHeight && sectionHeight != 0)
					{
						printBand(report, 0, 3, false);
						report.newPage = true;
						printBand(report, 0, 0, false);
					}
					break;
				case 3:
					/* page footer */
					if (tableIndex == 0)
						report.yPage = report.pageHeight-footersHeight;
					else
						if (tableIndex != 0)
						{
							if (report.yPage+sectionHeight+footersHeight > report.pageHeight && sectionHeight != 0)
							{
								printBand(report, 0, 3, false);
								report.newPage = true;
								printBand(report, 0, 0, false);
							}
						}

					// For table 1's first footer section, the space between the content and the
					// footer is filled. Stretching format 2 line controls of the last detail
					// section are drawn down through the gap, and yPage then skips it. Example: 60
					// - 30 - 4 - 5 gives a gap of 21 rows, and a line at y 1 is drawn 20 rows
					// long.
					if (tableIndex == 1 && sectionIndex == 0)
					{
						/* put in vertical paper line */
						if (band.section.length <= 1)
							bandHeight = sectionHeight;
						else
							bandHeight = bandHeight( report, tableIndex, bandIndex);

						gap = report.pageHeight-report.yPage-bandHeight-footersHeight;
						if (gap > 0)
						{
							band = table.band[1];
							section = band.section[band.section.length-1];
							for (int f=0; f<section.control.length; f++)
							{
								control = section.control[f];
								if (control.yPosition <= gap)
								{
									if (control.stretch)
									{
										if (control.controlType == CONTROL_LINE)
										{
											if (control.format == 2)
											{
												controlHeight = gap-control.yPosition;
												elementVerticalLine = new DroidDBReportElementLineVertical(control.xPosition, report.yPage+control.yPosition, control.colorForeground, control.width, controlHeight);
												report.elements.add(elementVerticalLine);
											}
										}
									}
								}
							}

							// Restores the band and section variables that the line loop reused.
							band = table.band[bandIndex];
							section = band.section[sectionIndex];

							report.yPage += gap;
						}
					}
					break;
			}

			/* remember space for page footer */
			if (tableIndex != 0 || bandIndex != 3 || sectionIndex != 0)
			{
				// Every section except the page footer itself is clipped to the rows left above
				// the footer. Example: pageHeight 60, yPage 52, footer 5, section 6 becomes 3
				// rows. When no row is left, the section is dropped and sectionDiscarded is set.
				if (report.yPage+sectionHeight+footersHeight > report.pageHeight)
				{
					if (report.pageHeight > report.yPage+footersHeight)
						sectionHeight = report.pageHeight-report.yPage-footersHeight;
					else
					{
						/* section will not fit on page, discard */
						report.sectionDiscarded = true;
						return ;
					}
				}
			}
		}

		/* find the graph's X and Y data controls in this section */
		graphControl = null;
		// -1 means no control in this section supplies graph data.
		graphDataControlXIndex = -1;
		graphDataControlYIndex = -1;
		// Data controls are looked up only when the graph data band differs from the graph's own
		// band and printBand created a data point for this print.
		if (graphDataPoint != null && tableIndex == report.tableGraphIndex && bandIndex == report.bandGraphDataIndex && report.bandGraphIndex != report.bandGraphDataIndex)
		{
			graphBand = table.band[report.bandGraphIndex];
			graphSection = graphBand.section[report.sectionGraphIndex];
			graphControl = (DroidDBReport.DroidDBReportControlGraph)graphSection.control[report.controlGraphIndex];

			if (sectionIndex == graphControl.graphDataSectionXIndex)
			{
				graphDataControlXIndex = graphControl.graphDataControlXIndex;
			}

			if (sectionIndex == graphControl.graphDataSectionYIndex)
			{
				graphDataControlYIndex = graphControl.graphDataControlYIndex;
			}
		}

		/* print all controls in section */
		for (int g=0; g<section.control.length; g++)
		{
			control = section.control[g];

			// Hidden sections evaluate every control. Visible ones skip controls whose top lies
			// below the possibly clipped section height.
			if (dataHidden)
				printControl = true;
			else
			{
				printControl = false;
				if (control.yPosition <= sectionHeight)
					printControl = true;
			}
			if (printControl)
			{
				if (dataHidden)
				{
					controlHeight = 0;
				}
				else
				{
					controlHeight = control.height;

					// Controls other than lines with a format other than 1 are cut off at the
					// section bottom.
					if (control.controlType != CONTROL_LINE && control.format != 1)
						if (control.yPosition+controlHeight > sectionHeight)
							controlHeight = sectionHeight-control.yPosition;

					// A stretching control takes every row from its top to the section bottom,
					// which sectionHeight sized to fit its text.
					if (control.stretch)
						controlHeight = sectionHeight-control.yPosition;
				}

				x = control.xPosition;
				y = report.yPage+control.yPosition;

				dataPointAdd = graphDataPoint;
				// The one data point is passed as both label and X container to the X control and
				// as Y container to the Y control, so these controls fill one point between them.
				printOneControl( report, table.aggregate, tableIndex, bandIndex, sectionIndex, g, control, x, y, control.width, controlHeight, dataHidden, (graphDataControlXIndex == g ? dataPointAdd : null), (graphDataControlXIndex == g ? dataPointAdd : null), (graphDataControlYIndex == g ? dataPointAdd : null));
			}
		}

		if (!dataHidden)
		{
			// yPage moves by the clipped height, which keeps later sections and the footer in step
			// with what was printed.
			report.yPage += sectionHeight;
		}
	}

	/**
	 * Used when the graph and its data share a band. It walks a list of data controls linked by
	 * graphDataNextSectionIndex and graphDataNextControlIndex, starting from the graph control,
	 * and makes one point per control labelled with graphDataLabel. Each point's Y value is filled
	 * by printOneControl in graph-only mode. A section index of 0 ends the list.
	 */
	protected static void generateGraphData(DroidDBReport report)
		throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, DroidDBExceptionBadScalarArgument, ParseException
	{
		DroidDBReport.DroidDBReportTable table;
		DroidDBReport.DroidDBReportBand band;
		DroidDBReport.DroidDBReportSection section, graphSection;
		DroidDBReport.DroidDBReportControl graphDataControl;
		DroidDBReport.DroidDBReportControlGraph graphControl;
		int graphDataSectionIndex, graphDataControlIndex;
		DroidDBReport.DroidDBReportGraphDataPoint graphDataPoint;

		table = report.table[report.tableGraphIndex];
		band = table.band[report.bandGraphIndex];
		graphSection = band.section[report.sectionGraphIndex];

		/* run through linked list */
		graphControl = (DroidDBReport.DroidDBReportControlGraph)graphSection.control[report.controlGraphIndex];

		graphDataSectionIndex = graphControl.graphDataSectionIndex;
		graphDataControlIndex = graphControl.graphDataControlIndex;
		while (graphDataSectionIndex != 0)
		{
			section = band.section[graphDataSectionIndex];
			graphDataControl = section.control[graphDataControlIndex];

			/* generate data point */
			graphDataPoint = new DroidDBReport.DroidDBReportGraphDataPoint(graphDataControl.graphDataLabel);

			// The point is listed before it is filled, so the graph element built afterwards
			// counts it from graphDataPointStartIndex.
			report.graphDataPoints.add(graphDataPoint);

			/* this will put the data into the graph data point */
			printOneControl(report, table.aggregate, report.tableGraphIndex, report.bandGraphDataIndex, graphDataSectionIndex, graphDataControlIndex, graphDataControl, 0, 0, 0, 0, true, null, null, graphDataPoint);

			graphDataSectionIndex = graphDataControl.graphDataNextSectionIndex;
			graphDataControlIndex = graphDataControl.graphDataNextControlIndex;
		}
	}

	/**
	 * Prints the sections of one band in order. For the graph's data band, a graph in the same
	 * band gets its points from generateGraphData on each visible print. A graph in another band
	 * gets one new empty point per print of the data band, filled by that band's X and Y controls,
	 * so each record adds a point.
	 */
	protected static void printBand(DroidDBReport report, int tableIndex, int bandIndex, boolean dataHidden)
		throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, IOException, DroidDBExceptionBadScalarArgument, ParseException
	{
		DroidDBReport.DroidDBReportTable table;
		DroidDBReport.DroidDBReportBand band;
		DroidDBReport.DroidDBReportGraphDataPoint graphDataPoint;

		table = report.table[tableIndex];

		graphDataPoint = null;
		if (tableIndex == report.tableGraphIndex && bandIndex == report.bandGraphDataIndex)
		{
			if (report.bandGraphIndex == report.bandGraphDataIndex)
			{
				/* we are going to print, so generate graph data from this band */
				if (!dataHidden)
					generateGraphData(report);
			}
			else
			{
				/* create data point, and put into list */
				graphDataPoint = new DroidDBReport.DroidDBReportGraphDataPoint();

				report.graphDataPoints.add(graphDataPoint);
			}
		}

		band = table.band[bandIndex];
		for (int g=0; g<band.section.length; g++)
		{
			printControls(report, tableIndex, bandIndex, g, dataHidden, graphDataPoint);
		}
	}

	/**
	 * Re-runs every lookup statement of the table for the current record. Each statement's
	 * parameter is bound to its key column container, so re-executing picks up the new key. A
	 * match fills the value containers through their column bindings; no match sets every
	 * container in the chain to null.
	 */
	protected static void readLookupValues(DroidDBReport report, DroidDBReport.DroidDBReportTable table)
		throws DroidDBExceptionConversionError
	{
		/* must loop through all lookup statements */
		for (DroidDBReport.DroidDBReportLookupInfo lookupInfo : table.lookupInfo)
		{
			/* execute statement */
			lookupInfo.statement.freeStmt(0);
			// Each statement is released with freeStmt(0) and executed again for every record, as
			// runQuery does for table statements.
			lookupInfo.statement.execute();

			/* fetch record */
			if (!lookupInfo.statement.fetch())
			{
				/* put in NULLs */
				for (DroidDBReport.DroidDBReportControlLookup controlLookup = lookupInfo.lookupControl;
				     controlLookup != null;
					 controlLookup = controlLookup.nextLookupControl)
				{
					controlLookup.container.setValue(null);
				}
			}
		}
	}

	/**
	 * Opens a table's result and pre-reads the first row, setting recordAlreadyRead so that the
	 * next readRecord hands this row over without fetching. Column 0 acts as a record counter: 1.0
	 * after the first row and 0 when there are none. Table 0 has no statement and is simply marked
	 * as exhausted. An empty result nulls every data and lookup value and returns false.
	 */
	protected static boolean runQuery(DroidDBReport report, int tableIndex)
		throws DroidDBExceptionConversionError
	{
		boolean recordAvail ;
		DroidDBReport.DroidDBReportTable table;

		recordAvail = false;

		table = report.table[tableIndex];
		if (tableIndex == 0)
		{
			table.noMoreRecords = true;
			table.recordAlreadyRead = false;

			/* the record count */
			table.column[0].container.setValue(new DroidDBValue(report.form, Double.valueOf(0)));
		}
		else
		{
			/* execute statement */
			table.statement.freeStmt(0);
			table.statement.execute();

			/* fetch record */
			if (!table.statement.fetch())
			{
				/* put in NULLs */
				table.noMoreRecords = true;
				table.recordAlreadyRead = false;

				/* the record count */
				table.column[0].container.setValue(new DroidDBValue(report.form, Double.valueOf(0.0)));

				/* skip first column, as that contains the recordCount */
				boolean firstTime = true;
				for (DroidDBReport.DroidDBReportColumn column : table.column)
				{
					if (firstTime)
						firstTime = false;
					else
						column.container.setValue(null);
				}

				/* put in NULLs in lookup columns */
				for (DroidDBReport.DroidDBReportLookupInfo lookupInfo : table.lookupInfo)
				{
					for (DroidDBReport.DroidDBReportControlLookup controlLookup = lookupInfo.lookupControl;
						 controlLookup != null;
						 controlLookup = controlLookup.nextLookupControl)
					{
						controlLookup.container.setValue(null);
					}
				}

				/* we can return already as recordAvail is already set to false */
				return recordAvail;
			}

			/* the record count */
			table.column[0].container.setValue(new DroidDBValue(report.form, Double.valueOf(1.0)));

			/* must loop through all lookup statements */
			readLookupValues(report, table);

			// This state pair tells readRecord that one unread row is already in the containers.
			table.noMoreRecords = false;
			table.recordAlreadyRead = true;

			recordAvail = true;
		}

		return recordAvail;
	}

	/* move to the next record of the table; returns false when there are no more records */
	protected static boolean readRecord(DroidDBReport report, int tableIndex)
		throws DroidDBExceptionConversionError
	{
		// Moves to the next record. The first call after runQuery returns the pre-read row, and
		// later calls fetch and add one to the counter in column 0, giving 1, 2, 3. At the end,
		// values are nulled except for table 1, whose last row stays in place for bands printed
		// after its loop. Returns false once noMoreRecords is set, until runQuery starts the table
		// again.
		boolean recordAvail ;
		DroidDBReport.DroidDBReportTable table;
		double recordCount;

		recordAvail = false;

		table = report.table[tableIndex];
		if (!table.noMoreRecords)
		{
			if (table.recordAlreadyRead)
			{
				table.recordAlreadyRead = false;
			}
			else
			{
				/* fetch record */
				if (!table.statement.fetch())
				{
					/* put in NULLs */
					table.noMoreRecords = true;

					/* skip first column, as that contains the recordCount */
					boolean firstTime = true;
					for (DroidDBReport.DroidDBReportColumn column : table.column)
					{
						if (firstTime)
							firstTime = false;
						else
						{
							/* values of table 1 are kept */
							if (tableIndex != 1)
								column.container.setValue(null);
						}
					}

					/* put in NULLs */
					for (DroidDBReport.DroidDBReportLookupInfo lookupInfo : table.lookupInfo)
					{
						for (DroidDBReport.DroidDBReportControlLookup controlLookup = lookupInfo.lookupControl;
							 controlLookup != null;
							 controlLookup = controlLookup.nextLookupControl)
						{
							/* lookup values of table 1 are kept */
							if (tableIndex != 1)
								controlLookup.container.setValue(null);
						}
					}

					/* we can return already as recordAvail is already set to false */
					return recordAvail;
				}

				/* the record count */
				recordCount = table.column[0].container.getValue().getDouble();
				// The counter is read with getDouble, so it relies on runQuery having stored a
				// value in column 0.
				recordCount++;
				table.column[0].container.setValue(new DroidDBValue(report.form, Double.valueOf(recordCount)));

				/* must loop through all lookup statements */
				readLookupValues(report, table);
			}

			recordAvail = true;
		}

		return recordAvail;
	}

	/* add the current record of tableValues to the aggregates of table */
	protected static void addToAggregates(DroidDBReport report, int tableIndex, int tableValuesIndex)
		throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionDivisionByZero, DroidDBExceptionBadScalarArgument, ParseException
	{
		// Adds the current record of tableValuesIndex to the aggregates of tableIndex.
		// printRecords calls it for the table and then for each ancestor. Column aggregates count
		// only records of the table they name. Expression aggregates are evaluated when their
		// trigger table is the one that produced the record.
		DroidDBReport.DroidDBReportTable table, tableValues;
		DroidDBReport.DroidDBReportControlCalculated control;
		DroidDBReport.DroidDBReportBand band;
		DroidDBReport.DroidDBReportSection section;
		DroidDBReport.DroidDBReportColumn column;
		DroidDBValue value;
		short number, number2;

		table = report.table[tableIndex];

		tableValues = report.table[tableValuesIndex];

		for (DroidDBReport.DroidDBReportAggregate aggregate : table.aggregate)
		{
			if (aggregate.columnAggregate)
			{
				/* from readRecord: tableValues, not any parent! */
				if (aggregate.tableIndex == tableValuesIndex)
				{
					/* special recordCount */
					if (aggregate.columnIndex == 0)
					{
						aggregate.justReset = false;
						// Column 0 counts records: after three records the sum is 3, max follows
						// the sum, and min stays 1.
						aggregate.valueSum = aggregate.valueSum+1;
						aggregate.valueMin = 1;
						aggregate.valueMax = aggregate.valueSum;
					}
					else
					{
						column = tableValues.column[aggregate.columnIndex];
						value = column.container.getValue();
						if (value != null)
						{
							// For booleans the sum becomes 1.0 once any true value is seen; it is
							// not a count of true values.
							if (column.datatype != DroidDBEnumDatatype.BOOLEAN)
								aggregate.valueSum += value.getDouble();
							else
							{
								if (value.getDouble() != 0.0)
									aggregate.valueSum = 1.0;
							}

							// justReset is set by printRecords when totals restart. The first
							// non-null value then seeds both min and max, so 0.0 from the reset
							// never wins a comparison.
							if (aggregate.justReset)
							{
								aggregate.justReset = false;
								if (column.datatype != DroidDBEnumDatatype.BOOLEAN)
								{
									aggregate.valueMin = value.getDouble();
									aggregate.valueMax = value.getDouble();
								}
								else
								{
									if (value.getDouble() != 0.0)
									{
										aggregate.valueMin = 1.0;
										aggregate.valueMax = 1.0;
									}
									else
									{
										aggregate.valueMin = 0.0;
										aggregate.valueMax = 0.0;
									}
								}
							}
							else
							{
								if (column.datatype != DroidDBEnumDatatype.BOOLEAN)
								{
									if (aggregate.valueMin > value.getDouble())
										aggregate.valueMin = value.getDouble();
									if (aggregate.valueMax < value.getDouble())
										aggregate.valueMax = value.getDouble();
								}
								else
								{
									// Booleans only move the range: a true raises max to 1, a
									// false lowers min to 0.
									if (value.getDouble() != 0.0)
										aggregate.valueMax = 1.0;
									else
										aggregate.valueMin = 0.0;
								}
							}
						}
					}
				}
			}
			else
			{
				if (aggregate.tableTriggerIndex == tableValuesIndex)
				{
					band = table.band[aggregate.bandIndex];
					section = band.section[aggregate.sectionIndex];
					control = (DroidDBReport.DroidDBReportControlCalculated)section.control[aggregate.controlIndex];

					// Format arguments are chosen by the control's datatype, the same way as in
					// printRecords' group-by evaluation.
					switch (control.datatype)
					{
						case INTEGER:
						case DOUBLE:
							number = control.format;
							number2 = 3;
							break;
						case STRING:
							number = 0;
							number2 = 3;
							break;
						case DATETIME:
							number = 0;
							number2 = control.format;
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Datatype not supported");
					}

					try
					{
						// Evaluated without an aggregate array, so COUNT and LINENUM inside the
						// sub-expression throw "Nested aggregates not supported". A null date
						// skips the record; a division by zero propagates to the caller.
						value = evaluateExpression(report, null, control.stringSpace, control.expression, aggregate.expressionIndex, false, number, number2);
					}
					catch (DroidDBExceptionNullDate e)
					{
						value = null;
					}

					if (value != null)
					{
						// A string result is turned into a number before it is summed. The first
						// value's type is stored in aggregate.datatype, which evaluate uses to
						// convert SUM, MIN and MAX results back.
						if (value.getDatatype() == DroidDBEnumDatatype.STRING)
							value.convertStringToNumber();

						aggregate.valueSum += value.getDouble();
						if (aggregate.justReset)
						{
							aggregate.justReset = false;
							aggregate.datatype = value.getDatatype();
							aggregate.valueMin = value.getDouble();
							aggregate.valueMax = value.getDouble();
						}
						else
						{
							if (aggregate.valueMin > value.getDouble())
								aggregate.valueMin = value.getDouble();
							if (aggregate.valueMax < value.getDouble())
								aggregate.valueMax = value.getDouble();
						}
					}
				}
			}

		}

	}

	/**
	 * Prints all records of one table, and after it each following sibling table that shares its
	 * superTableIndex, via the outer loop. For each record it evaluates the group value, prints
	 * the header on the first record, prints the group band on a change, runs the child query,
	 * updates aggregates, prints the detail band and recurses into the child. The caller must have
	 * called runQuery for tableIndex first, as run, the child step and the sibling search all do.
	 */
	protected static void printRecords(DroidDBReport report, int tableIndex)
		throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, IOException, DroidDBExceptionBadScalarArgument, ParseException
	{
		int h;
		DroidDBReport.DroidDBReportTable table;
		boolean firstTime, recordFound, groupChanged, recordAvail;
		DroidDBValue valueGroupBy ;
		DroidDBReport.DroidDBReportBand band;
		DroidDBReport.DroidDBReportSection section;
		DroidDBReport.DroidDBReportControlCalculated control;
		short number, number2;

		while (true)
		{
			table = report.table[tableIndex];

			/* reset all aggregates of the table */
			for (DroidDBReport.DroidDBReportAggregate aggregate : table.aggregate)
			{
				// Every table's totals restart for each run of its records, which also covers each
				// new sibling table.
				aggregate.justReset = true;
				aggregate.datatype = DroidDBEnumDatatype.NONE;
				aggregate.valueSum = 0.0;
				aggregate.valueMin = 0.0;
				aggregate.valueMax = 0.0;
			}

			firstTime = true ;
			while (true)
			{
				// The first call returns the row runQuery pre-read.
				recordFound = readRecord(report, tableIndex);

				/* if no more records ***********************************************************
				 */
				if (!recordFound)
				{
					/* header */
					if (firstTime)
					{
						// An empty table still prints its header, unless
						// noHeaderAndFooterIfNoRecords is set. When records exist, the header is
						// printed at 1635 instead.
						if (!table.noHeaderAndFooterIfNoRecords)
							printBand(report, tableIndex, 0, false);
					}

					// The group band is printed once more after the last record to close the final
					// group, and its totals are then reset.
					if (!firstTime && table.groupByActive)
					{
						/* group */
						printBand(report, tableIndex, 2, table.groupByHidden);

						/* reset the group aggregates */
						for (DroidDBReport.DroidDBReportAggregate aggregate2 : table.aggregate)
						{
							if (aggregate2.bandIndex == BAND_GROUPBY)
							{
								aggregate2.justReset = true;
								aggregate2.datatype = DroidDBEnumDatatype.NONE;
								aggregate2.valueSum = 0.0;
								aggregate2.valueMin = 0.0;
								aggregate2.valueMax = 0.0;
							}
						}
					}

					/* footer */
					if (!firstTime || !table.noHeaderAndFooterIfNoRecords)
						printBand(report, tableIndex, 3, false);

					/* page footer */
					if (tableIndex == 1)
						if (firstTime || !report.oneRecordPerPage)
							printBand(report, 0, 3, false);

					/* get next table to run */
					/* skip empty tables that print no header and footer */
					recordFound = false ;
					// Finds the next sibling that will print. A sibling with no rows still counts
					// unless it hides header and footer when empty, in which case the search goes
					// on. A superTableIndex of -1 ends the search at once, and printRecords
					// returns.
					while (!recordFound)
					{
						h = table.superTableIndex;
						if (h == -1)
						{
							/* no sibling tables */
							tableIndex = report.table.length;
							break;
						}

						tableIndex++;
						// Siblings are the later tables with the same superTableIndex, scanned
						// forward in array order.
						while (tableIndex < report.table.length)
						{
							if (report.table[tableIndex].superTableIndex == table.superTableIndex)
								break;

							tableIndex++;
						}

						if (tableIndex == report.table.length)
						{
							/* no more sibling tables */
							break ;
						}

						recordFound = runQuery(report, tableIndex);
						if (!recordFound)
						{
							if (report.table[tableIndex].noHeaderAndFooterIfNoRecords)
								recordFound = false;
							else
								recordFound = true;
						}
					}

					// Breaking to the outer loop restarts it for the sibling, resetting its
					// aggregates first.
					if (tableIndex != report.table.length)
					{
						/* print the next sibling table */
						break;
					}
					else
					/* all tables have been handled, back to higher level */
					{
						return ;
					}
				}

				/* if group by has been specified and there is a change of group values *********************
				 */
				groupChanged = false ;
				// The group expression is control 0 of section 0 in band 2. An evaluation error
				// makes the group value null.
				if (table.groupByActive)
				{
					band = table.band[2];
					section = band.section[0];
					control = (DroidDBReport.DroidDBReportControlCalculated)section.control[0];

					switch (control.datatype)
					{
						case INTEGER:
						case DOUBLE:
							number = control.format;
							number2 = 3;
							break;
						case STRING:
							number = 0;
							number2 = 3;
							break;
						case DATETIME:
							number = 0;
							number2 = control.format;
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Datatype not supported");
					}

					try
					{
						valueGroupBy = evaluateExpression(report, table.aggregate, control.stringSpace, control.expression, false, number, number2);
						if (valueGroupBy != null)
							valueGroupBy.convertToDatatype(control.datatype);
					}
					catch (DroidDBExceptionDivisionByZero e)
					{
						valueGroupBy = null;
					}
					catch (DroidDBExceptionNullDate e)
					{
						valueGroupBy = null;
					}

					if (firstTime)
					{
						groupChanged = true;

						table.groupByValue = valueGroupBy;
					}
					else
					{
						// Any nonzero result of DroidDBValue.compare counts as a new group.
						if (DroidDBValue.compare(table.groupByValue, valueGroupBy) != 0)
						{
							groupChanged = true;
						}
					}
				}
				else
					valueGroupBy = null;

				/* header */
				if (firstTime)
				{
					// The header is printed after the group value is computed but before the group
					// band.
					printBand(report, tableIndex, 0, false);
				}

				/* now we have record in buffer, which can be new group *****************
				 */
				if (groupChanged)
				{
					// The group band is printed before this record is added to the totals and
					// before groupByValue is updated, so the group totals it shows cover only the
					// earlier records. They are then reset for the new group.
					printBand(report, tableIndex, 2, table.groupByHidden);

					/* reset the group aggregates */
					for (DroidDBReport.DroidDBReportAggregate aggregate : table.aggregate)
					{
						if (aggregate.bandIndex == BAND_GROUPBY)
						{
							aggregate.justReset = true;
							aggregate.datatype = DroidDBEnumDatatype.NONE;
							aggregate.valueSum = 0.0;
							aggregate.valueMin = 0.0;
							aggregate.valueMax = 0.0;
						}
					}

					table.groupByValue = valueGroupBy;
				}

				/* run the query of the child table, if any */
				recordAvail = true;
				// The child query runs before the detail band. When the child, meaning the next
				// table whose superTableIndex is this table, has no rows, the detail band is
				// skipped unless showDetailEvenIfNoChildren is set. Without a child, recordAvail
				// stays true.
				if (tableIndex+1 < report.table.length)
				{
					if (report.table[tableIndex+1].superTableIndex == tableIndex)
					{
						recordAvail = runQuery(report, tableIndex+1);
					}
				}

				if (recordAvail || table.showDetailEvenIfNoChildren)
				{
					/* ONE RECORD PER PAGE: start a new page for each further record */
					if (tableIndex == 1 && report.oneRecordPerPage && !firstTime)
					{
						report.newPage = true;
						printBand(report, 0, 0, false);
					}

					/* add the record to the aggregates of this table and all its parent tables */
					h = tableIndex;
					// Walks up the superTableIndex chain. A record of table 3 whose parent is
					// table 1 is added to table 3's and then table 1's aggregates, stopping at -1.
					while (h != -1)
					{
						addToAggregates(report, h, tableIndex);

						h = report.table[h].superTableIndex;
					}

					/* detail */
					printBand(report, tableIndex, 1, false);

					/* run if any children */
					if (tableIndex+1 < report.table.length)
					{
						if (report.table[tableIndex+1].superTableIndex == tableIndex)
						{
							// The recursion reuses the row that runQuery has already pre-read for
							// the child.
							printRecords(report, tableIndex+1);
						}
					}
				}

				/* ONE RECORD PER PAGE
				 */
				if (tableIndex == 1)
					if (report.oneRecordPerPage)
					{
						printBand(report, 0, 3, false);
					}

				firstTime = false ;
			}
		}
	}

	/**
	 * Builds the filter text for one table's statement and prepares it. A child table filters on
	 * its link column equal to a parameter, plus its conditions in parentheses. Table 1 with an
	 * oid is limited to that OID of the form's table, or to no rows for any other table. Table 1
	 * without an oid uses its conditions alone. Result columns and parameters are then bound to
	 * the report's containers.
	 */
	protected static void sqlLocalPrepare(DroidDBReport report, int currentTableIdx, String identifierQuoteCharacter, int oid) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		String sql, orderBy;
		short colIdx, condIdx, paramIdx;
		DroidDBReportTable table, prevTable;
		DroidDBReportColumn column, prevColumn;
		DroidDBReportCondition condition;
		StringBuilder statement;
		
		table = report.table[currentTableIdx];
		table.statement = report.connection.allocStmt();
		
		// Column 0 is the record counter and is not selected, so the arrays are shifted by one.
		String columns[] = new String[table.column.length - 1];
		DroidDBEnumDatatype datatypes[] = new DroidDBEnumDatatype[table.column.length - 1];

		for (colIdx = 1; colIdx < table.column.length; colIdx++) {
			column = table.column[colIdx];
			if (column.columnName.length() != 0) {
				columns[colIdx - 1] = identifierQuoteCharacter + column.columnName + identifierQuoteCharacter;
				datatypes[colIdx - 1] = column.datatype;
			} else {
				// Columns without a name select a constant
				columns[colIdx - 1] = "0";
				datatypes[colIdx - 1] = DroidDBEnumDatatype.INTEGER;
			}
		}

		paramIdx = 0;
		statement = new StringBuilder();
        // Example for a child linked on CustID with an AND pair of conditions and quote character
        // '"': "CustID" = ? and ("Status" = ? and "Amount" > ?), with paramIdx 3.
        if (currentTableIdx != 1) {
        	column = table.column[table.linkToSuperTableIndex];
			statement.append(identifierQuoteCharacter);
			statement.append(column.columnName);
			statement.append(identifierQuoteCharacter);
			statement.append(" = ?");
			paramIdx = 1;
			// The parentheses keep the link test applying to every alternative when the conditions
			// are joined with or.
			if (table.condition.length != 0) {
				for (condIdx = 0; condIdx < table.condition.length; condIdx++) {
					condition = table.condition[condIdx];
					if (condIdx == 0)
						statement.append(" and (");
					else if (table.andOperator)
						statement.append(" and ");
					else
						statement.append(" or ");
					
					column = table.column[condition.columnIndex];
					statement.append(identifierQuoteCharacter);
					statement.append(column.columnName);
					statement.append(identifierQuoteCharacter);
					statement.append(" ");
					// Operator codes match OP_EQUAL to OP_CONTAINS. 16 becomes like, whose value
					// is wrapped in % further down.
					switch (condition.operator) {
						case 10:
							statement.append("=");
							break;
						case 11:
							statement.append("<>");
							break;
						case 12:
							statement.append("<");
							break;
						case 13:
							statement.append(">");
							break;
						case 14:
							statement.append("<=");
							break;
						case 15:
							statement.append(">=");
							break;
						case 16:
							statement.append("like");
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Unknown operator in condition");

					}
					statement.append(" ?");
					paramIdx++;
				}		        		        
				statement.append(")");
			}
		} else if (oid != 0) {
			if (table.tableName.equalsIgnoreCase(report.form.getTableName())) {
				statement.append(identifierQuoteCharacter);
				statement.append("OID");
				statement.append(identifierQuoteCharacter);
				statement.append(" = ");
				// The oid is written into the text as a number, so paramIdx stays 0 and no
				// conditions are bound.
				statement.append(oid);
			} else {
				// Always-false condition so the table yields no rows
				statement.append("0 = 1");
			}
		} else {
			// Table 1 without an oid has no link parameter, so its conditions are numbered from
			// parameter 1 and need no parentheses.
			for(condIdx = 0; condIdx < table.condition.length; condIdx++) {
				condition = table.condition[condIdx];
				if (condIdx != 0)
					if (table.andOperator)
						statement.append(" and ");
					else
						statement.append(" or ");

				column = table.column[condition.columnIndex];
			statement.append(identifierQuoteCharacter);
			statement.append(column.columnName);
			statement.append(identifierQuoteCharacter);
				statement.append(" ");
				switch (condition.operator) {
					case 10:
						statement.append("=");
						break;
					case 11:
						statement.append("<>");
						break;
					case 12:
						statement.append("<");
						break;
					case 13:
						statement.append(">");
						break;
					case 14:
						statement.append("<=");
						break;
					case 15:
						statement.append(">=");
						break;
					case 16:
						statement.append("like");
						break;
					default:
						throw new DroidDBExceptionNotImplemented("Unknown operator in condition");

				}
				statement.append(" ?");
				paramIdx++;
			}
		}
		sql = statement.toString();

		// There is no order by when no sort column is set, or for the single-row OID case.
		if ((table.sortColumnIndex == -1) || ((currentTableIdx == 1) && (oid != 0)))
			orderBy = null;
		else
			orderBy = table.column[table.sortColumnIndex].columnName;
		
		// prepare receives the table name, quoted column list, datatypes, filter text, parameter
		// count and order column separately.
		table.statement.prepare(table.tableName, columns, datatypes,
									sql, paramIdx, orderBy);
		
		for (colIdx = 1; colIdx < table.column.length; colIdx++) {
			column = table.column[colIdx];
			// Report column colIdx receives result column colIdx, matching the select list shifted
			// past the counter.
			table.statement.bindColumn(colIdx, column.container);
		}
		
        // Parameter 1 of a child statement is the parent's link column container, so every execute
        // in runQuery uses the parent's current row.
        if (currentTableIdx != 1) {
        	prevTable = report.table[table.superTableIndex];
        	prevColumn = prevTable.column[table.linkFromSuperTableIndex];
			table.statement.bindParameter((short) 1, prevColumn.container);
		}

		// A like on a string column searches for the value anywhere: "ab" becomes "%ab%", and a
		// null value becomes "%%". Condition parameters start at 2 for child tables and at 1 for
		// table 1. The values come from generateVariables, which run calls before this.
		if ((oid == 0) || (currentTableIdx != 1)) {
			for (condIdx = 0; condIdx < table.condition.length; condIdx++) {
				condition = table.condition[condIdx];
				column = table.column[condition.columnIndex];
				if ((column.datatype == DroidDBEnumDatatype.STRING) && (condition.operator == 16)) {
					if (condition.value != null)
						condition.container.setValue(new DroidDBValue(report.form, new String("%" + condition.value.getString() + "%")));
					else
						condition.container.setValue(new DroidDBValue(report.form, new String("%%")));
				} else
					condition.container.setValue(condition.value);
				table.statement.bindParameter((short) ((currentTableIdx != 1 ? 2 : 1) + condIdx), condition.container);
			}
		}
	}

	/**
	 * Does the same job as sqlLocalPrepare for the mEnableCe back end. It builds a table
	 * definition that holds only named columns with ids 1 to n, records each column's position in
	 * mEnableCeColumnIndex, and passes the filter as property-id and operator arrays instead of
	 * text.
	 */
	protected static void mEnableCePrepare(DroidDBReport report, int currentTableIdx, String identifierQuoteCharacter, int oid) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		DroidDBReportTable table = report.table[currentTableIdx];
		table.statement = report.connection.allocStmt();

		DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe = new DroidDBmEnableCe.DroidDBCeTableDefinition(table.tableName, table.column.length - 1);		

		DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[table.column.length] ;
		datatypes[0] = DroidDBEnumDatatype.INTEGER;
		int numColumns = 1;
		for (int m = 1; m< table.column.length; m++) {
			DroidDBReportColumn column = table.column[m];
			// Unnamed columns are left out of the definition and its column count is reduced. The
			// binding loop below skips columns whose mEnableCeColumnIndex is -1.
			if (column.columnName.length() == 0) {
				tableDefCe.columnCount--;
			} else {
				tableDefCe.column[numColumns - 1].columnName = column.columnName;
				tableDefCe.column[numColumns - 1].datatype = DroidDBmEnableCeTable.datatypeToCeType(column.datatype);
				// Example: columns [counter, A, unnamed, B] give A id 1 and B id 2, and datatypes
				// [INTEGER, type of A, type of B, null].
				tableDefCe.column[numColumns - 1].id = (short) numColumns; 
				column.mEnableCeColumnIndex = numColumns;
				datatypes[numColumns] = column.datatype;
				numColumns++;
			}
		}

		int[] criteria_propid = null;
		short[] criteria_operator = null;
		int numCriteria  = 0;
		short numParams = 0;
		boolean andOperator = false;
		boolean addRestriction =false;
		boolean emptyResult = false;
		// A child table lists its conditions at positions 0 to n-1 and its link criterion at
		// position n with operator 10. numParams counts the link plus the conditions.
		if (currentTableIdx != 1) {
			numCriteria = table.condition.length;
			criteria_propid = new int[numCriteria + 1];
			criteria_operator = new short[numCriteria + 1];
			addRestriction = true;
		
			// The link to the super table is kept after the conditions
			criteria_propid[numCriteria] = DroidDBmEnableCeTable.getCePropid(tableDefCe, table.column[table.linkToSuperTableIndex].columnName);
			criteria_operator[numCriteria] = 10;
			numParams = 1;

			andOperator = table.andOperator;
			for(int n = 0; n < table.condition.length; n++) {
				DroidDBReportCondition condition = table.condition[n];
				
				criteria_propid[n] = DroidDBmEnableCeTable.getCePropid(tableDefCe, table.column[condition.columnIndex].columnName);
				criteria_operator[n] = condition.operator;
				numParams++;
			}

		} else if (oid == 0) {
			numCriteria = table.condition.length;
			criteria_propid = new int[numCriteria];
			criteria_operator = new short[numCriteria];
			addRestriction = false;

			andOperator = table.andOperator;
			for(int n = 0; n < table.condition.length; n++) {
				DroidDBReportCondition condition = table.condition[n];
					criteria_propid[n] = DroidDBmEnableCeTable.getCePropid(tableDefCe, table.column[condition.columnIndex].columnName);
					criteria_operator[n] = condition.operator;
					numParams++;
			}
		} else {
			// With an oid, only the form's own table can return a row; any other table is prepared
			// for an empty result, like the "0 = 1" text in sqlLocalPrepare.
			if (table.tableName.equalsIgnoreCase(report.form.getTableName()))
				emptyResult= false;
			else
				emptyResult = true;
			
		}

		String orderBy;
		if ((table.sortColumnIndex == -1) || ((currentTableIdx == 1) && (oid != 0)))
			orderBy = null;
		else
			orderBy = table.column[table.sortColumnIndex].columnName;

		// The oid case uses a separate prepare overload that takes the oid directly.
		if ((currentTableIdx != 1) || (oid ==0))
			table.statement.prepare(table, tableDefCe, datatypes, numCriteria, criteria_propid, criteria_operator, andOperator, addRestriction, 
					numParams, orderBy);
		else 
			table.statement.prepare(table, tableDefCe, datatypes, oid, emptyResult);			
		
		for (int m = 1; m< table.column.length; m++) {
			DroidDBReportColumn column = table.column[m];
			// Binding uses the report column index m, not the definition id.
			if (column.mEnableCeColumnIndex != -1)
				table.statement.bindColumn((short) m, column.container);
		}
		
        if (currentTableIdx != 1) {
        	DroidDBReportTable prevTable = report.table[table.superTableIndex];
        	DroidDBReportColumn prevColumn = prevTable.column[table.linkFromSuperTableIndex];
			table.statement.bindParameter((short) 1, prevColumn.container);
		}

		// Condition parameters and like wrapping follow the same numbering as in sqlLocalPrepare.
		if ((oid == 0) || (currentTableIdx != 1)) {
			for (int n = 0; n< table.condition.length; n++) {
				DroidDBReportCondition condition = table.condition[n];
				DroidDBReportColumn column = table.column[condition.columnIndex];
				if ((column.datatype == DroidDBEnumDatatype.STRING) && (condition.operator == 16)) {
					if (condition.value != null)
						condition.container.setValue(new DroidDBValue(report.form, new String("%" + condition.value.getString() + "%")));
					else
						condition.container.setValue(new DroidDBValue(report.form, new String("%%")));
				} else
					condition.container.setValue(condition.value);
				table.statement.bindParameter((short) ((currentTableIdx != 1 ? 2 : 1) + n), condition.container);
			}
		}
	}
	
	/**
	 * Frees every table and lookup statement and drops the lookup lists. run clears databaseOpened
	 * right after calling this, so its finally block does not call it again.
	 */
	protected static void closeDatabase(DroidDBReport report) {
		for (DroidDBReportTable table : report.table) {
			if (table.statement != null) {
				if (table != report.table[0])
					table.statement.freeStmt(3);
				table.statement.freeStmt(2);
				table.statement.freeStmt(0);
				table.statement.freeStmt(1);
				
				table.statement = null;
			}
			
			for (DroidDBReportLookupInfo lookupInfo : table.lookupInfo) {
				if (lookupInfo.statement != null) {
					lookupInfo.statement.freeStmt(3);
					lookupInfo.statement.freeStmt(2);
					lookupInfo.statement.freeStmt(0);
					lookupInfo.statement.freeStmt(1);
				
					lookupInfo.statement = null;
				}
			}
			table.lookupInfo = null;
		}
	}

	/**
	 * Groups lookup controls that share key table, local key column, remote table and remote key
	 * column (names compared without case), so each group runs one statement returning several
	 * values. A group's controls form a list linked through nextLookupControl, and each gets a
	 * fresh container bound to a result column in list order. Parameter 1 is the key column's
	 * container, so readLookupValues only needs to re-execute.
	 */
	protected static void openLookupDatabases(DroidDBReport report, String identifierQuoteCharacter) {
		// Initialize the lookup objects
		for(DroidDBReportTable table : report.table) {
			table.lookupInfo = new ArrayList<DroidDBReportLookupInfo>();
		}

		// Join the lookup objects on the source table/key combination
    	for(DroidDBReportTable table : report.table) 
			for(DroidDBReportBand band : table.band) 
				for(DroidDBReportSection section : band.section) 
					for(DroidDBReportControl control : section.control) 
						if (control.controlType == CONTROL_LOOKUP) {
							DroidDBReportControlLookup lookupControl = (DroidDBReportControlLookup)control;
							DroidDBReportTable searchTable;

							// A group is kept on the table that owns the local key column, which
							// is the table whose records drive the lookup.
							searchTable = report.table[lookupControl.localKeyTableIndex];
							int numLookup = searchTable.lookupInfo == null ? 0 : searchTable.lookupInfo.size();
							int i;
							for (i = 0; i < numLookup; i++) {
								DroidDBReportControlLookup tmp = searchTable.lookupInfo.get(i).lookupControl;
								if ((tmp.localKeyColumnIndex == lookupControl.localKeyColumnIndex) &&
									tmp.remoteTableName.equalsIgnoreCase(lookupControl.remoteTableName) &&
									tmp.remoteKeyColumnName.equalsIgnoreCase(lookupControl.remoteKeyColumnName)) 
									break;
							}
							
							DroidDBReportLookupInfo lookupInfo;
							if (i >= numLookup) {
								lookupInfo = new DroidDBReportLookupInfo();
								searchTable.lookupInfo.add(lookupInfo);
								lookupInfo.lookupControl = null;
								lookupInfo.statement = null;
							} else 
								lookupInfo = searchTable.lookupInfo.get(i);
								
							// New controls are put at the front: adding A, B, C gives the list C,
							// B, A, and result columns are selected and bound in that order.
							lookupControl.nextLookupControl = lookupInfo.lookupControl;
							lookupInfo.lookupControl = lookupControl;
							lookupControl.container = new DroidDBValueContainer();
						}
		
		// Prepare the statements
    	for(DroidDBReportTable tableKey : report.table) 
			for(DroidDBReportLookupInfo lookupInfo : tableKey.lookupInfo) {
				int numColumns = 0;
				DroidDBReportControlLookup lookupControl = lookupInfo.lookupControl;
				while (lookupControl != null) {
					numColumns++;
					lookupControl = lookupControl.nextLookupControl;
				}

				// The mEnableCe back end, when present, takes the property-id route; otherwise a
				// filter text is prepared.
				DroidDBmEnableCe mEnableCe = report.form.getDatabase().getmEnableCe();
				if (mEnableCe == null) {
					String[] columns = new String[numColumns];
					DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[numColumns];
					// Create the select statement
					int i = 0;
					lookupControl = lookupInfo.lookupControl;

					while (lookupControl != null) {
						// The plain path selects the remote value columns filtered by "key = ?"
						// with one parameter.
						columns[i] = identifierQuoteCharacter + lookupControl.remoteValueColumnName + identifierQuoteCharacter;
						datatypes[i++] = lookupControl.remoteValueDatatype;
						lookupControl = lookupControl.nextLookupControl;
					}
		
					lookupControl = lookupInfo.lookupControl;
					StringBuilder statement = new StringBuilder();
					statement.append(identifierQuoteCharacter);
					statement.append(lookupControl.remoteKeyColumnName);
					statement.append(identifierQuoteCharacter);
					statement.append(" = ?");
					String sCurLookup = statement.toString();
		
					lookupInfo.statement = report.connection.allocStmt();
					lookupInfo.statement.prepare(lookupControl.remoteTableName, columns, datatypes, sCurLookup, (short) 1, null);
				} else {
					lookupControl = lookupInfo.lookupControl;
					String remoteKeyColumnName = lookupControl.remoteKeyColumnName;
					// The remote key's type is taken from the local key column it is compared
					// with.
					DroidDBEnumDatatype remoteKeyDatatype = tableKey.column[lookupControl.localKeyColumnIndex].datatype;

					DroidDBmEnableCe.DroidDBCeTableDefinition lookupTableDefCe = new DroidDBmEnableCe.DroidDBCeTableDefinition(lookupControl.remoteTableName, numColumns + 1);		

					// Slot 0 holds INTEGER, then one slot per value column, plus one spare slot
					// for a key column that may be added.
					DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[numColumns + 1 + 1] ;
					datatypes[0] = DroidDBEnumDatatype.INTEGER;
					lookupControl = lookupInfo.lookupControl;
					int numRealColumns = 0;
					int remoteKeyPropid  = 0;
					while (lookupControl != null) {
						lookupTableDefCe.column[numRealColumns].columnName = lookupControl.remoteValueColumnName;
						lookupTableDefCe.column[numRealColumns].datatype = DroidDBmEnableCeTable.datatypeToCeType(lookupControl.remoteValueDatatype);
						lookupTableDefCe.column[numRealColumns].id = (short) (numRealColumns + 1); 

						// When a value column is itself the remote key, its property id is reused
						// for the filter.
						if (lookupControl.remoteValueColumnName.equalsIgnoreCase(remoteKeyColumnName)) 
							remoteKeyPropid = DroidDBmEnableCeTable.getCePropid(lookupTableDefCe.column[numRealColumns].datatype, lookupTableDefCe.column[numRealColumns].id);
						datatypes[numRealColumns + 1] = lookupControl.remoteValueDatatype;
						numRealColumns++;
						lookupControl = lookupControl.nextLookupControl;
					}
					
					// The key column is added when none of the value columns is the key
					if (remoteKeyPropid == 0) {
						lookupTableDefCe.column[numRealColumns].columnName = remoteKeyColumnName;
						lookupTableDefCe.column[numRealColumns].datatype = DroidDBmEnableCeTable.datatypeToCeType(remoteKeyDatatype);
						lookupTableDefCe.column[numRealColumns].id = (short) (numRealColumns + 1); 

						remoteKeyPropid = DroidDBmEnableCeTable.getCePropid(lookupTableDefCe.column[numRealColumns].datatype, lookupTableDefCe.column[numRealColumns].id);
						datatypes[numRealColumns + 1] = remoteKeyDatatype;
						numColumns++;
					} else	
						lookupTableDefCe.columnCount--;
					
					// A DroidDBReportTable built only to describe the result columns to prepare:
					// column 0 has index -1 and columns 1 to numColumns map to positions 1 to
					// numColumns.
					DroidDBReportTable lookupTable = new DroidDBReportTable();

					lookupTable.column = new DroidDBReportColumn[numColumns + 1];
					lookupTable.column[0] = new DroidDBReportColumn();
					lookupTable.column[0].mEnableCeColumnIndex = -1;
					for (int i = 1; i < numColumns + 1; i++) {
						lookupTable.column[i] = new DroidDBReportColumn();
						lookupTable.column[i].mEnableCeColumnIndex = i;
					}
		
					lookupInfo.statement = report.connection.allocStmt();
					// The only criterion is key equal (10) to parameter 1.
					int[] criteria_propid = { remoteKeyPropid};
					short[] criteria_operator = { 10};
					lookupInfo.statement.prepare(lookupTable, lookupTableDefCe, datatypes, 1, criteria_propid, criteria_operator, false, false, (short) 1, null);
				}

				lookupControl = lookupInfo.lookupControl;
				int i = 0;
				while (lookupControl != null) {
					// Result column i + 1 fills the i-th control in list order, the same order
					// used to build the column list.
					lookupInfo.statement.bindColumn((short) (i + 1), lookupControl.container);

					i++;
					lookupControl = lookupControl.nextLookupControl;
				}

				lookupControl = lookupInfo.lookupControl;
				DroidDBReportColumn curColumn;
				// The parameter is the local key column's container, so each new record of that
				// table changes the lookup key.
				curColumn = tableKey.column[lookupControl.localKeyColumnIndex];
				lookupInfo.statement.bindParameter((short) 1, curColumn.container);				
			}
	}	


  protected
  static
  void
  openDatabase(
        DroidDBReport report,
        int oidRestriction)
      throws 
        DroidDBExceptionNotImplemented,
        DroidDBExceptionConversionError {
      
      //--------------------------
      // Get Connection Parameters
      //--------------------------
      String identifierQuoteCharacter = report.connection.getInfo();
      // A single space from getInfo means there is no quote character, so names are written
      // unquoted.
      if (identifierQuoteCharacter.equals(" ")) {
          identifierQuoteCharacter = "";
      }
      
      //----------------------------------
      // Process Query information for each table
      //----------------------------------
      for (int tableIndex=0; tableIndex < report.table.length; tableIndex++) {
          // Table 0 never queries the database. Other tables are prepared by whichever back end
          // the form's database offers.
          if(tableIndex==0){
              report.table[0].statement = null;
          } else if (report.form.getDatabase().getmEnableCe() != null) {   
              mEnableCePrepare(report, tableIndex, identifierQuoteCharacter, oidRestriction);
          } else {
              sqlLocalPrepare(report, tableIndex, identifierQuoteCharacter, oidRestriction);
          }
          
      }
      
      // Lookups are opened after all table statements exist, since their parameters bind to the
      // tables' key column containers.
      openLookupDatabases(report, identifierQuoteCharacter);
  }
  
      
  protected
  static
  void
  closeReportFile (
        DroidDBReport report)
      throws IOException {
      
      // Nulling dos makes a second call do nothing, and makes outputPage and convertAndWrap skip
      // writing from then on.
      if (report.dos != null) {
          report.dos.close();
          report.dos = null;
      }

  }
  
  protected
  static
  void
  openReportFile(
            DroidDBReport report,
            String filename
        )
        throws 
            FileNotFoundException, 
            IOException {
        
        // Any previous text file is closed and deleted first. A null filename means no text
        // output, but elements are still collected for the renderers.
        closeReportFile(report);
        deleteReportFile(report);
        if (filename == null) {
            report.dos = null;
        } else {
            report.file = new File(report.form.getApplicationFolder(), filename);
            // The file is opened for overwrite, not append.
            report.dos = new DroidDBBufferedTextOutputStream(new FileOutputStream(report.file,false));
        }

  }

  
  protected
  static
  void
  generateVariables(
        DroidDBReport report) {
      
      // Copies the current variable values into every condition that names a variable. This must
      // happen before openDatabase, which copies condition.value into the bound parameter
      // containers. clearVariables undoes it at the end of the run.
      for (DroidDBReportTable table : report.table) {
          for (DroidDBReportCondition condition : table.condition) {
              if (condition.variableIndex != -1) {
                  condition.value = DroidDBVariable.get(report.form, (short)condition.variableIndex);
              }
          }
      }
      

  }

  protected
  static
  void
  clearVariables(
      DroidDBReport report) {
      
      for (DroidDBReportTable table : report.table) {
          for (DroidDBReportCondition condition : table.condition) {
              if (condition.variableIndex != -1) {
                  condition.value = null;
              }
          }
      }

  }
  
  
  protected
  static
  void
  run(
              DroidDBReport report,
              String filename,
              int oidRestriction)
         throws 
              IOException,
              DroidDBExceptionNotImplemented,
              DroidDBExceptionConversionError,
              DroidDBExceptionDivisionByZero,
              DroidDBExceptionBadScalarArgument,
              ParseException {

    // Each resource flag is set right after its resource opens and cleared right after a normal
    // close. The finally block therefore only undoes what an exception left open, and in that case
    // it also deletes the partial text file.
    DroidDBReportODBC.Environment vhenv = null;
    report.connection = null;
    boolean reportFileOpened = false;
    boolean variablesGenerated = false;
    boolean databaseOpened = false;
    try {
        
        //-----------------------------------
        // Create Database Environment handle
        //-----------------------------------
        DroidDBReportODBC   lenv = new DroidDBReportODBC(report.form);
        vhenv = lenv.allocEnv();
        report.connection = vhenv.allocConnect();

        //-------
        // Login
        //-------
        report.connection.driverConnect();
        
        //----------
        // Headings
        //----------
        report.lineCount=0;
        // All per-run output state is reset, so a report object can be run again.
        report.pageStart = new ArrayList<>();

        //-------------------
        // Elements to Print
        //-------------------
        report.elements = new ArrayList<DroidDBReportElement>();
        report.graphDataPointStartIndex = 0;
        report.graphDataPoints = new ArrayList<>();
        
        //---------------------
        // Now for some values
        //---------------------
        report.characterCount = 0;
        report.sectionDiscarded = false;
        clearPageBuffer(report);
        report.pageIndex = 0;
        // Captured once, so NOW, TODAY and timestamp controls agree throughout the report.
        report.now = new java.util.Date();

        //---------------------
        // Create an ASCII File
        //---------------------
        openReportFile(report, filename);
        reportFileOpened = true;
        
        //-------------------
        // Initialize Variables
        //-------------------
        generateVariables(report);
        variablesGenerated = true;
        
        //-------------------
        // Issue Query
        //-------------------
        openDatabase(report, oidRestriction);
        databaseOpened = true;

        //------------------
        // Print Report Header
        //------------------
        boolean headerNonBlank;
        if (report.table.length > 1) {
            // Table 1's query runs before the page header is printed, so the header already sees
            // the first record's values in the column containers.
            headerNonBlank = runQuery(report, 1);
        } else {
            headerNonBlank = false;
        }
        // The page header starts page 0 and records its page start.
        printBand(report, 0, 0/*ddbROL_REPORT_HEADER*/, false);
        
        //--------------------------
        // Initialize Body Band Details
        //--------------------------
        if (report.table.length > 1 && (headerNonBlank || !report.table[1].noHeaderAndFooterIfNoRecords)) {
            // Records are skipped only when table 1 is empty and hides header and footer when
            // empty.
            printRecords(report, 1);
        }

        //------------------
        // Print Report Footer
        //------------------
        if (report.table.length <= 1) {
            // With only table 0 there is no record loop to print the page footer, so it is printed
            // here.
            printBand(report, 0, 3 /*ddbROL_REPORT_FOOTER*/, false);
        }

        //----------------
        // Clear Variables
        //----------------
        clearVariables(report);
        variablesGenerated = false;
        
        //--------------------------
        // Close the database and the text file
        //---------------------------
        
        closeDatabase(report);
        databaseOpened = false;
        
        // The last page is flushed without a page-break element, and the end element marks the end
        // of the list for the renderers.
        outputPage(report, false);
        closeReportFile(report);
        reportFileOpened = false;
        report.elements.add(new DroidDBReportElementEnd());
        
        // The page count is pageIndex + 1, since pageIndex counts flushed pages: two flushes give
        // "3". Every text element flagged as a page count gets this text.
        String pageCount = DroidDBValue.convertIntegerToString((report.pageIndex+1));
        for (Iterator<DroidDBReportElement> i = report.elements.iterator(); i.hasNext(); ) {
            DroidDBReportElement element = i.next();
            if (element.elementType == ELEMENT_TEXT) {
                DroidDBReportElementText elementAdjust = (DroidDBReportElementText)element;
                if (elementAdjust.pageCount) {
                    elementAdjust.text = pageCount;
                }
            }
            
        }

        //--------------------
        // Disconnect From ODBC
        //--------------------
        report.connection.disconnect();
        // The connection is nulled so the finally block does not disconnect it a second time.
        report.connection.freeConnect();
        report.connection = null;
        vhenv.freeEnv();
        vhenv = null;
        
    } finally {
        if (databaseOpened) {
            closeDatabase(report);
        }

        if (variablesGenerated) {
            clearVariables(report);
        }
        
        // On failure, the partial text file is flushed, closed and deleted.
        if (reportFileOpened) {
            outputPage(report, false);
            closeReportFile(report);
            deleteReportFile(report);
        }

        if (report.connection != null) {
        report.connection.disconnect();
        report.connection.freeConnect();
        }
        if (vhenv != null) {
            vhenv.freeEnv();
        }
    }
  }

  
  
  
  private static
  void
  SetRTFFont(
      DroidDBReport report,
      DroidDBRtf docId,
      int charHeight,
      short fontCode) {
      
      //----------------------------------
      // Convert font information to docId.RcgTextFont
      //----------------------------------
      String typeFace;
      int pointSize;
      byte style;

      // Font code 256 is the default, Courier at charHeight / 25 points. Otherwise the low byte
      // gives the point size (0 falls back to charHeight / 25), bits 0x4000, 0x2000 and 0x1000 add
      // bold, italic and underline, and bits 0x300 pick 512 Arial, 768 Times New Roman or Courier.
      // Example: 0x420C is 12-point bold Arial.
      if (fontCode == 256) {
          pointSize = charHeight/25;
          typeFace = "Courier";
          style = 0;
      } else {
          if ((fontCode & 0xff)==0) {
              pointSize = charHeight/25;
          } else {
              pointSize = (fontCode & 0xff);
          }
          style = 0;
          if ((fontCode & 0x4000)==0x4000) {
              style |= DroidDBRtf.RCG_BOLD;
          }
          if ((fontCode & 0x2000)==0x2000) {
              style |= DroidDBRtf.RCG_ITALIC;
          }
          if ((fontCode & 0x1000)==0x1000) {
              style |= DroidDBRtf.RCG_ULINE;
          }
          switch (fontCode & 0x300) {
          case 512 :
              typeFace = "Arial";
              break;
          case 768 :
              typeFace = "Times New Roman";
              break;
          case 256 :
          default :
              typeFace = "Courier";
              break;
          }
      }
      
      docId.RcgTextFont(
          typeFace,
          pointSize,
          style,
          true);
}
  
  public
  static
  void
  SaveToRTF(
          DroidDBReport report, 
          String filename)
      throws
          DroidDBExceptionNotImplemented,
          FileNotFoundException, 
          IOException {
      
      // Writes report.elements as an RTF file in the application folder. Each element's grid cell
      // becomes twips as column × charWidth plus the margin. The text file from run is deleted and
      // report.file then points at the RTF file.
      int PageWidth;
      int PageHeight;
      
      int charWidth;
      int charHeight;
      boolean result = false;
            
      //---------------------------------------------------------
      // Calculate page resolution to use
      //---------------------------------------------------------
      PageWidth = 8 * 1440;
      PageHeight = 10 * 1512;
      charWidth = PageWidth / report.pageWidth;
      charHeight = PageHeight / report.pageHeight;
      if (charWidth*2 > charHeight) {
          charWidth = charHeight/2;
      }
      if (charHeight > charWidth*2) {
          charHeight = charWidth*2;
      }
      if (PageHeight > report.pageHeight * charHeight) {
          PageHeight = charHeight * report.pageHeight;
      }
      
      
      
      //-------------------
      // Create DroidDBRtf Driver
      //-------------------
      DroidDBRtf docId = new DroidDBRtf();
      
      try {

          //-------------
          // Begin Output
          //-------------
          docId.RcgInitSect();
          // 8.5" x 11" paper in twips
          docId.RcgPaper(
              PAPER_WIDTH_IN_TWIPS,
              PAPER_HEIGHT_IN_TWIPS,
              false);
          docId.RcgMargin(
              PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS,
              PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS,
              PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS,
              PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS,
              0,
              0);
          docId.RcgBeginSectText();
          // Every section starts in the default font, since text elements switch fonts only for
          // their own frame.
          SetRTFFont(report, docId, charHeight, (short)256);
          
          //----------------------
          // Iterate through Elements
          //----------------------
          for (int idxElement = 0; idxElement < report.elements.size(); idxElement++) {
              DroidDBReportElement Element = report.elements.get(idxElement);
              
              switch (Element.elementType) {

              case ELEMENT_TEXT:
                  {
                      DroidDBReportElementText elementText = (DroidDBReportElementText)Element;
                      int x1, x2, y1, y2;
                      x1 = (Element.xPosition * charWidth) + PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS;
                      y1 = (Element.yPosition * charHeight) + PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS;
                      x2 = x1 + (elementText.width  * charWidth);
                      y2 = y1 + (elementText.height * charHeight);
                      // Only barcode style 0 produces output; other text elements are skipped.
                      if(elementText.barcodeStyle == 0) {
                          if(elementText.number) {
                              // Numeric text uses paragraph flag RCG_RIGHT for its frame. The paragraph
                              // properties are reset after the frame so later text is unaffected.
                              docId.RcgParaFlags(DroidDBRtf.RCG_RIGHT);
                          }
                          docId.RcgBeginFrame(true, x1, y1, x2-x1, y2-y1);

                          // A non-default font is set for this frame only and restored afterwards,
                          // so the next element starts in Courier again.
                          if (elementText.font != 256) {
                              SetRTFFont(report, docId, charHeight, elementText.font);
                          }
                          docId.RcgTextColor(elementText.colorForeground, true);
                          docId.RcgInsertText(elementText.text);
                          if (elementText.font != 256) {
                              SetRTFFont(report, docId, charHeight, (short)256);
                          }
                          docId.RcgEndFrame();
                          if(elementText.number) {
                              docId.RcgResetParaProp();
                          }
                      }
                  }
                  break;



              case ELEMENT_HORIZONTALLINE:
                  {
                      DroidDBReportElementLine elementLine = (DroidDBReportElementLine)Element;
                      int x1, x2, y1, y2;
                      x1 = (Element.xPosition * charWidth) + PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS;
                      y1 = (Element.yPosition * charHeight) + PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS;
                      x2 = x1 + (elementLine.length    * charWidth);
                      y2 = y1 + (elementLine.thickness * 20); //--- 20 twips per point
                      docId.RcgDrawRect(
                          true,
                          x1, y1, x2-x1, y2-y1, 0,
                          elementLine.colorForeground,
                          elementLine.colorForeground, 1, false);
                  }
                  break;


              case ELEMENT_VERTICALLINE:
                  {
                      DroidDBReportElementLine elementLine = (DroidDBReportElementLine)Element;
                      int x1, x2, y1, y2; 
                      x1 = (Element.xPosition * charWidth) + PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS;
                      y1 = (Element.yPosition * charHeight) + PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS;
                      x2 = x1 + (elementLine.thickness * 20); //--- 20 twips per point
                      y2 = y1 + (elementLine.length    * charHeight);
                      docId.RcgDrawRect(
                          true,
                          x1, y1, x2-x1, y2-y1, 0,
                          elementLine.colorForeground,
                          elementLine.colorForeground, 1, false);
                  }
                  break;

                  
              case ELEMENT_SCRIBBLE:
                  {
                      DroidDBReportElementScribble elementScribble = (DroidDBReportElementScribble)Element;
                      int x1, x2, y1, y2;
                  
                      x1 = (Element.xPosition	* charWidth) + PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS;
                      y1 = (Element.yPosition	* charHeight) + PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS;
                      x2 = x1 + (elementScribble.width	* charWidth);
                      y2 = y1 + (elementScribble.height	* charHeight);
                  
                      docId.RcgBeginFrame(true, x1, y1, x2-x1, y2-y1);
                  
                      // JPEG files are inserted as they are. Any other image is compressed to JPEG
                      // at quality 100 into temp<index>.jpg in the application folder, inserted,
                      // and then deleted in the finally block even if insertion fails.
                      if ((elementScribble.filename != null) && (DroidDBReportTemplate.isJpegFile(elementScribble.filename)==true)) {
                          docId.RcgInsertJpegFile(
                              elementScribble.filename,
                              x2-x1,
                              y2-y1);
                      }
                      else {
                          Bitmap bitmap;
                          if (elementScribble.bitmap != null) {
                              bitmap = elementScribble.bitmap;
                          } else {
                              bitmap = BitmapFactory.decodeFile(elementScribble.filename);
                          }
                          String tempFilename = new File(report.form.getApplicationFolder(), "temp"+Integer.toString(idxElement)+".jpg").getAbsolutePath();
                          BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(tempFilename));
                          try {
                              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                              fos.flush();
                              fos.close();
                              fos = null;
                              docId.RcgInsertJpegFile(
                                  tempFilename,
                                  x2-x1,
                                  y2-y1);
                          } finally {
                              if (fos != null) {
                                  fos.close();
                              }
                              (new File(tempFilename)).delete();
                          }
                          // Disposable bitmaps are recycled after use and the element drops its
                          // reference, so they cannot be drawn by a later render.
                          if ((bitmap != null) && (elementScribble.bitmapIsDisposable)) {
                              elementScribble.bitmap = null;
                              bitmap.recycle();
                          }
                      }
                  
                      docId.RcgInsertText("\r\n");  
                  
                      docId.RcgEndFrame();
                  }
                  break;

              case ELEMENT_PAGEBREAK:
                  {
                      // A page break opens a new section with the same paper, margins and default
                      // font as the first one.
                      docId.RcgInsertBreak(0);
                      docId.RcgInitSect();
                      docId.RcgSectInfo(1, 0, true, 0);
                      docId.RcgPaper(
                          PAPER_WIDTH_IN_TWIPS,
                          PAPER_HEIGHT_IN_TWIPS,
                          false);
                      docId.RcgMargin(
                          PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS,
                          PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS,
                          PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS,
                          PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS,
                          0,
                          0);
                      docId.RcgBeginSectText();
                      SetRTFFont(report, docId, charHeight, (short)256);
                  }
                  break;
  
              case ELEMENT_END:
                  // Jumping the index to the last element ends the loop.
                  idxElement = report.elements.size()-1;
                  break;

              case ELEMENT_BOOL:
                  {
                      DroidDBReportElementBool elementBool = (DroidDBReportElementBool)Element;
                      int x1, x2, y1, y2; 
                      x1 = (Element.xPosition * charWidth) + PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS;
                      y1 = (Element.yPosition * charHeight) + PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS;
                      x2 = x1 + (elementBool.width  * charWidth);
                      y2 = y1 + (elementBool.height * charHeight);
                      // Booleans draw a box and, for a true value, both diagonals as an X.
                      docId.RcgDrawRect(
                          true,
                          x1, y1, x2-x1, y2-y1, 0,
                          0xffffffff, 
                          elementBool.colorForeground, 1, true);
                      if (elementBool.value) {
                          docId.RcgDrawLine(
                              true,
                              x1,
                              y1,
                              x2,
                              y2,
                              0,
                              elementBool.colorForeground, 1);
                          docId.RcgDrawLine(
                              true,
                              x2,
                              y1,
                              x1,
                              y2,
                              0,
                              elementBool.colorForeground, 1);

                      }
                  }
                  break;

              case ELEMENT_GRAPH:
                  {
                      // Graphs are not drawn in RTF output
                      DroidDBReportElementGraph elementGraph = (DroidDBReportElementGraph)Element;
                      int x1, x2, y1, y2; 
                      x1 = (Element.xPosition * charWidth) + PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS;
                      y1 = (Element.yPosition * charHeight) + PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS;
                      x2 = x1 + (elementGraph.width  * charWidth);
                      y2 = y1 + (elementGraph.height * charHeight);
                  }
                  break;

              default:
                  throw new DroidDBExceptionNotImplemented("Unknown Report Element");
              }

          }
          
          // The text output file is replaced by the RTF file.
          if (report.file != null) {
              report.file.delete();
              report.file = null;
          }
  
          report.file = new File(report.form.getApplicationFolder(), filename);
          docId.RcgSaveFile(report.file.getAbsolutePath());
  
          result = true;

      } finally {
          docId.RcgEndDoc();

          // When an exception occurred, any half-written RTF file is removed.
          if (!result) {
              if (report.file != null) {
                  report.file.delete();
                  report.file = null;
              }
          }
      }
  }

  
  private static
  int
  SetPDFFont(
          DroidDBReport report,
          DroidDBPdf docId,
          int charHeight,
          short fontCode) 
      {
      //----------------------------------
      // Convert font information to a PDF Type1 font
      //----------------------------------
      
      String typeFace;
      int pointSize;
      
      // Uses the same bit layout as SetRTFFont but maps to standard PDF Type1 names and ignores
      // underline. The default size is charHeight itself. Example: 0x630A is 10-point
      // Times-BoldItalic. The returned size is used by SaveToPDF to place text.
      if (fontCode == 256) {
          pointSize = charHeight;
          typeFace = "Courier";
      } else {
          if ((fontCode & 0xff)==0) {
              pointSize = charHeight;
          } else {
              pointSize = (fontCode & 0xff);
          }
          boolean styleBold = false;
          boolean styleItalic = false;
          if ((fontCode & 0x4000)==0x4000) {
              styleBold = true;
          }
          if ((fontCode & 0x2000)==0x2000) {
              styleItalic = true;
          }
          switch (fontCode & 0x300) {
          case 512 :
              if (styleBold && styleItalic) {
                  typeFace = "Helvetica-BoldOblique";
              } else if (styleBold) {
                  typeFace = "Helvetica-Bold";
              } else if (styleItalic) {
                  typeFace = "Helvetica-Oblique";
              } else {
                  typeFace = "Helvetica";
              }
              break;
          case 768 :
              if (styleBold && styleItalic) {
                  typeFace = "Times-BoldItalic";
              } else if (styleBold) {
                  typeFace = "Times-Bold";
              } else if (styleItalic) {
                  typeFace = "Times-Italic";
              } else {
                  typeFace = "Times-Roman";
              }
              break;
          case 256 :
          default :
              if (styleBold && styleItalic) {
                  typeFace = "Courier-BoldOblique";
              } else if (styleBold) {
                  typeFace = "Courier-Bold";
              } else if (styleItalic) {
                  typeFace = "Courier-Oblique";
              } else {
                  typeFace = "Courier";
              }
              break;
          }
      }
      
      docId.setFont("Type1", typeFace, "WinAnsiEncoding");
      return pointSize;
}
  
private static
int
wrapPrintHeightPdf(
      DroidDBReport report,
      String string,
      short font,
      int width) {
      
      // Counts rows for PDF output. The width in cells times the scaling factor gives characters
      // per line, and the line count divided by the factor gives grid rows, rounded up. Example:
      // factor 0.5 and width 20 give 10 characters per line, and 5 lines become 10 rows. A zero
      // character count gives 0.
      DroidDBCharMetricsPdf charMetrics = new DroidDBCharMetricsPdf(report, font);

      
      int maxChars = (int)(width  * charMetrics.getScalingFactor());
      int lineChars;
      int pos;
      int posLastSpace;
      int lineCount = 0;
      if (maxChars != 0) {
          for(int lineStart = 0; lineStart < string.length(); lineStart = pos) {
              pos = lineStart;
              posLastSpace = -1;
              lineChars = 0;
              while ((lineChars < maxChars) &&
                      (pos != string.length()) &&
                      (string.charAt(pos) != '\n') &&
                      (string.charAt(pos) != '\r') &&
                      (string.charAt(pos) != '\n')) {
                  if (string.charAt(pos) == ' ') {
                      posLastSpace = pos;
                  }
                  pos += 1;
                  lineChars += 1;
              }
              if (pos < string.length()) {
                  if (string.charAt(pos) == ' ' ||
                      string.charAt(pos) == '\n' ||
                      string.charAt(pos) == '\r' ||
                      string.charAt(pos) == '\n') {
                      // Nothing
                  } else {
                      if (posLastSpace != -1) {
                          pos = posLastSpace;
                      } else {
                          while ((pos < string.length()) && (string.charAt(pos) != ' ') &&
                                 (string.charAt(pos) != '\n') &&
                                 (string.charAt(pos) != '\r') &&
                                 (string.charAt(pos) != '\n')) {
                              pos += 1;
                          }
                          pos -= 1;
                      }
                  }
              }
              if (pos < string.length()) {
                  switch (string.charAt(pos)) {
                  case '\n':
                      pos += 1;
                      if ((pos < string.length()) && (string.charAt(pos) == '\r')) {
                          pos += 1;
                      }
                      break;
                  case '\r':
                      pos += 1;
                      if ((pos < string.length()) && (string.charAt(pos) == '\n')) {
                          pos += 1;
                      }
                      break;
                  case ' ':
                      pos += 1;
                      break;
                  default:
                      pos += 1;
                      if ((pos < string.length()) && (string.charAt(pos) == ' ')) {
                          pos += 1;
                      }
                      break;
                  }
              }
              lineCount += 1;
          }
      }
      // Adding 0.999999 rounds any fractional row up: 3 lines at factor 2 give 1.5, which becomes
      // 2 rows.
      lineCount = (int)(lineCount / charMetrics.getScalingFactor() + 0.999999);
      return lineCount;
      
}

private static
void
convertAndWrapPdf(
        DroidDBReport report,
        DroidDBPdf docId,
        String String,
        short font,
        double adjustedPointSize,
        int xPosition,
        int yPosition,
        int maxLineCharCount,
        int maxLineCount,
        int colorForeground) 
    {

    // A dynamic font in a single-row control is printed unwrapped and cut to maxLineCharCount
    // characters.
    if (DroidDBFont.isDynamic(font) && maxLineCount == 1) {
        if(String.length() < maxLineCharCount) {
            docId.addText(
                xPosition,
                yPosition,
                adjustedPointSize,
                String,
                colorForeground);
        } else {
            docId.addText(
                xPosition,
                yPosition,
                adjustedPointSize,
                String.substring(0, maxLineCharCount),
                colorForeground);
        }
    } else {
        
        DroidDBCharMetricsPdf charMetrics = new DroidDBCharMetricsPdf(
            report,
            font);

        // Fixed-size fonts wrap at a character and line budget scaled by dynamic height / font
        // height, so a font twice the cell height gets half the characters and lines.
        int maxChars = (int)(maxLineCharCount  * charMetrics.getScalingFactor());
        int maxAdjustedLineCount = (int)(maxLineCount * charMetrics.getScalingFactor());
        int lineChars;
        int pos;
        int posLastSpace;
        int lenLastSpace;
        if (maxChars != 0) {
            for(int lineStart = 0; (maxAdjustedLineCount > 0) && (lineStart < String.length()); lineStart = pos) {
                pos = lineStart;
                posLastSpace = -1;
                lenLastSpace = 0;
                lineChars = 0;
                while ((lineChars < maxChars) &&
                        (pos != String.length()) &&
                        (String.charAt(pos) != '\n') &&
                        (String.charAt(pos) != '\r') &&
                        (String.charAt(pos) != '\n')) {
                    if (String.charAt(pos) == ' ') {
                        posLastSpace = pos;
                        lenLastSpace = lineChars+1;
                    }
                    pos += 1;
                    lineChars += 1;
                }
                if (pos < String.length()) {
                    if (String.charAt(pos) == ' ' ||
                        String.charAt(pos) == '\n' ||
                        String.charAt(pos) == '\r' ||
                        String.charAt(pos) == '\n') {
                        // Nothing
                    } else {
                        if (posLastSpace != -1) {
                            pos = posLastSpace;
                            lineChars = lenLastSpace;
                        } else {
                            while ((pos < String.length()) && (String.charAt(pos) != ' ') &&
                                   (String.charAt(pos) != '\n') &&
                                   (String.charAt(pos) != '\r') &&
                                   (String.charAt(pos) != '\n')) {
                                pos += 1;
                            }
                            pos -= 1;
                        }
                    }
                }
                // Caps an overlong word at the line width; the rest of the word is skipped, as in
                // convertAndWrap.
                if (maxChars < lineChars) {
                    lineChars = maxChars;
                }
                docId.addText(
                    xPosition,
                    yPosition,
                    adjustedPointSize,
                    String.substring(lineStart, lineStart + lineChars),
                    colorForeground);
                // PDF y grows upward, so each following line moves down by subtracting the font's
                // character height.
                yPosition -= charMetrics.getCharHeight();
                maxAdjustedLineCount--;
                if (pos < String.length()) {
                    switch (String.charAt(pos)) {
                    case '\n':
                        pos += 1;
                        if ((pos < String.length()) && (String.charAt(pos) == '\r')) {
                            pos += 1;
                        }
                        break;
                    case '\r':
                        pos += 1;
                        if ((pos < String.length()) && (String.charAt(pos) == '\n')) {
                            pos += 1;
                        }
                        break;
                    case ' ':
                        pos += 1;
                        break;
                    default:
                        pos += 1;
                        if ((pos < String.length()) && (String.charAt(pos) == ' ')) {
                            pos += 1;
                        }
                        break;
                    }
                }
            }
        }
    }
}

        /**
         * The SaveToPDF function generates a PDF file from the report elements.
         *
         * @param report	The report to render.
         * @param filename	Name of the file created in the application folder.
         * @throws IOException Throws IOException if an I/O error occurs during the operation.
         * @throws DroidDBExceptionNotImplemented Raised when the report contains an unknown element
         * @throws OutOfMemoryError Raised when there is not enough memory to create the PDF
         */
        public static void SaveToPDF(DroidDBReport report, String filename)  throws DroidDBExceptionNotImplemented, IOException, OutOfMemoryError {
            // Renders report.elements page by page into a DroidDBPdf document, writes it as
            // ISO-8859-1 bytes to a file in the application folder, and makes report.file point at
            // that file. The metrics for the default font give the cell size in points.
            File file = null;
            boolean cleanup = false;

            DroidDBReport.DroidDBReportElement rptElem;
            DroidDBReport.DroidDBReportElementText rptElemText;
            DroidDBReport.DroidDBReportElementLine rptElemLine;
            DroidDBReport.DroidDBReportElementBool rptElemBool;
            DroidDBReport.DroidDBReportElementGraph rptElemGraph;
            DroidDBReport.DroidDBReportElementScribble rptElemScribble;

            DroidDBCharMetricsPdf    metrics = new DroidDBCharMetricsPdf(report, (short) 256);

            DroidDBBufferedTextOutputStream dos = null;
            FileOutputStream  fileos = null;

                // create a new PDF document
            DroidDBPdf docId = new DroidDBPdf(PAPER_WIDTH_IN_POINTS,PAPER_HEIGHT_IN_POINTS);

            try
            {
                    // 792 minus the 18-point top margin: grid row offsets are measured down from
                    // here because PDF's origin is at the bottom.
                    int      charBottom = 774;
                    int      charLeft = PAPER_LEFT_RIGHT_MARGIN_IN_POINTS;

                    int      dispHeight;

                    int      curY;
                    int      curX;

                        // default font; text elements with another font switch it
                        // temporarily and restore it afterwards
                    dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), (short) 256);

                    // Dynamic fonts are drawn at the returned size divided by 1.18; fixed-size
                    // fonts use their point size directly.
                    double finalFontSize = dispHeight / 1.18;

                    for (int z=0; z < report.elements.size(); z++)
                    {
                        rptElem = report.elements.get(z);
                        switch (rptElem.elementType) {
                            case ELEMENT_TEXT:
                                    rptElemText = (DroidDBReportElementText) rptElem;
                                    curX = rptElem.xPosition * metrics.getCharWidth();
                                    curX = curX + charLeft;
                                    curY = rptElem.yPosition * metrics.getCharHeight();
                                    curY = curY + charLeft;
                                    int curX2 = curX + (rptElemText.width * metrics.getCharWidth());
                                    int curY2 = curY + (rptElemText.height * metrics.getCharHeight());
                                    // Converts top-down grid distances into PDF's bottom-up
                                    // coordinates.
                                    curY = charBottom - curY;
                                    curY2 = charBottom - curY2;

                                    if (rptElemText.barcodeStyle == 0) {
                                        if (rptElemText.font != 256)
                                        {
                                            dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), rptElemText.font);
                                            if (DroidDBFont.isDynamic(rptElemText.font))
                                                finalFontSize = dispHeight / 1.18;
                                            else
                                                finalFontSize = dispHeight;
                                        }

                                        // Numbers are right-aligned by padding on the left: one
                                        // space per missing character in fixed-width fonts and two
                                        // in proportional ones, plus one more before a leading
                                        // minus in proportional fonts. Example: width 8 and "-12"
                                        // in a proportional font gives one space, then ten spaces,
                                        // then "-12".
                                        if (rptElemText.number) {
                                            StringBuilder finStr = new StringBuilder();
                                            if ((DroidDBFont.isFixedWidth(rptElemText.font) == false) && rptElemText.text.startsWith("-"))
                                                finStr.append(' ');
                                            int i=0;
                                            for (i=0; i < rptElemText.width-rptElemText.text.length(); i++)
                                            {
                                                if (DroidDBFont.isFixedWidth(rptElemText.font))
                                                   finStr.append(' ');
                                                else
                                                   finStr.append("  ");
                                            }
                                            finStr.append (rptElemText.text);
                                            if (DroidDBFont.isDynamic(rptElemText.font))
                                                docId.addText(curX, curY - dispHeight, finalFontSize, finStr.toString(), rptElemText.colorForeground);
                                            else {
                                                // Non-dynamic fonts start from the right edge curX2,
                                                // moving left by the width times 1.18 times half the
                                                // font height.
                                                docId.addText((curX2 - ((dispHeight/2.0)*(rptElemText.width * 1.18))), curY - dispHeight, finalFontSize, finStr.toString(), rptElemText.colorForeground);
                                            }
                                        } else {
                                            // Text starts one font height below the element's top
                                            // edge.
                                            convertAndWrapPdf(report, docId, rptElemText.text, rptElemText.font, finalFontSize, curX, curY - dispHeight, rptElemText.width, rptElemText.height, rptElemText.colorForeground);
                                        }
                                        if (rptElemText.font != 256)
                                        {
                                            dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), (short) 256);
                                            finalFontSize = dispHeight / 1.18;
                                        }
                                     }

                                     break;
                            case ELEMENT_HORIZONTALLINE:
                            case ELEMENT_VERTICALLINE:
                                rptElemLine = (DroidDBReportElementLine) rptElem;
                                curX = rptElem.xPosition * metrics.getCharWidth();
                                curX = curX + charLeft;
                                curY = rptElem.yPosition * metrics.getCharHeight();
                                curY = curY + charLeft;
                                curX2 = curX;
                                curY2 = curY; 
                                if (rptElem.elementType == ELEMENT_HORIZONTALLINE)
                                    curX2 = curX2 + (rptElemLine.length * metrics.getCharWidth());
                                else
                                    curY2 = curY2 + (rptElemLine.length * metrics.getCharHeight());
                                curY = charBottom - curY;
                                curY2 = charBottom - curY2;
                                // Thickness is drawn as one-point steps with a half-step line
                                // between each pair. Thickness 2 on a horizontal line gives lines
                                // at y, y - 0.5 and y - 1.
                                for (int i=0;i<rptElemLine.thickness;i++)
                                {
                                    if (rptElem.elementType == ELEMENT_HORIZONTALLINE) {
                                        if (i != (rptElemLine.thickness-1))
                                            docId.addLine(curX, (curY - i) - 0.5, curX2, ((curY2 - i) - 0.5), rptElemLine.colorForeground);
                                        docId.addLine(curX, curY - i, curX2, curY2 - i, rptElemLine.colorForeground); 
                                    }
                                    else
                                    {
                                        if (i != (rptElemLine.thickness-1))
                                            docId.addLine(curX + i + 0.5, curY, curX2 + i + 0.5, curY2, rptElemLine.colorForeground);
                                        docId.addLine(curX + i, curY, curX2 + i, curY2, rptElemLine.colorForeground);
                                    }
                                }   
                                break;
                            case ELEMENT_PAGEBREAK:
                                  // Start a new PDF page
                                  docId.newPage();
                                  // After a page break the default font is set again for the new
                                  // page.
                                  dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), (short) 256);
                                  break;
                            case ELEMENT_END:
                                  z = report.elements.size() - 1;
                                  break;
                            case ELEMENT_SCRIBBLE:
                                    rptElemScribble = (DroidDBReportElementScribble) rptElem;
                                    curX = rptElem.xPosition * metrics.getCharWidth();
                                    curX = curX + charLeft;
                                    curY = rptElem.yPosition * metrics.getCharHeight();
                                    curY = curY + charLeft;
                                    curX2 = curX + (rptElemScribble.width * metrics.getCharWidth());
                                    curY2 = curY + (rptElemScribble.height * metrics.getCharHeight());
                                    curY = charBottom - curY;
                                    curY2 = charBottom - curY2;
                                     Bitmap bitmap = null;
                                     if ((rptElemScribble.filename != null) && DroidDBReportTemplate.isJpegFile(rptElemScribble.filename))
                                     {
                                         // downsample large images until they fit
                                         bitmap = BitmapFactory.decodeFile(rptElemScribble.filename);
                                         // Images whose width × height × 3 exceeds 750000 are
                                         // decoded again at 1/2 and then 1/4 scale. For example,
                                         // 1000 × 800 gives 2,400,000, and at half scale 500 × 400
                                         // gives 600,000, which is used.
                                         if ((bitmap != null) && ((bitmap.getWidth() * bitmap.getHeight() * 3) > 750000))
                                         {
                                            bitmap.recycle();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            bitmap = BitmapFactory.decodeFile(rptElemScribble.filename, options);
                                            if ((bitmap != null) && ((bitmap.getWidth() * bitmap.getHeight() * 3) > 750000))
                                            {
                                                bitmap.recycle();
                                                options = new android.graphics.BitmapFactory.Options();
                                                options.inSampleSize = 4;
                                                bitmap = BitmapFactory.decodeFile(rptElemScribble.filename, options);
                                            }
                                         }
                                     }
                                     else
                                        bitmap = rptElemScribble.bitmap;
                                     if (bitmap != null) {
                                        // Images still over the limit are not drawn. Bitmaps not
                                        // read from a JPEG file are never downsampled.
                                        if ((bitmap.getWidth() * bitmap.getHeight() * 3) <= 750000)
                                           docId.addImage(curX, curY2, curX2 - curX, curY - curY2, bitmap);
                                        if (rptElemScribble.bitmapIsDisposable)
                                        {
                                               rptElemScribble.bitmap = null;
                                               bitmap.recycle();
                                        }
                                     }
                                     break;
                            case ELEMENT_BOOL:
                                    rptElemBool = (DroidDBReportElementBool) rptElem;
                                    curX = rptElem.xPosition * metrics.getCharWidth();
                                    curX = curX + charLeft;
                                    curY = rptElem.yPosition * metrics.getCharHeight();
                                    curY = curY + charLeft;
                                    curX2 = curX + (rptElemBool.width * metrics.getCharWidth());
                                    curY2 = curY + (rptElemBool.height * metrics.getCharHeight());
                                    curY = charBottom - curY;
                                    curY2 = charBottom - curY2;
                                    // Booleans draw a box and, for a true value, both diagonals.
                                    docId.addRectangle(curX,curY,curX2 - curX, curY2 - curY, rptElemBool.colorForeground);
                                    if (rptElemBool.value) {
                                        docId.addLine(curX, curY, curX2, curY2, rptElemBool.colorForeground);
                                        docId.addLine(curX2, curY, curX, curY2, rptElemBool.colorForeground);
                                    }
                                    break;
                            case ELEMENT_GRAPH:
                                rptElemGraph = (DroidDBReportElementGraph) rptElem;
                                curX = rptElem.xPosition * metrics.getCharWidth();
                                curX = curX + charLeft;
                                curY = rptElem.yPosition * metrics.getCharHeight();
                                curY = curY + charLeft;
                                curX2 = curX + (rptElemGraph.width * metrics.getCharWidth());
                                curY2 = curY + (rptElemGraph.height * metrics.getCharHeight());
                                curY = charBottom - curY;
                                curY2 = charBottom - curY2;

                                break;
                            default:
                                throw new DroidDBExceptionNotImplemented("Unknown Report Element");
                        } // end of switch
                    }

                // Now, write the PDF to the file
                    if (report.file != null)
                    {
                        report.file.delete();
                        report.file = null;
                    }
                    file = new File(report.form.getApplicationFolder(), filename);
                    report.file = file;
                    fileos = new FileOutputStream(report.file);
                    // The whole document is built in memory and written in one go.
                    fileos.write(docId.asString().getBytes("ISO-8859-1"));
                    fileos.close();
                    cleanup = true;
            }
            finally
            {  // cleanup before leaving
                // When an exception occurred, streams are closed and any half-written file is
                // deleted.
                if (cleanup == false)
                {
                            if (dos != null) dos.close();
                            if (fileos != null) fileos.close();
                            if (report.file != null)
                            {
                                report.file.delete();
                                report.file = null;
                            }
                }
            }
        }


        // Helper class used to hold various character metric information used when
        // generating the PDF file.
        private static class DroidDBCharMetricsPdf
        {
            /**
             * charWidth and charHeight are the cell size in points for the chosen font. The
             * dynamic fields are the grid cell size. scalingFactor is dynamic height / font height
             * and is used to convert between the two.
             */
            private int             charWidth;
            private int             charHeight;
            private int             dynamicCharWidth;
            private int             dynamicCharHeight;
            private double          scalingFactor;

            private DroidDBCharMetricsPdf(DroidDBReport report, short font) {
                double charWidthCalc;
                double charHeightCalc;

                // 576 and 756 are the page in points less two 18-point margins, divided as
                // integers by the grid. For an 80 × 66 grid: 7 and 11, then width 5 and height 10
                // once cells are made twice as tall as wide.
                charWidthCalc = 576 / report.pageWidth;
                charHeightCalc = 756 / report.pageHeight;

                dynamicCharWidth = (int) charWidthCalc;
                dynamicCharHeight = (int) charHeightCalc;

                if ((dynamicCharWidth * 2) > dynamicCharHeight)
                    dynamicCharWidth = dynamicCharHeight / 2;
                if (dynamicCharHeight > (dynamicCharWidth * 2))
                    dynamicCharHeight = dynamicCharWidth * 2;

                if (DroidDBFont.isDynamic(font)) {
                    charHeight = dynamicCharHeight;
                    charWidth = dynamicCharWidth;
                } else {
                    // A fixed-size font takes its point size as height and half of it as width. A
                    // 10-point font gives factor 1.0 on the example grid, a 20-point font gives
                    // 0.5.
                    charHeight = DroidDBFont.pointSize(font);
                    charWidth = charHeight / 2;
                }
                scalingFactor = dynamicCharHeight / (double) charHeight;
            }

            private int getCharWidth() { return charWidth; }
            private int getCharHeight() { return charHeight; }
            private int getDynamicCharWidth() { return dynamicCharWidth; }
            private int getDynamicCharHeight() { return dynamicCharHeight; }

            private double getScalingFactor() { return scalingFactor; }
        }

    /**
     * Interprets an expression and returns a value.
     *
     */
        // The DroidDBReportExpression class is used to evaluate bound expressions.
	// Evaluates a byte-encoded report expression
        protected static class DroidDBReportExpression {
            /**
             * Decodes a prefix byte code: each operator byte is followed by its operands, integers
             * are 4 bytes little-endian, and strings are a 4-byte offset into stringSpace. In skip
             * mode an operand is consumed without being computed, which keeps the offset aligned
             * past untaken IF branches, short-circuited ORs and aggregate test expressions.
             */
            public static final short OP_NOTEQUAL = 11, OP_EQUAL = 10,
                    OP_GREATERTHAN = 13, OP_LESSTHAN = 12, OP_GREATERTHANOREQUAL = 15,
                    OP_LESSTHANOREQUAL = 14, OP_CONTAINS = 16;
            private static final  short OP_NONE = 0, OP_PLUS = 1, OP_MINUS = 2, OP_TIMES = 3, OP_DIV=4,
                OP_VALUE = 5, OP_FIELD_BY_ID = 6, OP_DOUBLEVALUE = 7, OP_MACRO = 8,
                OP_NEGATIVE = 9, OP_CONCAT = 25, OP_STRINGVALUE = 26,
                OP_SCALAR = 27, OP_FIELD_BY_NAME = 28, OP_LOGICAL_IF = 20,
                OP_LOGICAL_AND = 21, OP_LOGICAL_OR = 22, OP_LOGICAL_NOT = 23, OP_INVALID = 255;


                // All of the various macros follow
            private static final short OP_MACRO_NONE=0,OP_MACRO_NOW=1,OP_MACRO_COUNT=2,OP_MACRO_SUM=3,OP_MACRO_LINENUM=4,
                OP_MACRO_PAGE=5,OP_MACRO_PAGECOUNT=6,OP_MACRO_DAYS=7,OP_MACRO_DEVICENAME=8,OP_MACRO_MIN=9,
                OP_MACRO_MAX=10,OP_MACRO_SUM_EXPRESSION=11,OP_MACRO_MIN_EXPRESSION=12,OP_MACRO_MAX_EXPRESSION=13,
                OP_MACRO_TODAY=14;

             private static final short SCALAR_ASCII=1,SCALAR_CHAR=2,SCALAR_CONCAT=3,SCALAR_DIFFERENCE=4,SCALAR_INSERT=5,
                SCALAR_LCASE=6,SCALAR_LEFT=7,SCALAR_LENGTH=8,SCALAR_LOCATE=9,SCALAR_LTRIM=10,SCALAR_REPEAT=11,
                SCALAR_REPLACE=12,SCALAR_RIGHT=13,SCALAR_RTRIM=14,SCALAR_SOUNDEX=15,SCALAR_SPACE=16,SCALAR_SUBSTRING=17,
                SCALAR_UCASE=18,SCALAR_ABS=19,SCALAR_ACOS=20,SCALAR_ASIN=21,SCALAR_ATAN=22,SCALAR_ATAN2=23,SCALAR_CEILING=24,
                SCALAR_COS=25,SCALAR_COT=26,SCALAR_DEGREES=27,SCALAR_EXP=28,SCALAR_FLOOR=29,SCALAR_LOG=30,SCALAR_LOG10=31,
                SCALAR_MOD=32,SCALAR_PI=33,SCALAR_POWER=34,SCALAR_RADIANS=35,SCALAR_RAND=36,SCALAR_ROUND=37,SCALAR_SIGN=38,
                SCALAR_SIN=39,SCALAR_SQRT=40,SCALAR_TAN=41,SCALAR_TRUNCATE=42,SCALAR_CURDATE=43,SCALAR_CURTIME=44,SCALAR_DAYNAME=45,
                SCALAR_DAYOFMONTH=46,SCALAR_DAYOFWEEK=47,SCALAR_DAYOFYEAR=48,SCALAR_HOUR=49,SCALAR_MINUTE=50,SCALAR_MONTH=51,
                SCALAR_MONTHNAME=52,SCALAR_NOW=53,SCALAR_QUARTER=54,SCALAR_SECOND=55,SCALAR_TIMESTAMPADD=56,
                SCALAR_TIMESTAMPDIFF=57,SCALAR_WEEK=58,SCALAR_YEAR=59,SCALAR_VAR=60,SCALAR_LAT=61,
                SCALAR_LONG=62,SCALAR_ALT=63,SCALAR_SERIALNUMBER=64,SCALAR_FILEEXISTS=65,SCALAR_LANDSCAPE=67,
                SCALAR_BATTERY=69,SCALAR_BACKUPBATTERY=70,SCALAR_FIXTYPE=72,SCALAR_SAT=73,SCALAR_HDOP=74,
                SCALAR_GEOHEIGHT=75,SCALAR_DIFFGPS=76,SCALAR_DIFFREF=77;


            /**
             * null when called from addToAggregates; the aggregate macros then throw.
             */
            private DroidDBReportAggregate[]  aggregate;
            private byte[] stringSpace;
	/**
	 * The expression.
	 */
            private byte[] expression;
            /**
             * The read cursor into expression, moved by every get method and every evaluate call.
             * It is per-instance state, so a fresh instance or the synchronized entry points are
             * used for each evaluation.
             */
            private int offset;

            protected  DroidDBReportExpression ( DroidDBReportAggregate[] aggregate, byte[] stringSpace,byte[] expression) {
                this.aggregate = aggregate;
                this.stringSpace = stringSpace;
                this.expression = expression;
            }

            // little-endian 32-bit value
            private int getInt()
            {
                // Little-endian: the bytes 0x10, 0x27, 0, 0 give 10000.
                int b1 = expression[offset] & 0xff;
                int b2 = expression[offset+1] & 0xff;
                int b3 = expression[offset+2] & 0xff;
                int b4 = expression[offset+3] & 0xff;
                offset += 4;
                return (b4<<24) + (b3<<16) + (b2<<8) + b1;
            }

            private short getShort()
            {
                int b1 = expression[offset] & 0xff;
                int b2 = expression[offset+1] & 0xff;
                offset += 2;
                return (short)((b2<<8) + b1);
            }

            private double getDouble()
            {
                    // The low half is masked so its sign bit does not spread into the high half.
                    // The two halves form the IEEE 754 bits of the double.
                    long first = getInt() & 0xffffffffL;
                    long second = getInt();
                    return Double.longBitsToDouble((second<<32) + first);
            }

            // reads a zero-terminated UTF-16LE string from the string space
            private String getString(int offsetString)
            {
                StringBuilder result = new StringBuilder();
                    // Reads 16-bit little-endian units until a zero pair. The bytes 0x41 00 0x42
                    // 00 00 00 give "AB".
                    while ((stringSpace[offsetString] != 0) || (stringSpace[offsetString+1] != 0))
                    {
                        short b1 = stringSpace[offsetString];
                        if (b1 < 0) b1 = (short) (256+b1);
                        short b2 = stringSpace[offsetString+1];
                        if (b2 < 0) b2 = (short) (256+b2);
                        short number = (short) (((b2<<8)&0xff00) + (b1&0xff));
                        result.append ((char) number);
                        offsetString += 2;
                    }
                return new String(result);
            }

	
	/**
	 * Evaluates a scalar function with up to 4 parameters.
	 */
	private DroidDBValue evaluateScalar(DroidDBReport report, boolean skipping,
		short theOverflowMode, short theDivisionByZeroMode) throws DroidDBExceptionConversionError, 
		DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, 
		DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {

	    // Reads the scalar id and argument count, then evaluates up to four argument expressions
	    // in order, even when skipping, so the offset moves past them. Missing arguments are empty
	    // DroidDBValue objects. The branches are chosen by id; unlisted ids throw as wireless
	    // functions.
	    DroidDBValue returnValue;
	    
	    // Read as a signed byte; every id listed above is below 128.
	    short scalarID = expression[offset++];	    
	    short argc = expression[offset++];

	    // Find the parameters
	    DroidDBValue arg1;
	    if (argc >= 1) {
		arg1 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg1 = new DroidDBValue(report.form);
	    }
	    DroidDBValue arg2;
	    if (argc >= 2) {
		arg2 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg2 = new DroidDBValue(report.form);
	    }
	    DroidDBValue arg3;
	    if (argc >= 3) {
		arg3 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg3 = new DroidDBValue(report.form);
	    }
	    DroidDBValue arg4;
	    if (argc >= 4) {
		arg4 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg4 = new DroidDBValue(report.form);
	    }

	    // When skipping, the arguments have been consumed and no result is needed.
	    if (skipping) {
		returnValue = null;
	    } else if (scalarID == SCALAR_ASCII) {
		// @ascii
		String val = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		if (val.length() == 0) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(0));
		} else {
		    // The first byte of the text in the platform default encoding, made unsigned: "A"
		    // gives 65 and an empty string gives 0.
		    short rawValue = val.getBytes()[0];
		    if (rawValue < 0) {
			rawValue += 256;  // Java returns signed but we want unsigned
		    }
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(rawValue));
		}
	    } else if (scalarID == SCALAR_CHAR) {
		// @char
		int val = arg1.getInteger();
		// Values above 127 are moved into the signed byte range, so 200 is stored as -56 and
		// decoded as a one-byte string.
		if (val > 127) {
		    val -= 256; // Java uses signed, but we want unsigned
		}
		byte rawValue[] = new byte[1];
		rawValue[0] =(byte)val;
		returnValue = new DroidDBValue(report.form, new String(rawValue));
	    } else if (scalarID == SCALAR_CONCAT) {
		// @concat
		throw new DroidDBExceptionNotImplemented("@concat not supported");
	    } else if (scalarID == SCALAR_DIFFERENCE) {
		// @difference
		throw new DroidDBExceptionNotImplemented("@difference not supported");
	    } else if (scalarID == SCALAR_INSERT) {
		// @insert
		String string1 = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int arg2i = arg2.getInteger();
		int arg3i = arg3.getInteger();
		String arg4s = arg4.getString(theOverflowMode, theDivisionByZeroMode);
		// @insert(s, start, count, new) replaces count characters from 1-based start: ("ABCDEF",
		// 2, 3, "xy") gives "AxyEF", and ("ABC", 2, 9, "z") is cut to count 2, giving "Az". A
		// start past the string's end throws.
		if (arg2i < 1 || arg3i < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
		int string1Length = string1.length();
		if (string1Length < arg2i) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
		if (arg3i > string1Length - arg2i + 1) {
		    arg3i = string1Length - arg2i + 1;  // Can delete past the end
		}
		String result = string1.substring(0, arg2i - 1);
		result += arg4s;
		result += string1.substring(arg2i + arg3i - 1);
		returnValue = new DroidDBValue(report.form, result);
	    } else if (scalarID == SCALAR_LCASE) {
		// @lcase
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		returnValue = new DroidDBValue(report.form, str.toLowerCase());
	    } else if (scalarID == SCALAR_LEFT) {
		// @left
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		// A negative count throws; a count past the end returns the whole string.
		int value = arg2.getInteger();
		if (value < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} else if (value > str.length()) {
		    value = str.length();  // @left treats this as non-error	
		}
		String val = str.substring(0, value);
		returnValue = new DroidDBValue(report.form, val);
	    } else if (scalarID == SCALAR_LENGTH) {
		// @len
		String val = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		// Trailing spaces are not counted
		while (val.endsWith(" ")) {
		    val = val.substring(0, val.length() - 1);
		}
		returnValue = new DroidDBValue(report.form, Integer.valueOf(val.length()));
	    } else if (scalarID == SCALAR_LOCATE) {
		// @locate
		String string1 = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		String string2 = arg2.getString(theOverflowMode, theDivisionByZeroMode);	
		// @locate(find, in, start) searches from 1-based start and returns a 1-based position, or
		// 0 when not found: ("B", "ABCB", 3) gives 4.
		int start = arg3.getInteger();
		if (start <= 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} else if (start > string2.length()) {
		    start = string2.length();  // not an error - e.g., @locate(a, b, 10^5)
		} 
		int index = string2.indexOf(string1, start - 1);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(index + 1));	  // Index is from zero, but we look at from one.  If not found, get back -1 but we want to return zero
	    } else if (scalarID == SCALAR_LTRIM) {
		// @ltrim
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		// e.g., trim space
		while (str.startsWith(" ")) {
		    str = str.substring(1);
		}
		returnValue = new DroidDBValue(report.form, str);
	    } else if (scalarID == SCALAR_REPEAT) {
		// @repeat
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		int count = arg2.getInteger();
		String result = "";
		// A count of zero or less gives an empty string.
		while (count > 0) {
		    result += str;
		    count--;
		}
		returnValue = new DroidDBValue(report.form, result);
	    } else if (scalarID == SCALAR_REPLACE) {
		// @replace
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		String oldString = arg2.getString(theOverflowMode, theDivisionByZeroMode);
		String newString = arg3.getString(theOverflowMode, theDivisionByZeroMode);
		// Both oldString and newString are taken literally, including characters such as '.',
		// '*', '$' and '\'.
		returnValue = new DroidDBValue(report.form, str.replace(oldString, newString));
	    } else if (scalarID == SCALAR_RIGHT) {
		// @right
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int count = arg2.getInteger();
		if (count < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} else if (count > str.length()) {
		    count = str.length();  // @right treats this as non-error
		}  
		// @right("ABCDE", 2) gives "DE".
		int index = str.length() - count;
		String val = str.substring(index, str.length());
		returnValue = new DroidDBValue(report.form, val);
	    } else if (scalarID == SCALAR_RTRIM) {
		// @rtrim
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		while (str.endsWith(" ")) {
		    str = str.substring(0, str.length() - 1);
		}
		returnValue = new DroidDBValue(report.form, str);
	    } else if (scalarID == SCALAR_SOUNDEX) {
		// @soundex
		throw new DroidDBExceptionNotImplemented("@soundex not supported");
	    } else if (scalarID == SCALAR_SPACE) {
		// @space
		int howManySpaces = arg1.getInteger();
		String spaces = "";
		for (int i = 0; i < howManySpaces; i++) {
		    spaces += " ";
		}
		returnValue = new DroidDBValue(report.form, spaces);
	    } else if (scalarID == SCALAR_SUBSTRING) {
		// @substr
		String string1 = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int arg2i = arg2.getInteger();
		int arg3i = arg3.getInteger();
		// A start below 1 or a negative length throws; both are then clamped to the string as the
		// examples show.
		if (arg2i < 1 || arg3i < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
		int string1Length = string1.length();
		if (string1Length < arg2i) {
		    arg2i = string1Length + 1;  // e.g., @substr(“ABC”, 4, 3) returns an empty string
		}
		if (arg3i > string1Length - arg2i + 1) {
		    arg3i = string1Length - arg2i + 1;  // e.g., @substr(“ABC”, 2, 3) doesn’t get anything after the 3rd character
		}
		String result = string1.substring(arg2i - 1, (arg2i - 1) + arg3i);
		returnValue = new DroidDBValue(report.form, result);
	    } else if (scalarID == SCALAR_UCASE) {
		// @ucase
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		returnValue = new DroidDBValue(report.form, str.toUpperCase());
	    } else if (scalarID == SCALAR_ABS) {
		// @abs
		switch(arg1.getDatatype())
		{
		    // INTEGER stays INTEGER and DOUBLE stays DOUBLE; other types throw.
		    case INTEGER:
			int valueInt = arg1.getInteger();
			if (valueInt > 0) {
			    returnValue = new DroidDBValue(report.form, Integer.valueOf(valueInt));
			} else {
			    // 0 falls here - if zero, it's Integer type
			    returnValue = new DroidDBValue(report.form, Integer.valueOf(-valueInt));
			}
			break;
		    case DOUBLE:
			double valueDouble = arg1.getDouble();
			if (valueDouble > 0) {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(valueDouble));
			} else {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(-valueDouble));
			}
			break;
		    case BOOLEAN:
			// Left unchanged
			returnValue = arg1;
			break;
		    default:
			throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} 
	    } else if (scalarID == SCALAR_ACOS) {
		// @acos
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.acos(val)));
	    } else if (scalarID == SCALAR_ASIN) {
		// @asin
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.asin(val)));
	    } else if (scalarID == SCALAR_ATAN) {
		// @atan
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.atan(val)));
	    } else if (scalarID == SCALAR_ATAN2) {
		// @atan2
		double val1 = arg1.getDouble();
		double val2 = arg2.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.atan2(val1, val2)));
	    } else if (scalarID == SCALAR_CEILING) {
		// @ceiling
		switch(arg1.getDatatype())
		{
		case INTEGER:
		    // Integer already integer
		    returnValue = arg1;
		    break;
		case BOOLEAN:
		    // Return the integer value
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(arg1.getInteger()));
		    break;
		case DOUBLE:
		    double valueDouble = arg1.getDouble();
		    // The ceiling of a DOUBLE is returned as an INTEGER: 2.1 gives 3 and -2.1 gives -2.
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) Math.ceil(valueDouble)));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} 
	    } else if (scalarID == SCALAR_COS) {
		// @cos
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.cos(val)));
	    } else if (scalarID == SCALAR_COT) {
		// @cot
		double val = arg1.getDouble();
		double value = Math.tan(val); // Cot = 1 / tan
		// A tangent of exactly 0 is reported as a division by zero.
		if (value == 0) {
		    throw new DroidDBExceptionDivisionByZero(report.form.getContext().getString(R.string.err_division_by_zero));
		}
		returnValue = new DroidDBValue(report.form, Double.valueOf(1 / value));
	    } else if (scalarID == SCALAR_DEGREES) {
		// @degrees
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.toDegrees(val)));
	    } else if (scalarID == SCALAR_EXP) {
		// @exp
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.exp(val)));
	    } else if (scalarID == SCALAR_FLOOR) {
		// @floor
		switch(arg1.getDatatype())
		{
		case INTEGER:
		    // Integer already integer
		    returnValue = arg1;
		    break;
		case BOOLEAN:
		    // Return the integer value
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(arg1.getInteger()));
		    break;
		case DOUBLE:
		    double valueDouble = arg1.getDouble();
		    // The floor of a DOUBLE is returned as an INTEGER: 2.9 gives 2 and -2.1 gives -3.
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) Math.floor(valueDouble)));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} 
	    } else if (scalarID == SCALAR_LOG) {
		// @log
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.log(val)));
	    } else if (scalarID == SCALAR_LOG10) {
		// @log10
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.log10(val)));
	    } else if (scalarID == SCALAR_MOD) {
		// @mod
		int val1 = arg1.getInteger();
		int val2 = arg2.getInteger();
		if (val2 == 0) {
		    throw new DroidDBExceptionDivisionByZero(report.form.getContext().getString(R.string.err_division_by_zero));
		}
		// Java's % keeps the dividend's sign: @mod(-7, 3) gives -1.
		returnValue = new DroidDBValue(report.form, Integer.valueOf(val1 % val2));
	    } else if (scalarID == SCALAR_PI) {
		// @pi
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.PI));
	    } else if (scalarID == SCALAR_POWER) {
		// @power
		double val1 = arg1.getDouble();
		double val2 = arg2.getDouble();
		// With an INTEGER base the result is cut to an int: @power(2, 0.5) gives 1.
		if (arg1.getDatatype() == DroidDBEnumDatatype.INTEGER) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) Math.pow(val1, val2)));
		} else {
		    returnValue = new DroidDBValue(report.form, Double.valueOf(Math.pow(val1, val2)));
		}
	    } else if (scalarID == SCALAR_RADIANS) {
		// @radians
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.toRadians(val)));
	    } else if (scalarID == SCALAR_RAND) {
		// @rand
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.random()));
	    } else if (scalarID == SCALAR_ROUND) {
		// @round
		double roundFactor = Math.pow(10, arg2.getInteger()); // e.g., if rounding to 2 places, multiply by 100, round, and then divide by 100 again
		switch(arg1.getDatatype())
		{
		case INTEGER:
		case BOOLEAN:
		    // Return an integer value (no need to show decimal)
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) (Math.floor((arg1.getDouble() * roundFactor) + 0.5) / roundFactor)));
		    break;
		case DOUBLE:
		    double valueDouble = arg1.getDouble();
		    returnValue = new DroidDBValue(report.form, Double.valueOf(Math.floor((valueDouble * roundFactor) + 0.5) / roundFactor));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
	    } else if (scalarID == SCALAR_SIGN) {
		// @sign
		double val = arg1.getDouble();
		if (val > 0) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(1));
		} else if (arg1.getDouble() == 0) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(0));
		} else {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(-1));
		}
	    } else if (scalarID == SCALAR_SIN) {
		// @sin
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.sin(val)));
	    } else if (scalarID == SCALAR_SQRT) {
		// @sqrt
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.sqrt(val)));
	    } else if (scalarID == SCALAR_TAN) {
		// @tan
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.tan(val)));
	    } else if (scalarID == SCALAR_TRUNCATE) {
		// @truncate
		double truncateFactor = Math.pow(10, arg2.getInteger()); // e.g., if truncating to 2 places, multiply by 100, truncate, and then divide by 100 again
		// To truncate toward zero, a negative value that floor moved down is stepped back by one:
		// -1.27 at 1 place becomes -12.7, floor -13, then -12, giving -1.2.
		double value = Math.floor(arg1.getDouble() * truncateFactor); // Round toward negative infinity
		if (arg1.getDouble() * truncateFactor < 0) {
		    // Negative number - floor moved away from zero, so step back toward zero
		    if (value != arg1.getDouble() * truncateFactor) {
			value += 1;
		    }
		}
		value = value / truncateFactor;  // Put back
		switch(arg1.getDatatype())
		{
		case INTEGER:
		case BOOLEAN:
		    // Return an integer value (no need to show decimal)
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) value));
		    break;
		case DOUBLE:
		    returnValue = new DroidDBValue(report.form, Double.valueOf(value));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
	    } else if (scalarID == SCALAR_CURDATE) {
		// @curdate
		throw new DroidDBExceptionNotImplemented("@curdate not supported");
	    } else if (scalarID == SCALAR_CURTIME) {
		// @curtime
		throw new DroidDBExceptionNotImplemented("@curtime not supported");
	    } else if (scalarID == SCALAR_DAYNAME) {
		// @dayname
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		// Day names come from the app's string resources, so they follow the device language.
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		switch (weekDay) {
		case Calendar.MONDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.monday));
		    break;
		case Calendar.TUESDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.tuesday));
		    break;
		case Calendar.WEDNESDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.wednesday));
		    break;
		case Calendar.THURSDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.thursday));
		    break;
		case Calendar.FRIDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.friday));
		    break;
		case Calendar.SATURDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.saturday));
		    break;
		case Calendar.SUNDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.sunday));
		    break;
		default:
		    throw new DroidDBExceptionNotImplemented("Invalid day of the week");
		} 
	    } else if (scalarID == SCALAR_DAYOFMONTH) {
		// @dayofmonth
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(dayOfMonth));
	    } else if (scalarID == SCALAR_DAYOFWEEK) {
		// @dayofweek
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		// The value is Calendar.DAY_OF_WEEK as is: Sunday is 1 and Saturday is 7.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(dayOfWeek));
	    } else if (scalarID == SCALAR_DAYOFYEAR) {
		// @dayofyear
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(dayOfYear));
	    } else if (scalarID == SCALAR_HOUR) {
		// @hour
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(hour));
	    } else if (scalarID == SCALAR_MINUTE) {
		// @minute
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int minute = calendar.get(Calendar.MINUTE);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(minute));
	    } else if (scalarID == SCALAR_MONTH) {
		// @monthofyear
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int month = calendar.get(Calendar.MONTH);
		// Calendar months count from 0, so 1 is added to give 1 to 12.
		returnValue = new DroidDBValue(report.form, Integer.valueOf(month + 1));
	    } else if (scalarID == SCALAR_MONTHNAME) {
		// @monthname
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int month = calendar.get(Calendar.MONTH);
		switch (month) {
		case 0:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.january));
		    break;
		case 1:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.february));
		    break;
		case 2:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.march));
		    break;
		case 3:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.april));
		    break;
		case 4:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.may));
		    break;
		case 5:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.june));
		    break;
		case 6:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.july));
		    break;
		case 7:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.august));
		    break;
		case 8:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.september));
		    break;
		case 9:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.october));
		    break;
		case 10:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.november));
		    break;
		case 11:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.december));
		    break;
		default:
		    throw new DroidDBExceptionNotImplemented("Invalid month of the year");
		} 
	    } else if (scalarID == SCALAR_NOW) {
		// @now
		throw new DroidDBExceptionNotImplemented("@now not supported");
	    } else if (scalarID == SCALAR_QUARTER) {
		// @quarterofyear
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int month = calendar.get(Calendar.MONTH);
		switch (month) {
		case 0:
		    // Fall through
		case 1:
		    // Fall through
		case 2:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(1));
		    break;
		case 3:
		    // Fall through
		case 4:
		    // Fall through
		case 5:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(2));
		    break;
		case 6:
		    // Fall through
		case 7:
		    // Fall through
		case 8:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(3));
		    break;
		case 9:
		    // Fall through
		case 10:
		    // Fall through
		case 11:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(4));
		    break;
		default:
		    throw new DroidDBExceptionNotImplemented("Invalid month of the year");
		} 
	    } else if (scalarID == SCALAR_SECOND) {
		// @second
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int seconds = calendar.get(Calendar.SECOND);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(seconds));
	    } else if (scalarID == SCALAR_TIMESTAMPADD) {
		// @timestampadd
		throw new DroidDBExceptionNotImplemented("@timestampadd not supported");
	    } else if (scalarID == SCALAR_TIMESTAMPDIFF) {
		// @timestampdiff
		throw new DroidDBExceptionNotImplemented("@timestampdiff not supported");
	    } else if (scalarID == SCALAR_WEEK) {
		// @week
		throw new DroidDBExceptionNotImplemented("@week not supported");
	    } else if (scalarID == SCALAR_YEAR) {
		// @year
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int year = calendar.get(Calendar.YEAR);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(year));
	    } else if (scalarID == SCALAR_VAR) {
		// @variable
		int varNo = arg1.getInteger();
		// Variables 0 to 99 are read. Any other number, or an unassigned variable, gives an empty
		// value.
		if (varNo < 0 || varNo >= 100) {
		    returnValue = null;
		} else {
		    returnValue = DroidDBVariable.get(report.form, (short) varNo);
		}
		if (returnValue == null) {
		    // If variable unassigned, it's NULL
		    returnValue = new DroidDBValue(report.form);
		}
	    } else if (scalarID == SCALAR_LAT || scalarID == SCALAR_LONG) {
		// @latitude / @longitude (respectively)
		String inputString = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		if (inputString == null) {
		    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		} else {
		    int commaIndex = inputString.indexOf(',');
		    if (commaIndex == -1) {
			returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		    } else {
			inputString = inputString.substring(commaIndex + 1);
			commaIndex = inputString.indexOf(',');
			if (commaIndex == -1) {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
			} else {
			    inputString = inputString.substring(commaIndex + 1);
			    if (scalarID == SCALAR_LONG) {
				// Skip the two latitude fields
				commaIndex = inputString.indexOf(',');
				if (commaIndex == -1) {
				    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				} else {
				    inputString = inputString.substring(commaIndex + 1);
				    commaIndex = inputString.indexOf(',');
				    if (commaIndex == -1) {
					returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				    } else {
					inputString = inputString.substring(commaIndex + 1);
					if (inputString.length() < 5) {
					    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
					} else {
					    // Longitude degrees take 3 digits (up to 180)
					    int deg = Integer.parseInt(inputString.substring(0, 3));
					    String remainder = inputString.substring(3);
					    commaIndex = remainder.indexOf(',');
					    if (commaIndex == -1) {
						returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
					    } else {
						// Minutes in real form
						double minutes = Double.parseDouble(remainder.substring(0, commaIndex));
						remainder = remainder.substring(commaIndex + 1);
						double latDouble = deg + (minutes / 60);
						if (remainder.length() == 0) {
						    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
						} else {
						    // Negate the number if S or W hemisphere
						    if (scalarID == SCALAR_LONG) {
							if (remainder.charAt(0) == 'W') {
							    latDouble = -latDouble;
							}
						    } else {
							if (remainder.charAt(0) == 'S') {
							    latDouble = -latDouble;
							}
						    }
						    returnValue = new DroidDBValue(report.form, Double.valueOf(latDouble));
						}
					    }
					}
				    }
				}
			    } else if (inputString.length() < 4) {
				returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
			    } else {
				int deg = Integer.parseInt(inputString.substring(0, 2));
				String remainder = inputString.substring(2);
				commaIndex = remainder.indexOf(',');
				if (commaIndex == -1) {
				    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				} else {
				    double minutes = Double.parseDouble(remainder.substring(0, commaIndex));
				    remainder = remainder.substring(commaIndex + 1);
				    double latDouble = deg + (minutes / 60);
				    if (remainder.length() == 0) {
					returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				    } else {
					// Negate the number if S or W hemisphere
					if (scalarID == SCALAR_LONG) {
					    if (remainder.charAt(0) == 'W') {
						latDouble = -latDouble;
					    }
					} else {
					    if (remainder.charAt(0) == 'S') {
						latDouble = -latDouble;
					    }
					}
					returnValue = new DroidDBValue(report.form, Double.valueOf(latDouble));
				    }
				}
			    }
			}
		    }
		}
	    } else if (scalarID == SCALAR_ALT) {
		// @altitude
		String inputString = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		if (inputString == null) {
		    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		} else {
		    int commaIndex;
		    // Skips nine fields and parses the tenth, which must be followed by a comma; otherwise
		    // the result is 0.0.
		    for (int i = 0; i < 9; i++) {
			commaIndex = inputString.indexOf(',');
			if (commaIndex == -1) {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
			    return returnValue;
			} else {
			    inputString = inputString.substring(commaIndex + 1);
			}
		    }
		    commaIndex = inputString.indexOf(',');
		    if (commaIndex == -1) {
			returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		    } else {
			double altitude = Double.parseDouble(inputString.substring(0, commaIndex));
			returnValue = new DroidDBValue(report.form, Double.valueOf(altitude));
		    }
		}
	    } else if (scalarID == SCALAR_SERIALNUMBER) {
		// @imei
		String imei = Settings.Secure.getString(report.form.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); // Note: does not get IMEI - gets an alternative 
		returnValue = new DroidDBValue(report.form, imei);
	    } else if (scalarID == SCALAR_FILEEXISTS) {
		// @fileexists
		String strFilename = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		File requestedFile = new File(report.form.getApplicationFolder(), strFilename);
		if (requestedFile.isFile()) {
		    returnValue = new DroidDBValue(report.form, Boolean.valueOf(true));
		} else {
		    returnValue = new DroidDBValue(report.form, Boolean.valueOf(false));
		}
	    } else if (scalarID == SCALAR_LANDSCAPE) {
		// @orientation
		DisplayMetrics dm = new DisplayMetrics();
		Activity activity = report.form.getActivity();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 0 when the display is taller than wide, 1 when wider than tall, and 2 when square.
		if (dm.heightPixels > dm.widthPixels) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(0));
		} else if (dm.heightPixels < dm.widthPixels) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(1));
		} else {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(2));	// Undetermined
		}
	    } else if (scalarID == SCALAR_BATTERY || scalarID == SCALAR_BACKUPBATTERY) {
		// @batterystate
		Activity activity = report.form.getActivity();
		Intent batteryStatus = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The battery change broadcast is read from the sticky intent returned by registerReceiver
		// with a null receiver. The result is level × 100 / scale in integer arithmetic, so 45 out
		// of 100 gives 45.
		returnValue = new DroidDBValue(report.form, batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
	    } else if (scalarID == SCALAR_FIXTYPE || scalarID == SCALAR_SAT || scalarID == SCALAR_HDOP || scalarID == SCALAR_GEOHEIGHT || scalarID == SCALAR_DIFFGPS || scalarID == SCALAR_DIFFREF) {
		// @gps*
		throw new DroidDBExceptionNotImplemented("GPS functions not supported");
	    } else {
		// Wireless functions
		throw new DroidDBExceptionNotImplemented("Wireless functions not supported");
	    }
	    return returnValue;
	}

		
		/**
		 * Reads one operator byte and recurses for its operands, returning the value. In skip mode
		 * it reads the same bytes and returns null. The formatting arguments are passed down to
		 * every string conversion.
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
				
				case OP_CONCAT:
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					v1 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					if (skip)
						return null;
					// Both sides are turned into text with the caller's formatting before they are
					// joined.
					return new DroidDBValue(report.form, v0.getString(fractionalDigits, datetimeFormat).concat(v1.getString(fractionalDigits, datetimeFormat)));
				
				// Constant operators
				
				case OP_VALUE:		// Integer
					if (skip) {
						// Skipping advances by the operand's exact size: 4 bytes for an int, 8 for
						// a double, 4 for a string offset.
						this.offset += 4;
						return null;
					}
					return new DroidDBValue(report.form, Integer.valueOf(this.getInt()));
				
				case OP_DOUBLEVALUE:		// Float
					if (skip) {
						this.offset += 8;
						return null;
					}
					return new DroidDBValue(report.form, Double.valueOf(this.getDouble()));
				
				case OP_STRINGVALUE:	// String
					if (skip) {
						this.offset += 4;
						return null;
					}
					return new DroidDBValue(report.form, this.getString(this.getInt()));
				
				// Column evaluation
				
				case OP_FIELD_BY_ID:
				{
					// Two 16-bit operands give the table and column. Null numeric or string
					// columns read as "", which printOneControl prints blank. Null dates throw
					// DroidDBExceptionNullDate, which callers turn into asterisks or skip.
					final int tableIndex = this.getShort();
					final int columnIndex = this.getShort();
					if (skip)
						return null;
					final DroidDBReportColumn column = report.table [tableIndex].column [columnIndex];
					switch (column.datatype) {
					case DOUBLE:
					case INTEGER:
					case STRING:
						return column.container.getValue() == null ? new DroidDBValue(report.form, "") : column.container.getValue();
					
					case DATETIME:
						if (column.container.getValue() == null)
							throw new DroidDBExceptionNullDate("Null date");
						return column.container.getValue();
					
					case BINARY: default:
						throw new DroidDBExceptionNotImplemented("Calculation not supported");
					}
				}
				
				// Scalar function evaluation
				
				case OP_SCALAR:
					return this.evaluateScalar(report, skip, fractionalDigits, datetimeFormat);
				
				// Conditional: condition, value if true, value if false
				
				case OP_LOGICAL_IF:
					// IF reads condition, then value, then else value. The untaken branch is
					// evaluated in skip mode so the offset ends after both. IF(1, 5, 6) returns 5
					// and skips 6.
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
				
				case OP_MACRO:
				{
					s0 = this.expression [this.offset];
					this.offset++;
					switch (s0) {
					case OP_MACRO_TODAY:	// Current date
					{
						if (skip)
							return null;
						// Today is a copy of report.now set to midnight, with milliseconds dropped
						// by / 1000 × 1000.
						final Date now = (Date)report.now.clone();
						now.setHours(0);
						now.setMinutes(0);
						now.setSeconds(0);
						now.setTime(now.getTime() / 1000 * 1000);
						return new DroidDBValue(report.form, now);
					}
					
					case OP_MACRO_NOW:		// Current date and time
						if (skip)
							return null;
						return new DroidDBValue(report.form, report.now);
					
					case OP_MACRO_PAGE:		// Page number
						if (skip)
							return null;
						return new DroidDBValue(report.form, Integer.valueOf(report.pageIndex + 1));
					
					case OP_MACRO_PAGECOUNT:
						if (skip)
							return null;
						// Placeholder page count
						return new DroidDBValue(report.form, Integer.valueOf(9999));
					
					case OP_MACRO_DAYS:		// One day in minutes, the unit of datetime values
						if (skip)
							return null;
						return new DroidDBValue(report.form, Integer.valueOf(1440));
					
					case OP_MACRO_DEVICENAME:
						if (skip)
							return null;
						// Falls back to the Android ID when the form has no device name.
						if ((report.form.getDeviceName() != null) && (report.form.getDeviceName().length() != 0))
							return new DroidDBValue(report.form, report.form.getDeviceName());
						else
							return new DroidDBValue(report.form, Settings.Secure.getString(report.form.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
					
					case OP_MACRO_COUNT:
					case OP_MACRO_LINENUM:
						// The operand is a 2-byte aggregate index, and the result is that
						// aggregate's valueSum, which is the record count for a column 0
						// aggregate.
						if (skip) {
							this.offset += 2;
							return null;
						}
						if (this.aggregate == null)
							throw new DroidDBExceptionNotImplemented("Nested aggregates not supported");
						return new DroidDBValue(report.form, Double.valueOf(this.aggregate [this.getShort()].valueSum));
					
					case OP_MACRO_SUM:
					case OP_MACRO_MIN:
					case OP_MACRO_MAX:
					case OP_MACRO_SUM_EXPRESSION:	// Sum with test expression
					case OP_MACRO_MIN_EXPRESSION:	// Minimum with test expression
					case OP_MACRO_MAX_EXPRESSION:	// Maximum with test expression
					{
						// The *_EXPRESSION variants carry a test expression after the index. It is
						// only skipped here, and the stored total is returned.
						i0 = this.getShort();
						if ((s0 == OP_MACRO_SUM_EXPRESSION) || (s0 == OP_MACRO_MIN_EXPRESSION) || (s0 == OP_MACRO_MAX_EXPRESSION))
							this.evaluate(report, true, fractionalDigits, datetimeFormat);
						if (skip)
							return null;
						if (this.aggregate == null)
							throw new DroidDBExceptionNotImplemented("Aggregate missing");
						switch (s0) {
						case OP_MACRO_SUM:
						case OP_MACRO_SUM_EXPRESSION:
							v0 = new DroidDBValue(report.form, Double.valueOf(this.aggregate [i0].valueSum));
							break;
						case OP_MACRO_MIN:
						case OP_MACRO_MIN_EXPRESSION:
							v0 = new DroidDBValue(report.form, Double.valueOf(this.aggregate [i0].valueMin));
							break;
						case OP_MACRO_MAX:
						case OP_MACRO_MAX_EXPRESSION:
							v0 = new DroidDBValue(report.form, Double.valueOf(this.aggregate [i0].valueMax));
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Aggregate error");
						}	
						// The total is converted back to its source type. Column 0 counts become
						// INTEGER. An expression aggregate that never received a value (NONE)
						// gives "", so an empty group prints blank.
						if (this.aggregate [i0].columnAggregate) {
							final int columnIndex = this.aggregate [i0].columnIndex;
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
				
				case OP_PLUS:
				case OP_MINUS:
				case OP_TIMES:
				case OP_DIV:
				case OP_NEGATIVE:
				case OP_LOGICAL_AND:
				case OP_LOGICAL_OR:
				case OP_LOGICAL_NOT:
					// Strings are read as numbers first. For OR the right side is evaluated only
					// when the left side is zero; AND always evaluates both.
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					if ((! skip) && (v0.getDatatype() == DroidDBEnumDatatype.STRING))
						v0.convertStringToNumber();
					if ((code != OP_NEGATIVE) && (code != OP_LOGICAL_NOT)) {
						// The right side of an "or" is skipped when the left side is already true
						v1 = this.evaluate(report, skip || ((code == OP_LOGICAL_OR) && (v0.getDouble() != 0.0)), fractionalDigits, datetimeFormat);
						if ((! skip) && ((code != OP_LOGICAL_OR) || (v0.getDouble() == 0.0)) && (v1.getDatatype() == DroidDBEnumDatatype.STRING))
							v1.convertStringToNumber();
					} else
						v1 = v0;
					if (skip)
						return null;
					// Result types: INTEGER with DOUBLE gives DOUBLE; a number plus a DATETIME
					// gives DATETIME; DATETIME minus DATETIME gives INTEGER; DATETIME plus or
					// minus a number gives DATETIME. BOOLEAN left operands are accepted only for
					// AND, OR and NOT and fall into the throw otherwise.
					switch (v0.getDatatype()) {
					case BOOLEAN:
						if ((code == OP_LOGICAL_AND) || (code == OP_LOGICAL_OR) || (code == OP_LOGICAL_NOT))
							break;
					case NONE: case BINARY: case STRING:
						throw new DroidDBExceptionNotImplemented("Invalid datatype for algebraic/boolean expression");
					case INTEGER:
						if (v1.getDatatype() == DroidDBEnumDatatype.DOUBLE)
							datatypeResult = DroidDBEnumDatatype.DOUBLE;
						else if (v1.getDatatype() == DroidDBEnumDatatype.DATETIME) {
							if (code == OP_PLUS)
								datatypeResult = DroidDBEnumDatatype.DATETIME;
							else
								datatypeResult = DroidDBEnumDatatype.INTEGER;
						} else
							datatypeResult = DroidDBEnumDatatype.INTEGER;
						break;
					case DOUBLE:
						if ((v1.getDatatype() == DroidDBEnumDatatype.DATETIME) && (code == OP_PLUS))
							datatypeResult = DroidDBEnumDatatype.DATETIME;
						else
							datatypeResult = DroidDBEnumDatatype.DOUBLE;
						break;
					case DATETIME:
						if (v1.getDatatype() == DroidDBEnumDatatype.DATETIME) {
							if (code == OP_MINUS)
								datatypeResult = DroidDBEnumDatatype.INTEGER;
							else
								datatypeResult = DroidDBEnumDatatype.DOUBLE;
						} else if ((code == OP_PLUS) || (code == OP_MINUS))
							datatypeResult = DroidDBEnumDatatype.DATETIME;
						else
							datatypeResult = v1.getDatatype();
						break;
					default:
						break;
					}
					switch (code) {
					case OP_PLUS:
						return new DroidDBValue(report.form, v0.getDouble() + v1.getDouble(), datatypeResult);
					case OP_MINUS:
						return new DroidDBValue(report.form, v0.getDouble() - v1.getDouble(), datatypeResult);
					case OP_TIMES:
						return new DroidDBValue(report.form, v0.getDouble() * v1.getDouble(), datatypeResult);
					case OP_DIV:
						// A zero divisor throws; printOneControl prints asterisks in its place.
						if (v1.getDouble() == 0)
							throw new DroidDBExceptionDivisionByZero(report.form.getContext().getString(R.string.err_division_by_zero));
						return new DroidDBValue(report.form, v0.getDouble() / v1.getDouble(), datatypeResult);
					case OP_NEGATIVE:
						return new DroidDBValue(report.form, - v0.getDouble(), datatypeResult);
					case OP_LOGICAL_AND:
						return new DroidDBValue(report.form, (Boolean)(v0.getBoolean() && v1.getBoolean()));
					case OP_LOGICAL_OR:
						return new DroidDBValue(report.form, (Boolean)(v0.getBoolean() || v1.getBoolean()));
					case OP_LOGICAL_NOT:
						return new DroidDBValue(report.form, (Boolean)(! v0.getBoolean()));
					}
					break;
				
				// Comparison operators
				
				case OP_EQUAL:
				case OP_NOTEQUAL:
				case OP_LESSTHAN:
				case OP_GREATERTHAN:
				case OP_LESSTHANOREQUAL:
				case OP_GREATERTHANOREQUAL:
					v0 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					v1 = this.evaluate(report, skip, fractionalDigits, datetimeFormat);
					if (skip)
						return null;
					// If either side is a string, both are compared as text without case;
					// otherwise the numeric difference is tested.
					if ((v0.getDatatype() == DroidDBEnumDatatype.STRING) || (v1.getDatatype() == DroidDBEnumDatatype.STRING))
						d0 = v0.getString(fractionalDigits, datetimeFormat).compareToIgnoreCase(v1.getString(fractionalDigits, datetimeFormat));
					else
						d0 = v0.getDouble() - v1.getDouble();
					switch (code) {
					case OP_EQUAL:
						return d0 == 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case OP_NOTEQUAL:
						return d0 != 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case OP_LESSTHAN:
						return d0 < 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case OP_GREATERTHAN:
						return d0 > 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case OP_LESSTHANOREQUAL:
						return d0 <= 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					case OP_GREATERTHANOREQUAL:
						return d0 >= 0 ? new DroidDBValue(report.form, (Boolean)true) : new DroidDBValue(report.form, (Boolean)false);
					}
					break;
				
				default:
					break;
			}
			// Unknown codes, and operator paths that return nothing, end here.
			throw new DroidDBExceptionNotImplemented("Calculation not supported");
		}
		
		protected DroidDBValue evaluate(DroidDBReport report, short fractionalDigits, short datetimeFormat)
		throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {
			// Every evaluation starts at offset 0. The lock keeps two threads from moving the
			// shared offset on the same instance at once.
			synchronized (this) {
				this.offset = 0;
				return this.evaluate(report, false, fractionalDigits, datetimeFormat);
			}
		}

		protected DroidDBValue evaluate(DroidDBReport report, int offset, short fractionalDigits, short datetimeFormat)
		throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {
			synchronized (this) {
				// Starts decoding at the given byte, which lets addToAggregates evaluate one
				// sub-expression of a larger expression.
				this.offset = offset;
				return this.evaluate(report, false, fractionalDigits, datetimeFormat);
			}
		}
        }
}
