package com.fenlatra.droiddb;
import java.io.IOException;
import java.text.ParseException;

public class DroidDBReportGenerate extends DroidDBReport
{
	// pdf specific
	private static final boolean PORTRAIT = false;
	/**
	 * Letter size in twips, 8.5 x 11 inches at 1440 per inch: 12240 = 8.5 * 1440 and 15840 = 11 *
	 * 1440.
	 */
	private static final int PAPER_WIDTH_IN_TWIPS = 12240;
	private static final int PAPER_HEIGHT_IN_TWIPS = 15840;
	/**
	 * Both orientations use the same margin: 360 twips is a quarter inch.
	 */
	private static final int PAPER_LEFT_RIGHT_MARGIN_IN_TWIPS = (PORTRAIT) ? 360 : 360;
	private static final int PAPER_TOP_BOTTOM_MARGIN_IN_TWIPS = (PORTRAIT) ? 360 : 360;
	/**
	 * The same letter page in points: 612 = 8.5 * 72 and 792 = 11 * 72. An 18 point margin equals
	 * the 360 twip margin.
	 */
	private static final int PAPER_WIDTH_IN_POINTS = 612;
	private static final int PAPER_HEIGHT_IN_POINTS = 792;
	private static final int PAPER_LEFT_RIGHT_MARGIN_IN_POINTS = (PORTRAIT) ? 18 : 18;
	private static final int PAPER_TOP_BOTTOM_MARGIN_IN_POINTS = (PORTRAIT) ? 18 : 18;
	
	private static final int POINTS_PER_INCH		= 72;
	private static final int TWIPS_PER_INCH			= 1440;
	/**
	 * 1440 / 72 = 20 twips per point. This division is exact, so no rounding is lost.
	 */
	private static final int TWIPS_PER_POINT		= TWIPS_PER_INCH		/ POINTS_PER_INCH;
  
  	// constants
	private static final int RCG_BREAK_SECT      = 0;  
	
	/**
	 * Table slot 0 holds the page header. Report tables run from slot 1 through slot 5 inclusive.
	 */
	protected final static int TABLE_PAGE_HEADER_INDEX = 0;
	protected final static int TABLE_FIRST_TABLE_INDEX = 1;
	protected final static int TABLE_LAST_TABLE_INDEX = 5;
	
	
	protected final static short OP_MACRO_PAGECOUNT = 6;

