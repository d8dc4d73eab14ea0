package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DroidDBRtf {
	public static final String FONT_ARIAL = "Arial";
	public static final String FONT_TIMESNEWROMAN = "Times New Roman";
	public static final String FONT_COURIER = "Courier";
	public static final byte RCG_ULINE = (byte) 1;
	public static final byte RCG_BOLD = (byte) 2;
	public static final byte RCG_RIGHT = (byte) 2;
	public static final byte RCG_ITALIC = (byte) 4;
	private static final int ANSI_CHARSET = 0;
	private static final int FF_ROMAN = 16;
	private static final int FF_SWISS = 32;
	private static final int FF_MODERN = 48;
	private static final int FF_SCRIPT = 64;
	private static final int FF_DECORATIVE = 80;
	private static final int RCG_MAX_WIDTH = 300;
	private static final int FRAME_DIST_FROM_TEXT = 180;
	private static final int PARAM_NONE = 0;
	private static final int PARAM_INT = 1;
	private static final char OPEN_BRACE      = '{';
	private static final char CLOSE_BRACE     = '}';
	private static final char SLASH           = '\\';
	private static final char SPACE           = ' ';
	private static final char TAB             = '\t';
	private static final char QUOTE           = '\'';
	private static final char CR              = '\r';
	private static final char LF              = '\n';
	private static final char PAGE_CHAR       = (char) 12;
	private static final char COL_CHAR        = (char) 22;
	private static final char NBSPACE_CHAR    = (char) 14;
	private static final char NBDASH_CHAR     = (char) 23;
	
	private class StrRtfFont {
		private int family;
		private int CharSet;
		private String name;
	}
	
	private class StrRtfOut {
		private char[] buf;                 // buffer of dynamic size
		private int BufLen;                // current size of buffer 
		private int BufIndex;              // index where next chunk will be added 
		// scratchpad for holding current line (word wrap)
		private char[] text; // [RCG_MAX_WIDTH+1]
		private int TextLen;
		private boolean SpacePending;   // did we add a control word that will need trailing space?
		private boolean WritingControl; // are we writing a control word
	
		// - private information for writing control words 
		private int GroupLevel;         // current group level 
		private boolean fFlush;         // flush line when long enough 
	}

	private class RCG {
		private StrRtfFont[] fontW;   // fonts written in this document 
		private int[] colorW; // colors written in this document 
		private int TotalFontsW;           // + 1 for each new font 
		private int MaxFontsW;             // # of items allocated for font table 
		// - RCGCOLOR handling -------------------------------------------- 
		private int TotalColorsW;          // + 1 for each new RCGColor 
		private int MaxColorsW;            // # of items allocated for color table 
		
		private StrRtfOut RtfW;       // state information for current doc
		private boolean ParaEndedW;   // last RcgInsertText call ended with "\r\n" 
	}

	private RCG w = new RCG();
	
	/**
	 * The 64-bit product keeps nNumber*nNumerator from overflowing; the quotient truncates toward
	 * zero.
	 */
	private int MulDiv(int nNumber, int nNumerator, int nDenominator) {
		return ((int) ((long)nNumber * (long)nNumerator / (long)nDenominator));
	}

	private void memcpy(char[] destination, int destinationOffset,
			            char[] source, int sourceOffset,
			            int count) {
		for(int index = 0; index < count; index++) {
			destination[destinationOffset + index] = source[sourceOffset + index];
		}
	}

	private void memcpy(char[] destination, char[] source, int count) {
		memcpy(destination, 0, source, 0, count);
	}

	/**
	 * Colors are packed as 0xRRGGBB. Example: 0xFF8000 gives red 255, green 128, blue 0.
	 */
	private int GetRValue(int color) {
		return (((color) >> 16) & 0xFF);		
	}

	private int GetGValue(int color) {
		return (((color) >> 8) & 0xFF);		
	}

	private int GetBValue(int color) {
		return ((color) & 0xFF);		
	}

	private int abs(int value) {
		return (value < 0 ? -value : value);
	}

	/***********************************************************
		FUNCTIONS FOR WRITING RTF CONTROL WORDS
	***********************************************************/
	private void FlushRtfLine(RCG w, StrRtfOut rtf) {
	    if( rtf.TextLen != 0 ) {   // if anything to flush
		    rtf.text[rtf.TextLen++] = CR;
		    rtf.text[rtf.TextLen++] = LF;
	
		    // The buffer grows by a quarter or to the exact need, whichever is larger. Example:
		    // BufLen 1000, BufIndex 990 and 40 pending chars give 1250.
		    if( rtf.BufIndex+rtf.TextLen > rtf.BufLen ) {
		    	int originalBufLen = rtf.BufLen;
		        rtf.BufLen = rtf.BufLen + rtf.BufLen/4;      // leave room for future growth
		        if( rtf.BufLen < rtf.BufIndex+rtf.TextLen ) rtf.BufLen = rtf.BufIndex+rtf.TextLen; 
		        char[] buf = new char[rtf.BufLen+1];
				memcpy( buf, rtf.buf, originalBufLen);
				rtf.buf = buf;
		    } 

            memcpy( rtf.buf, rtf.BufIndex, rtf.text, 0, rtf.TextLen);
		    rtf.BufIndex += rtf.TextLen;
	
		    rtf.TextLen = 0;
		    // The CR LF just written ends any pending control word, so no delimiter space is
		    // needed.
		    rtf.SpacePending = false;
	    } 
	} 
	
	private void PutRtfChar(RCG w, StrRtfOut rtf, char CurChar) {
	    
	    // The space delimits the preceding control word. BeginRtfGroup, EndRtfGroup,
	    // WriteRtfControl and FlushRtfLine clear the flag first because a brace, a backslash or a
	    // line end already delimits it.
	    if( rtf.SpacePending ) {  // did we add a control word
		    rtf.text[rtf.TextLen++] = SPACE;    // need terminating space now 
		    rtf.SpacePending = false;
	    } 
  
	    // If it's time, write out what we have
	    if( !rtf.WritingControl ) { 
    				
		    // fFlush is false between a backslash and the char it escapes, so these breaks never
		    // split an escape. Past 75 chars a break follows a space; past 100 chars it is taken
		    // anyway.
		    if( rtf.fFlush ) {
		    
		           // WORD WRAP
		           // This keeps lines readable. In RTF, a space can be ignored.
		           // After at least 75 chars, the line is broken at an
		           // existing space.
				 if( rtf.TextLen > RCG_MAX_WIDTH/4 && rtf.text[rtf.TextLen-1] == SPACE ) {
					    FlushRtfLine( w, rtf ); // flushing after a space 
	
				    // Ensure lines are less than 256 chars for all writing styles
				 } else if (rtf.TextLen > RCG_MAX_WIDTH/3) {
					    FlushRtfLine( w, rtf );
				 }
		    } 
	    }

	    // A backslash starts a new token, so breaking before it is harmless even inside a control
	    // word; this limits lines to 150 chars when no other break applied.
	    if (CurChar == SLASH && rtf.TextLen > (RCG_MAX_WIDTH/2)) {
		    FlushRtfLine( w, rtf );
	    }

	    // Always leave room for the "\r\n" added when the line is flushed
	    if( rtf.TextLen + 2 > RCG_MAX_WIDTH ) {
		    FlushRtfLine( w, rtf );
	    } 
	    rtf.text[rtf.TextLen++] = CurChar;      // drop off current char 
	} 

	private void PutRtfHexChar(RCG w, StrRtfOut rtf, char CurChar) {
	    // Only the low byte of CurChar is written; any higher bits are dropped.
	    char HiChar = (char) ((CurChar & 0xF0) >> 4);
	    char LoChar = (char) (CurChar & 0x0F);
	
	    // convert nibble into ASCII char
	    char HexChar;
	    if( HiChar <= 9 ) {
	    	HexChar = (char) (HiChar + '0');
	    } else {
	    	HexChar = (char) (HiChar + 'a' - 10);
	    }
	
	    PutRtfChar( w, rtf, HexChar );
	
	    // repeat
	    if( LoChar <= 9 ) {
		    HexChar = (char) (LoChar + '0');
	    } else {
	    	HexChar = (char) (LoChar + 'a' - 10);
	    }
	     
	    /*
	    ** Suppress the word-wrap flush so that the two hex digits are not split
	    */
	    boolean SaveFlag = rtf.WritingControl;
	    rtf.WritingControl = true;
	
	    PutRtfChar( w, rtf, HexChar );
	    rtf.WritingControl = SaveFlag;
	} 
	
	private void PutRtfSpecChar(RCG w, StrRtfOut rtf, char CurChar) {
	    PutRtfChar(w, rtf, SLASH);
	    // Clearing fFlush keeps the word-wrap breaks from splitting the quote and hex digits off
	    // the backslash. Example: 0xE9 goes out as \'e9.
	    rtf.fFlush = false;
	    PutRtfChar(w, rtf, QUOTE);
	    
	    PutRtfHexChar(w,rtf,CurChar);
	    rtf.fFlush = true;
	} 


	private void BeginRtfGroup(RCG w, StrRtfOut rtf) {
	    rtf.SpacePending = false;
	    rtf.GroupLevel++;
	    PutRtfChar(w, rtf, OPEN_BRACE);
	} 
	
	private void EndRtfGroup(RCG w, StrRtfOut rtf) {
	    rtf.SpacePending = false;
	    rtf.GroupLevel--;
	    PutRtfChar(w, rtf, CLOSE_BRACE);
	} 
	
	private void WriteRtfText(RCG w, StrRtfOut rtf, String text) {
		WriteRtfText(w, rtf, text.toCharArray(), text.length());
	}
	
	private void WriteRtfText(RCG w, StrRtfOut rtf, char[] text, int TextLen) {
		WriteRtfText(w, rtf, text, 0, TextLen);
	}
	
	private void WriteRtfText(RCG w, StrRtfOut rtf, char[] text, int offset, int TextLen) {
		
	    if( TextLen == 0 ) {
	    	return;
	    }
	
	    for(int i=0;i<TextLen;i++) {
	    
		    char CurChar = text[i + offset];
		    
		    // A char above 0xFF goes out as a "u" control word with a '?' fallback for readers without Unicode.
		    if( CurChar > 0xFF ) {
			    WriteRtfControl( w, rtf, "u", PARAM_INT, (short) CurChar );
			    PutRtfChar( w, rtf, '?' );
			    continue;
		    }

		    // Any other char with bit 0x80 set goes out as a \'hh escape of its low byte.
		    if( (CurChar & 0x0080) == 0x80 ) {
				    PutRtfSpecChar(w,rtf,CurChar);
			    continue;
		    }
	
		    // A backslash or brace becomes \\, \{ or \}. The two non-breaking chars get their
		    // backslash here and their '~' or '_' below, giving \~ and \_.
		    if( CurChar == SLASH || CurChar == OPEN_BRACE || CurChar == CLOSE_BRACE ||
		        CurChar == NBSPACE_CHAR || CurChar == NBDASH_CHAR) {
			    PutRtfChar( w, rtf, SLASH );
			    rtf.fFlush = false;
		    } 
	
		    // CR becomes \par and ends the output line; LF is dropped, so "\r\n" yields a single
		    // \par.
		    if( CurChar == CR ) {
		        WriteRtfControl( w, rtf, "par", PARAM_NONE, 0);
		        FlushRtfLine(w,rtf);
			    
		    } else if( CurChar == LF ) {
			    continue;
			    
		    } else if( CurChar == TAB ) {
		        WriteRtfControl( w, rtf, "tab", PARAM_NONE, 0 );
			    
		    } else if( CurChar == NBSPACE_CHAR ) {
			    // Non-breaking space
			    PutRtfChar( w, rtf, '~');
			    
		    } else if( CurChar == NBDASH_CHAR ) {
			    // Non-breaking dash
			    PutRtfChar( w, rtf, '_');
			    
		    } else if( CurChar == PAGE_CHAR ) {
			    WriteRtfControl( w, rtf, "page", PARAM_NONE, 0 );
			    
		    } else if( CurChar == COL_CHAR ) {
			    WriteRtfControl( w, rtf, "column", PARAM_NONE, 0 );
			    
		    } else {
			    PutRtfChar( w, rtf, CurChar );
		    } 
	
		    // Word wrap is allowed again once the whole escape for this char is written.
		    rtf.fFlush = true;
	    } 
	}
	
	
	private void WriteRtfControl(RCG w, StrRtfOut rtf, String control, int type, int val) {
		
	    rtf.SpacePending = false;
	    // WritingControl holds off word wrap so the name and its number stay on one line; setting
	    // SpacePending at the end makes the next plain char emit the delimiting space.
	    rtf.WritingControl = true;
	    
	    PutRtfChar( w, rtf, SLASH);
	    // The name goes through WriteRtfText, which leaves fFlush true afterwards.
	    WriteRtfText(w,rtf, control.toCharArray(), control.length() );    // required by control word definition
	    
	    if( type == PARAM_INT ) {
	    	WriteRtfText(w,rtf, Integer.toString(val));
	    } 
	    
		rtf.SpacePending = true;
	    rtf.WritingControl = false;
	    return;
	} 
	
	/***********************************************************
	FUNCTIONS FOR CONVERTING FORMATTING TYPES TO RTF
	***********************************************************/
	
	private void WriteRtfFont(RCG w, int FontId, int PointSize, byte style, boolean set) {
	    if( FontId >= 0) WriteRtfControl( w, w.RtfW, "f", PARAM_INT, FontId );
	    // \fs takes half points: 12 pt is written as \fs24.
	    if( PointSize > 0 ) WriteRtfControl( w, w.RtfW, "fs",PARAM_INT, 2*PointSize );

	    if( (style & RCG_ULINE) != 0 ) WriteRtfControl( w, w.RtfW, "ul", set ? PARAM_NONE : PARAM_INT, 0 );
	    if( (style & RCG_BOLD)  != 0 ) WriteRtfControl( w, w.RtfW, "b", set ? PARAM_NONE : PARAM_INT, 0 );
	    if( (style & RCG_ITALIC) != 0 ) WriteRtfControl( w, w.RtfW, "i", set ? PARAM_NONE : PARAM_INT, 0 );
	} 
	
	/***********************************************************
	FUNCTIONS FOR RTF DOCUMENT HANDLING
	***********************************************************/
	private void RtfNewDoc(RCG w) {
	    // - setup for the output file 
	    w.RtfW.BufLen = 1000; // initial size 
	    w.RtfW.buf = new char[w.RtfW.BufLen];
	    w.RtfW.BufIndex = 0;
	    
	    // - write RTF stuff
	    WriteRtfControl( w, w.RtfW, "ansi", PARAM_NONE, 0 );
	    
	    // - all our notes will be at the bottom of the page 
	    WriteRtfControl( w, w.RtfW, "ftnbj", PARAM_NONE, 0 );
	}
	
	private int AddToFontTbl(RCG w, String typeface) {
	    if( w.TotalFontsW >= w.MaxFontsW ) {
		    // Capacity grows by a quarter: 10, 12, 15, 18. Each array keeps one spare slot beyond
		    // the capacity.
		    int NewMax = MulDiv(w.MaxFontsW, 5, 4);
		    StrRtfFont[] fontW = new StrRtfFont[NewMax+1];
		    for(int index=0;index<w.TotalFontsW;index++) {
			    fontW[index] = w.fontW[index];
			}
		    w.fontW = fontW;
		    w.MaxFontsW = NewMax;
	    } 
	
	    w.fontW[w.TotalFontsW] = new StrRtfFont();
	    w.fontW[w.TotalFontsW].family = 0;
	    w.fontW[w.TotalFontsW].CharSet = ANSI_CHARSET;
	    w.fontW[w.TotalFontsW].name = new String(typeface);
	
	    // Names compare without case, matching the lookup in RcgTextFont.
	    if( typeface.equalsIgnoreCase(FONT_ARIAL)) {
	    	w.fontW[w.TotalFontsW].family = FF_SWISS;
	    } else if( typeface.equalsIgnoreCase(FONT_TIMESNEWROMAN)) {
	    	w.fontW[w.TotalFontsW].family = FF_ROMAN;
	    } else {
	    	// use default family for unknown styles
	    	w.fontW[w.TotalFontsW].family = FF_MODERN;
	    } 
	
	    	w.fontW[w.TotalFontsW].CharSet = ANSI_CHARSET;
	
	    w.TotalFontsW++;
	
	    // return the index of this font in the table 
	    return (w.TotalFontsW-1);
	}

	private int AddToColorTbl(RCG w, int color) {
	    if( w.TotalColorsW >= w.MaxColorsW ) {
		    // Capacity grows by a quarter, as for the font table.
		    int NewMax = MulDiv(w.MaxColorsW, 5, 4);
		    int[] colorW = new int[NewMax+1];
		    for(int index=0;index<w.TotalColorsW;index++) {
			    colorW[index] = w.colorW[index];
			}
		    w.colorW = colorW;
		    w.MaxColorsW = NewMax;
	    } 
	
	    w.colorW[w.TotalColorsW] = color;
	
	    w.TotalColorsW++;
	
	    // return the index of this color in the table 
	    return (w.TotalColorsW-1);
	}

	
	/**
	 * The line scratchpad holds RCG_MAX_WIDTH+1 chars. \ansi and \ftnbj are buffered as the first
	 * body content; the \rtf1 header is added only on save.
	 */
	public DroidDBRtf() {
	    // - allocate lists for colors and fonts 
	    w.RtfW = new StrRtfOut();
	    w.RtfW.buf = null;
	    w.RtfW.BufLen = 0;
	    w.RtfW.BufIndex = 0;
	    w.RtfW.text = new char[RCG_MAX_WIDTH+1];
	    w.RtfW.TextLen = 0;
	    w.RtfW.SpacePending = false;
	    w.RtfW.WritingControl = false;
	    w.RtfW.GroupLevel = 0;
	    w.RtfW.fFlush = true;                 // flush line when long enough 
	    w.MaxColorsW = 10;                    // # of items allocated for color table 
	    w.MaxFontsW = 10;                     // # of items allocated for font table 
	    w.colorW = new int[w.MaxColorsW+1];   // colors written in this doc 
	    w.fontW = new StrRtfFont[w.MaxFontsW+1];
	    w.TotalColorsW = 0;                   // + 1 for each new Color 
	    w.TotalFontsW = 0;                    // + 1 for each new Font 
	    w.ParaEndedW = true;               	  // does not start in the middle of a paragraph 
	    RtfNewDoc( w );
	}

	/**
	 * After this call w is null, so any further call on this object throws NullPointerException.
	 */
	public void RcgEndDoc() {
		w.fontW = null;
	    w.colorW = null;
	    w.RtfW.buf = null;
	    w.RtfW = null;
	    w = null;
	}

	public void RcgPaper(int width, int height, boolean landscape) {
	    // - assume portrait mode unless matching property is specified 
	    if( landscape ) {
	    	WriteRtfControl( w, w.RtfW, "lndscpsxn", PARAM_NONE, 0 );
	    }
	
	    // - page size is specified in twips 
	    WriteRtfControl( w, w.RtfW, "pgwsxn", PARAM_INT,width );
	    WriteRtfControl( w, w.RtfW, "pghsxn", PARAM_INT,height );
	} 

	public void RcgMargin(int LeftMargin, int RightMargin, int TopMargin, int BotMargin, int HdrMargin, int FtrMargin) {
	    WriteRtfControl( w, w.RtfW, "marglsxn", PARAM_INT,LeftMargin );
	    WriteRtfControl( w, w.RtfW, "margrsxn", PARAM_INT,RightMargin );
	    WriteRtfControl( w, w.RtfW, "margtsxn", PARAM_INT,TopMargin );
	    WriteRtfControl( w, w.RtfW, "margbsxn", PARAM_INT,BotMargin );
	    WriteRtfControl( w, w.RtfW, "headery", PARAM_INT, HdrMargin );
	    WriteRtfControl( w, w.RtfW, "footery", PARAM_INT, FtrMargin );
	} 

	public void RcgInitSect() {
	    WriteRtfControl( w, w.RtfW, "sectd", PARAM_NONE, 0 );
	} 

	public void RcgSectInfo(int columns, int ColSpace, boolean NewPage, int FirstPageNo) {
	    WriteRtfControl( w, w.RtfW, "sbkpage", PARAM_NONE, 0 );
	    WriteRtfControl( w, w.RtfW, "pgncont",PARAM_NONE, 0 );
	} 

	public void RcgBeginSectText() {
	} 

	public void RcgResetParaProp() {
	    WriteRtfControl( w, w.RtfW, "pard", PARAM_NONE, 0 );
	} 

	public void RcgInsertBreak(int type) {
	     //Do a section break:
	    WriteRtfControl( w, w.RtfW, "sect", PARAM_NONE, 0);
	} 

	public void RcgTextFont(String typeface, int PointSize, byte style, boolean set) {
	    // - check to see if this font is already in the font table 
	    int i;
	    // Lookup ignores case, so "arial" and "Arial" share one entry. The index is the \f number
	    // written to the font table on save, and entry 0 is the default font through \deff0.
	    for(i=0;i < w.TotalFontsW;i++) {
		    if( w.fontW[i].name.equalsIgnoreCase(typeface)) {
			break;
		    } 
		}
	
	    // if this is a new font, then add it to table
	    int FontId;
	    if( i == w.TotalFontsW ) {
		    // add new element to font table 
		    FontId = AddToFontTbl(w,typeface);
	    } else {
	    	// we just found it in table 
	    
	    	FontId = i;
	        }
	
	    // - tell RTF file which font
	    WriteRtfFont( w, FontId, PointSize, style, set );
	} 

	public void RcgParaFlags(byte flags) {
		// RCG_RIGHT has the same value as RCG_BOLD, so it has meaning only in paragraph flags,
		// never in a font style.
		if( (flags & RCG_RIGHT) == RCG_RIGHT) {
	     	  WriteRtfControl(w, w.RtfW, "qr", PARAM_NONE, 0);
		}
	} 

	public void RcgTextColor(int CurColor, boolean foreground) {
	    // - check to see if this color is already in the color table 
		int i;
	    // The index found or added is the \cf number, which must match the order the color table
	    // is written in on save.
	    for(i=0;i < w.TotalColorsW;i++) {
		    if( w.colorW[i] == CurColor ) {
		    	break;
		    } 
	    }
	
	    // if this is a new color, then add it to table
	    int ColorId;
	    if( i == w.TotalColorsW ) {
		    // add new element to color table 
		    ColorId = AddToColorTbl(w,CurColor);
	    } else {
	    	// we just found it in table 
	    
	    	ColorId = i;
	        }
	
	    // - tell RTF file which color
	    WriteRtfControl( w, w.RtfW, "cf", PARAM_INT, ColorId );
	} 


	public void RcgInsertText(String string) {
		char[] text = string.toCharArray();
		int len = string.length();
		
	    // ParaEndedW is true only when the string itself ends with CR LF; frames and drawing
	    // objects check it to emit \par first.
	    if( len >= 2 && text[len-2] == CR && text[len-1] == LF ) {
		    // paragraph has been closed all in one string
		    w.ParaEndedW = true;
	    } else {
	    	// does not close paragraph
	    
	    	w.ParaEndedW = false;
	        }
	
	    // do any translation appropriate to the export filter format
	    WriteRtfText(w, w.RtfW, text, len);
	}
	
	public void RcgBeginFrame(boolean PageRelative, int x, int y, int width, int height) {
	    // - close existing paragraph if necesary
	    if( !w.ParaEndedW ) {
		    WriteRtfControl( w, w.RtfW, "par", PARAM_NONE, 0);
		    w.ParaEndedW = true;
	    } 
	
	    // force line be written before trying to write section stuff.
	    // - prepare to write frame into RTF file
	    FlushRtfLine( w, w.RtfW );
	    // The group stays open until RcgEndFrame. GroupLevel counts it, so RcgSaveFile closes it
	    // if the frame is never ended.
	    BeginRtfGroup( w, w.RtfW );       // begin frame group
	    WriteRtfControl( w, w.RtfW, "pvpg",PARAM_NONE, 0 );  // position relative to page
	    WriteRtfControl( w, w.RtfW, "phpg",PARAM_NONE, 0 );
	    WriteRtfControl( w, w.RtfW, "posx",PARAM_INT,x );
	    WriteRtfControl( w, w.RtfW, "posy",PARAM_INT,y );
	    // A negative \absh asks for an exact height rather than a minimum.
	    WriteRtfControl( w, w.RtfW, "absh",PARAM_INT,-height );  // height always exact
	    WriteRtfControl( w, w.RtfW, "absw",PARAM_INT,width );
	    WriteRtfControl( w, w.RtfW, "dxfrtext",PARAM_INT,FRAME_DIST_FROM_TEXT );;
	    WriteRtfControl( w, w.RtfW, "dfrmtxtx",PARAM_INT,FRAME_DIST_FROM_TEXT );
	    WriteRtfControl( w, w.RtfW, "dfrmtxty",PARAM_INT,0 );
	} 

	public void RcgEndFrame()
	{
	    // - close existing paragraph if necesary
	    if( !w.ParaEndedW ) 
	    {
		    WriteRtfControl( w, w.RtfW, "par",PARAM_NONE, 0);
		    w.ParaEndedW = true;
	    } 
	
	    // - terminate frame in RTF file
	    EndRtfGroup( w, w.RtfW );         // end frame group
	    FlushRtfLine( w, w.RtfW );        // close out last line
	
	    return;
	}
	
	public void RcgDrawRect(boolean PageRelative, int x, int y,
        int width, int height, int ZOrder,
        int FillColor, int BorderColor, 
        int BorderWidth, boolean Xparent)
	{
	    // - close existing paragraph if necesary
	    if( !w.ParaEndedW ) 
	    {
		    WriteRtfControl( w, w.RtfW, "par",PARAM_NONE, 0 );
		    w.ParaEndedW = true;
	    } 
	
	    // Each drawing object starts on a fresh output line.
	    FlushRtfLine( w, w.RtfW );
	    
	    BeginRtfGroup( w, w.RtfW );            // begin rect group
	    WriteRtfControl( w, w.RtfW, "do",PARAM_NONE, 0 );
	    WriteRtfControl( w, w.RtfW, "dobypage",PARAM_NONE, 0);
	    WriteRtfControl( w, w.RtfW, "dobxpage",PARAM_NONE, 0);
	    WriteRtfControl( w, w.RtfW, "dprect",PARAM_NONE, 0);
	
	    WriteRtfControl( w, w.RtfW, "dpx",PARAM_INT, x );
	    WriteRtfControl( w, w.RtfW, "dpy",PARAM_INT, y);
	    WriteRtfControl( w, w.RtfW, "dpxsize",PARAM_INT, width );
	    WriteRtfControl( w, w.RtfW, "dpysize",PARAM_INT, height);
	    // A border width of zero or less draws no border line.
	    if(BorderWidth > 0) {
	    	WriteRtfControl( w, w.RtfW, "dplinesolid",PARAM_NONE, 0);
	    } else {
	    	WriteRtfControl( w, w.RtfW, "dplinehollow",PARAM_NONE, 0);
	    }
	
	    WriteRtfControl( w, w.RtfW, "dplinecor",PARAM_INT, GetRValue(BorderColor) );
	    WriteRtfControl( w, w.RtfW, "dplinecog",PARAM_INT, GetGValue(BorderColor) );
	    WriteRtfControl( w, w.RtfW, "dplinecob",PARAM_INT, GetBValue(BorderColor) );
	    WriteRtfControl( w, w.RtfW, "dplinew",PARAM_INT, BorderWidth );
	
	    WriteRtfControl( w, w.RtfW, "dpfillbgcr",PARAM_INT, GetRValue(FillColor) );
	    WriteRtfControl( w, w.RtfW, "dpfillbgcg",PARAM_INT, GetGValue(FillColor) );
	    WriteRtfControl( w, w.RtfW, "dpfillbgcb",PARAM_INT, GetBValue(FillColor) );
	    // A transparent rectangle gets fill pattern 0, so no fill is painted.
	    WriteRtfControl( w, w.RtfW, "dpfillpat",PARAM_INT, Xparent ? 0 : 1 );
	
	    EndRtfGroup( w, w.RtfW );         // end rect group
	    FlushRtfLine( w, w.RtfW );        // close out last line
	
		w.ParaEndedW = true;
	
		return;
	}
	
	public void RcgDrawLine(boolean PageRelative, int x1, int y1,
            int x2, int y2, int ZOrder, int LineColor,
            int LineWidth)
	{
		int FillColor    = 0x00FFFFFF;  // white
	
	    // - close existing paragraph if necesary
	    if( !w.ParaEndedW )
	    {
		    WriteRtfControl( w, w.RtfW, "par",PARAM_NONE, 0 );
		    w.ParaEndedW = true;
	    }
	
	    FlushRtfLine( w, w.RtfW );
	
	    BeginRtfGroup( w, w.RtfW );            // begin line group
	    WriteRtfControl( w, w.RtfW, "do",PARAM_NONE, 0 );
	    WriteRtfControl( w, w.RtfW, "dobypage",PARAM_NONE, 0 );
	    WriteRtfControl( w, w.RtfW, "dobxpage",PARAM_NONE, 0);
	    WriteRtfControl( w, w.RtfW, "dpline",PARAM_NONE, 0);
	
	    // The first \dpptx/\dppty pair is the start point, the second the end point.
	    WriteRtfControl( w, w.RtfW, "dpptx",PARAM_INT, x1 );
	    WriteRtfControl( w, w.RtfW, "dppty",PARAM_INT, y1 );
	    WriteRtfControl( w, w.RtfW, "dpptx",PARAM_INT, x2 );
	    WriteRtfControl( w, w.RtfW, "dppty",PARAM_INT, y2 );
	
	    // The bounding box uses the smaller corner and absolute extents. Example: (100,50) to
	    // (40,200) gives \dpx40, \dpy50, sizes 60 by 150.
	    WriteRtfControl( w, w.RtfW, "dpx",PARAM_INT, x1 < x2 ? x1 : x2 );
	    WriteRtfControl( w, w.RtfW, "dpy",PARAM_INT, y1 < y2 ? y1 : y2);
	    WriteRtfControl( w, w.RtfW, "dpxsize",PARAM_INT, abs(x2 - x1));
	    WriteRtfControl( w, w.RtfW, "dpysize",PARAM_INT, abs(y2 - y1));
	    WriteRtfControl( w, w.RtfW, "dplinesolid",PARAM_NONE, 0);
	
	    WriteRtfControl( w, w.RtfW, "dplinecor",PARAM_INT, GetRValue(LineColor) );
	    WriteRtfControl( w, w.RtfW, "dplinecog",PARAM_INT, GetGValue(LineColor) );
	    WriteRtfControl( w, w.RtfW, "dplinecob",PARAM_INT, GetBValue(LineColor) );
	
	    WriteRtfControl( w, w.RtfW, "dplinew",PARAM_INT, LineWidth );
	
	    WriteRtfControl( w, w.RtfW, "dpfillbgcr",PARAM_INT, GetRValue(FillColor) );
	    WriteRtfControl( w, w.RtfW, "dpfillbgcg",PARAM_INT, GetGValue(FillColor) );
	    WriteRtfControl( w, w.RtfW, "dpfillbgcb",PARAM_INT, GetBValue(FillColor) );
	    WriteRtfControl( w, w.RtfW, "dpfillpat",PARAM_INT, 1 );
	
	    EndRtfGroup( w, w.RtfW );         // end line group
	    FlushRtfLine( w, w.RtfW );        // close out last line
	
		w.ParaEndedW = true;
	
		return;
	}
	
	public void RcgInsertJpegFile(String jpgFile, int width, int height)
	throws EOFException, IOException, DroidDBExceptionNotImplemented {
		short filetype, heightImage, widthImage;
		StrRtfOut rtf;
		
		DroidDBBufferedInputStream dis = new DroidDBBufferedInputStream(new FileInputStream(jpgFile));
		try {
			filetype = dis.readShort();
			if(filetype != (short) 0xd8ff) {
				// Not JPEG
				throw new DroidDBExceptionNotImplemented("Expected JPG file not found");
			}
			for (;;) {
				if(dis.readRawByte() != (byte) 0xff) {
					throw new DroidDBExceptionNotImplemented("Expected JPG file not found");
				}
				byte frameType = dis.readRawByte();
				short len = dis.readShort();
				// JPEG segment lengths are stored high byte first, while readShort here yields the
				// first byte in the low half (the start marker bytes FF D8 compare as 0xd8ff), so
				// the two bytes are swapped before use.
				len = (short) ((((len << 8) & 0xff00) | ((len >> 8) & 0xff)));
				if((frameType == (byte) 0xc0) || // SOF_0 Baseline DCT - Huffman 
				   (frameType == (byte) 0xc1) || // SOF_1 Extended Sequential DCT - Huffman
				   (frameType == (byte) 0xc2) || // SOF_2 Progressive DCT Huffman
				   (frameType == (byte) 0xc3) || // SOF_3 Lossless (sequential) - Huffman
				   (frameType == (byte) 0xc5) || // SOF_5 Differential sequential DCT - Hufffman
				   (frameType == (byte) 0xc6) || // SOF_6 Differential Progressive DCT - Huffman
				   (frameType == (byte) 0xc7) || // SOF_7 Differential lossless (sequential) - Huffman
				   (frameType == (byte) 0xc9) || // SOF_9 Extended sequential DCT - Arithmetic
				   (frameType == (byte) 0xca) || // SOF_A Progressive DCT - Arithmetic
				   (frameType == (byte) 0xcb) || // SOF_B Lossless (sequential) - Arithmetic
				   (frameType == (byte) 0xcd) || // SOF_D Differential sequential DCT - Arithmetic
				   (frameType == (byte) 0xce) || // SOF_E Differential Progressive DCT - Arithmetic
				   (frameType == (byte) 0xcf)) { // SOF_F Differential lossless (sequential) - Arithmetic
					// Start of Frame tag
					break;
				}
				// The segment length counts its own two bytes, which are already read, so skipping
				// len-2 lands on the next 0xFF marker.
				dis.skipBytes(len-2);
			}
			// Skip the bits per sample
			dis.readRawByte();
			// In a start-of-frame segment the length is followed by one precision byte, then
			// height and width, each high byte first.
			heightImage = dis.readShort();
			// Fix endianness
			heightImage = (short) ((((heightImage << 8) & 0xff00) | ((heightImage >> 8) & 0xff)));
			widthImage = dis.readShort();
			// Fix endianness
			widthImage = (short) ((((widthImage << 8) & 0xff00) | ((widthImage >> 8) & 0xff)));

			// write header to output file
			rtf = w.RtfW;
			BeginRtfGroup (w, rtf);
			WriteRtfControl (w, rtf, "pict",PARAM_NONE, 0 );
			
			// Specify target width and height
			// in twips
			WriteRtfControl (w, rtf, "picwgoal", PARAM_INT, width);
			WriteRtfControl (w, rtf, "pichgoal", PARAM_INT, height);
			
			// Specify scaling, capped at 100 percent.
			int scale = width*100/(widthImage*15);
			if(scale > 100) {
				scale = 100;
			}
			WriteRtfControl (w, rtf, "picscalex", PARAM_INT, scale);
			scale = height*100/(heightImage*15);
			if(scale > 100) {
				scale = 100;
			}
			WriteRtfControl (w, rtf, "picscaley", PARAM_INT, scale);

			WriteRtfControl (w, rtf, "jpegblip",PARAM_NONE, 0 );
		} finally {
			dis.close();
		}
		
		// The second pass writes the whole file, header included, as hex digits after \jpegblip.
		// All header reads happen before the group is opened, so a rejected or truncated header
		// leaves the document untouched.
		DroidDBBufferedInputStream dis1 = new DroidDBBufferedInputStream(new FileInputStream(jpgFile));
		try {
			for(;;) {
				byte b;
				try {
					b = dis1.readRawByte();
				} catch(EOFException e) {
					// End of file is the only way out of this loop.
					break;
				}
				// Only the low 8 bits are encoded, so a negative byte still gives its own two
				// digits, e.g. byte 0xAB becomes "ab".
				PutRtfHexChar(w,rtf,(char) b);
			}
		} finally {
			dis1.close();
		}
		
		EndRtfGroup (w, rtf);
	}
	
    
    public void WriteNumber(DroidDBBufferedTextOutputStream dos, int num) throws IOException {
    	String szNum = Integer.toString(num);
    	dos.writeString(szNum, false);
    }

	/**
	 * The header and tables are written only here, after the body is buffered, because fonts and
	 * colors become known while text is added and RTF needs both tables before the body.
	 */
	public void RcgSaveFile(String OutFile) 
	throws FileNotFoundException, IOException {
		boolean result = false;
		
		DroidDBBufferedTextOutputStream dos = new DroidDBBufferedTextOutputStream(new FileOutputStream(OutFile, false));
		try {
			String line = "{\\rtf1\\uc1 ";
  	    	dos.writeString(line, false);
  	    	line = "\\deff0 ";
  	    	dos.writeString(line, false);
  	    	
  	    	// - spit out font and color table   
  		    //
  		    // start tags here
  	    	int ItemCount;
  		    if( w.TotalFontsW > 0 ) {
  	    		
  			    line = "{\\fonttbl";
  			    dos.writeString(line, false);
  			    // Starting at 1 puts breaks before entries 2, 5, 8 and so on.
  			    ItemCount = 1;
  			    
  			    for(int i=0;i < w.TotalFontsW;i++) {
  			    	
  				    if( ItemCount == 3 ) {
  					    dos.writeString("", true);
  					    ItemCount = 0;
  					} 
  				    ItemCount++;
  				    
  				    // tags go in middle 
  				    line = "{\\f";
  				    dos.writeString(line, false);
  				    
  				    WriteNumber(dos, i);
  				    
  				    // Family Table
  				    line = " ";
  				    dos.writeString(line, false);
  				    if( w.fontW[i].family == FF_ROMAN )
  				        line = "\\froman ";
  				    else if( w.fontW[i].family == FF_SWISS )
  					    line = "\\fswiss ";
  				    else if( w.fontW[i].family == FF_MODERN )
  					    line = "\\fmodern ";
  				    else if( w.fontW[i].family == FF_SCRIPT )
  					    line = "\\fscript ";
  				    else if( w.fontW[i].family == FF_DECORATIVE )
  					    line = "\\fdecor ";
  				    else
  					    line = "";
  				    
  				    if (!line.equals(""))
  				    	dos.writeString(line, false);
  				    
  				    //CharSet Table
  				    if( w.fontW[i].CharSet != ANSI_CHARSET ) {
  				        line = "\\fcharset";
  				        dos.writeString(line, false);
  				        WriteNumber(dos, w.fontW[i].CharSet);
  				        line = " ";
  				        dos.writeString(line, false);
  				    }
  	
  				    // <font name>;
  				    dos.writeString(w.fontW[i].name, false);
  				    dos.writeString(";", false);
  					dos.writeString("}", false);
  		        } // for
  		    	dos.writeString("}", false);
  		    } // font table
  	
  		    
  		    //////////////////////////////////////////////////////////
  		    // - spit out color table 
  	    	if( w.TotalColorsW > 0 ) {
  		        
  			    line = "{\\colortbl";
  			    dos.writeString(line, false);
  	          ItemCount = 1;
  		      
  			    for(int i=0;i < w.TotalColorsW;i++) {
  			    	
  				    if( ItemCount == 3 ) {
  					    dos.writeString("", true);
  					    ItemCount = 0;
  					} 
  				    ItemCount++;
  				    
  				    // tags go in middle 
  				    line = "\\red";
  				    dos.writeString(line, false);
  				    WriteNumber(dos, GetRValue(w.colorW[i]));
  				    line = "\\green";
  				    dos.writeString(line, false);
  				    
  				    WriteNumber(dos, GetGValue(w.colorW[i]));
  				    line = "\\blue";
  				    dos.writeString(line, false);
  				    WriteNumber(dos, GetBValue(w.colorW[i]));
  		
  				    line = ";";
  				    dos.writeString(line, false);
  		        } // for 
  		    	dos.writeString("}", false);
  	    	} // color table
  		    
  		    //////////////////////////////////////////////////////////
  		    // - write out the document body already buffered
  	    	if( w.RtfW.BufIndex > 0 ) {
  	    		dos.writeString(new String(w.RtfW.buf, 0, w.RtfW.BufIndex), false);
  	    	} 
  		    // - write complete line buffer only if contains data 
  	    	if( w.RtfW.TextLen > 0 ) {
  	    		dos.writeString(new String(w.RtfW.text, 0, w.RtfW.TextLen), false);
  	    	} 
  	
  		    // - close off all groups  
  	    	for(int i=0;i< w.RtfW.GroupLevel;i++) {
  	    		dos.writeString("}", false);
  	    	}
	    	dos.writeString("}", false);
	    	
	    	// result is set only after the last write, so any failure deletes the partial file at
	    	// OutFile.
	    	result = true;
		} finally {
			dos.close();
			if(result == false) {
				new File(OutFile).delete();
			}
		}
	} 
}