	protected final static short OP_MACRO = 8;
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
					if (report.pageBuffer.get(x, y) != ' ')
						break;
				}
				// output the line
				if (len > 0) 
				{
					for (x = 0; x < len; x++) 
					{
						newline[0] = report.pageBuffer.get(x, y);
						// Characters are written one at a time, and every write adds its returned
						// count to characterCount.
						count = ((report.dos != null) ? report.dos.writeString(new String(newline), false) : 0);
						report.characterCount += count;
					}
				}
				// output the newline
				if (lastLine || y != report.pageHeight - 1) 
				{
					count = ((report.dos != null) ? report.dos.writeString("", true) : 0);
					report.characterCount += count;
				}
				
				report.lineCount++;
			}
		}
		
		// The page break element is added even when there is no output stream.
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
		DroidDBReportExpression expObj;

		expObj = new DroidDBReportExpression(aggregate, stringSpace, expression);
		return expObj.evaluate(report, runOrder, controlType);
	}
	
	protected static DroidDBValue evaluateExpression(DroidDBReport report, DroidDBReportAggregate[] aggregate,
		byte[] stringSpace, byte[] expression, int pageRcd, boolean constantExpression, short runOrder, short controlType)
		throws DroidDBExceptionDivisionByZero, DroidDBExceptionNullDate,        		
	    DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument,
	    ParseException {
		DroidDBReportExpression expObj;

		expObj = new DroidDBReportExpression(aggregate, stringSpace, expression);
		return expObj.evaluate(report, pageRcd, runOrder, controlType);
	}
	
	protected static int wrapPrintHeight(DroidDBReport report, String string, short font, int columnWidthIn) 
	{
		return wrapPrintHeightPdf(report, string, font, columnWidthIn);
	}
	
	// count wrapped lines 
    protected static int wrappedStringHeight(String string, int columnWidth) 
    {
        int m, n, u;
        int lineCount = 0;
        int len;

        // A zero column width, or an empty string, gives a height of 0.
        if (columnWidth != 0) 
        {
            len = string.length();
    		n = 0;
            while (n < len) 
            {
                // u is the position of the last space on the line, -1 if none
                u = -1;
                // The scan stops at the column width, the end of the string, or a line break. A
                // line break itself does not take up a column.
                for (m = 0; m < columnWidth && n != len; n++, m++) 
                {
                    if (string.charAt(n) == ' ')
                        u = n;
                    if (string.charAt(n) == '\n' || string.charAt(n) == '\r' || string.charAt(n) == '\n')
                        break;
                }
                // The line stopped in the middle of a word. It is cut back to the last space, or,
                // if there is no space, extended to the end of the word. For example, "ab cd" at
                // width 3 is 2 lines, and "abcdef" at width 3 is 1 line.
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
                        // This leaves n on the word's last character, so the default case below
                        // steps past it and past one following space.
                        n--;
                    }
                }
                if (n < len) 
                {
                	
                    switch (string.charAt(n)) 
                    {
	                    // CRLF and LFCR pairs each count as a single break.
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
                lineCount++;
            }
        }
        
        return lineCount;
    }
	
    // set wrapped lines
    protected static void convertAndWrap(DroidDBReport report, String string, int coordinateX, int coordinateY, int columnWidth, int lineHeight) 
    {
        int m, n, u, v, i, start;
        int len;

        // Nothing is placed in the page buffer unless an output stream exists.
        if (report.dos != null) 
        {
            if (columnWidth != 0) 
            {
                // At most lineHeight rows are filled. Any remaining text is dropped.
                for (n = 0; lineHeight > 0 && n < string.length(); lineHeight--) {
                    len = string.length();
                    start = n;
                    // u is the position of the last space on the line (-1 if none), v the line length up to it
                    u = -1;
                    v = 0;
                    for (m = 0; m < columnWidth && n != len; n++, m++) {
                        if (string.charAt(n) == ' ') {
                            u = n;
                            // v includes the space itself, so the space is copied along with the
                            // line.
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
                            m = v;
                        }
                        else {
                            // no space on the line: skip to the end of the word
                            while (n < len && string.charAt(n) != ' ' && string.charAt(n) != '\n'
                                    && string.charAt(n) != '\r' && string.charAt(n) != '\n') {
                                n++;
                            }
                            n--;
                        }
                    }
                    // The copy is capped at columnWidth. A word longer than the column is cut off
                    // at the column edge, while its remaining characters are skipped.
                    for (i = 0; i < m && i < columnWidth; i++) {
                    	report.pageBuffer.set(coordinateX + i, coordinateY, string.charAt(start + i));
                    }
                    // Every wrapped line takes exactly one row, even when it has no characters.
                    coordinateY++; 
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
	    // This applies only when the graph band differs from the data band and an X section is
	    // set. Section index 0 is treated as no X data.
	    if (report.bandGraphIndex != report.bandGraphDataIndex && ctl.graphDataSectionXIndex != 0) 
	    {
	        table = report.table[report.tableGraphIndex];
	        band = table.band[report.bandGraphDataIndex];
	        sect = band.section[ctl.graphDataSectionXIndex];
	        ctlx = sect.control[ctl.graphDataControlXIndex];
	        
	        switch (ctlx.controlType) 
	        {
		        // Integer, double and boolean columns count as numeric. Every other datatype, and
		        // every other control type, is not graphable on the X axis.
		        case 2: // column
		            ctlc = (DroidDBReportControlColumn) ctlx;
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
		            
		        case 8: // calculated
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
		            
		        case 14: // lookup
		            ctx_lk = (DroidDBReportControlLookup) ctlx;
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
	
}
