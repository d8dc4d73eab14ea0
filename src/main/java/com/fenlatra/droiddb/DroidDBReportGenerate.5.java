package com.fenlatra.droiddb;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class DroidDBReportGenerate extends DroidDBReport {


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
      // A single blank quote character means the driver does not quote identifiers, so the SQL is
      // built without quoting.
      if (identifierQuoteCharacter.equals(" ")) {
          identifierQuoteCharacter = "";
      }
      
      //----------------------------------
      // Process Query information for each table
      //----------------------------------
      for (int tableIndex=0; tableIndex < report.table.length; tableIndex++) {
          // Table 0 has no statement. Its bands are printed with printBand(report, 0, ...) and
          // never from a query.
          if(tableIndex==0){
              report.table[0].statement = null;
          } else if (report.form.getDatabase().getmEnableCe() != null) {   
              mEnableCePrepare(report, tableIndex, identifierQuoteCharacter, oidRestriction);
          } else {
              sqlLocalPrepare(report, tableIndex, identifierQuoteCharacter, oidRestriction);
          }
          
      }
      
      // Lookup databases are opened only after every table statement has been prepared.
      openLookupDatabases(report, identifierQuoteCharacter);
  }
  
      
  protected
  static
  void
  closeReportFile (
        DroidDBReport report)
      throws IOException {
      
      // Clearing dos makes a repeated close a no-op. run closes on success and again in its
      // finally block.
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
        
        // Any earlier output is closed and deleted first, so each call starts from an empty file.
        // A null filename produces no text file.
        closeReportFile(report);
        deleteReportFile(report);
        if (filename == null) {
            report.dos = null;
        } else {
            report.file = new File(report.form.getApplicationFolder(), filename);
            // Append is false, so an existing file with this name is truncated.
            report.dos = new DroidDBBufferedTextOutputStream(new FileOutputStream(report.file,false));
        }

  }

  
  protected
  static
  void
  generateVariables(
        DroidDBReport report) {
      
      for (DroidDBReportTable table : report.table) {
          for (DroidDBReportCondition condition : table.condition) {
              // A variableIndex of -1 marks a condition with a fixed value. Only conditions bound
              // to a variable get the current variable value.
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
              // Only values that came from variables are cleared. Fixed condition values are kept
              // for the next run.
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

    // Each flag records a step that has completed. The finally block undoes only those steps. On
    // success each flag is cleared right after its explicit undo, so nothing is undone twice.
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
        // Table 1 is the first table with a query. Its result decides whether an empty body still
        // gets its header and footer, checked below.
        if (report.table.length > 1) {
            headerNonBlank = runQuery(report, 1);
        } else {
            headerNonBlank = false;
        }
        printBand(report, 0, 0/*ddbROL_REPORT_HEADER*/, false);
        
        //--------------------------
        // Initialize Body Band Details
        //--------------------------
        if (report.table.length > 1 && (headerNonBlank || !report.table[1].noHeaderAndFooterIfNoRecords)) {
            printRecords(report, 1);
        }

        //------------------
        // Print Report Footer
        //------------------
        if (report.table.length <= 1) {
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
        
        // The last page is flushed into the elements before the file is closed.
        outputPage(report, false);
        closeReportFile(report);
        reportFileOpened = false;
        // The end marker goes after all pages. SaveToRTF stops when it reaches it.
        report.elements.add(new DroidDBReportElementEnd());
        
        // Pages are numbered from zero, so the total is pageIndex+1. A last pageIndex of 2 gives
        // "3".
        String pageCount = DroidDBValue.convertIntegerToString((report.pageIndex+1));
        // The page total is unknown until every page is laid out, so text elements flagged as page
        // count are filled in only now.
        for (Iterator<DroidDBReportElement> i = report.elements.iterator(); i.hasNext(); ) {
            DroidDBReportElement element = i.next();
            if (element.elementType == 1 /*text*/) {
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
        report.connection.freeConnect();
        // Clearing the connection here stops the finally block from disconnecting it a second
        // time.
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
        
        // On failure the partly written report file is flushed, closed and then deleted, so no
        // partial output remains.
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

      // Exactly 256 selects the default: Courier, plain style, size taken from the character
      // height. A charHeight of 300 gives 12 points.
      if (fontCode == 256) {
          pointSize = charHeight/25;
          typeFace = "Courier";
          style = 0;
      } else {
          // The low 8 bits hold an explicit point size. Zero falls back to the size taken from
          // charHeight.
          if ((fontCode & 0xff)==0) {
              pointSize = charHeight/25;
          } else {
              pointSize = (fontCode & 0xff);
          }
          style = 0;
          // 0x4000 and 0x2000 are the same bits SetPDFFont reads as bold and italic. The RTF style
          // value also uses 0x1000.
          if ((fontCode & 0x4000)==0x4000) {
              style |= 2;
          }
          if ((fontCode & 0x2000)==0x2000) {
              style |= 4;
          }
          if ((fontCode & 0x1000)==0x1000) {
              style |= 1;
          }
          // Bits 0x300 choose the face: 512 Arial, 768 Times New Roman, anything else Courier.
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
      // Cells are kept at a 1:2 width to height ratio. In the 80 x 60 example, 144*2 > 252, so
      // charWidth becomes 126.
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
              12240,
              15840,
              false);
          // The 360 twip margins are a quarter inch. Every element position below adds 360 so it
          // lands inside the margin.
          docId.RcgMargin(
              360,
              360,
              360,
              360,
              0,
              0);
          docId.RcgBeginSectText();
          SetRTFFont(report, docId, charHeight, (short)256);
          
          //----------------------
          // Iterate through Elements
          //----------------------
          for (int idxElement = 0; idxElement < report.elements.size(); idxElement++) {
              DroidDBReportElement Element = report.elements.get(idxElement);
              
              switch (Element.elementType) {

              case 1: // text
                  {
                      DroidDBReportElementText elementText = (DroidDBReportElementText)Element;
                      int x1, x2, y1, y2;
                      x1 = (Element.xPosition * charWidth) + 360;
                      y1 = (Element.yPosition * charHeight) + 360;
                      x2 = x1 + (elementText.width  * charWidth);
                      y2 = y1 + (elementText.height * charHeight);
                      // Text elements with a barcode style are not written to RTF.
                      if(elementText.barcodeStyle == 0) {
                          if(elementText.number) {
                              // Numeric text uses paragraph flag 2 for its frame. The paragraph
                              // properties are reset after the frame so later text is unaffected.
                              docId.RcgParaFlags((byte)2);
                          }
                          docId.RcgBeginFrame(true, x1, y1, x2-x1, y2-y1);

                          // A non-default font applies only to this element. The base Courier font
                          // is restored afterwards so the next element starts from it.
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



              case 2: // horizontal line
                  {
                      DroidDBReportElementLine elementLine = (DroidDBReportElementLine)Element;
                      int x1, x2, y1, y2;
                      x1 = (Element.xPosition * charWidth) + 360;
                      y1 = (Element.yPosition * charHeight) + 360;
                      x2 = x1 + (elementLine.length    * charWidth);
                      y2 = y1 + (elementLine.thickness * 20); //--- 20 twips per point
                      docId.RcgDrawRect(
                          true,
                          x1, y1, x2-x1, y2-y1, 0,
                          elementLine.colorForeground,
                          elementLine.colorForeground, 1, false);
                  }
                  break;


              case 3: // vertical line
                  {
                      DroidDBReportElementLine elementLine = (DroidDBReportElementLine)Element;
                      int x1, x2, y1, y2; 
                      x1 = (Element.xPosition * charWidth) + 360;
                      y1 = (Element.yPosition * charHeight) + 360;
                      x2 = x1 + (elementLine.thickness * 20); //--- 20 twips per point
                      y2 = y1 + (elementLine.length    * charHeight);
                      docId.RcgDrawRect(
                          true,
                          x1, y1, x2-x1, y2-y1, 0,
                          elementLine.colorForeground,
                          elementLine.colorForeground, 1, false);
                  }
                  break;

                  
              case 4: // scribble
                  {
                      DroidDBReportElementScribble elementScribble = (DroidDBReportElementScribble)Element;
                      int x1, x2, y1, y2;
                  
                      x1 = (Element.xPosition	* charWidth) + 360;
                      y1 = (Element.yPosition	* charHeight) + 360;
                      x2 = x1 + (elementScribble.width	* charWidth);
                      y2 = y1 + (elementScribble.height	* charHeight);
                  
                      docId.RcgBeginFrame(true, x1, y1, x2-x1, y2-y1);
                  
                      // JPEG files are embedded directly. Any other image is first converted to a
                      // temporary JPEG.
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
                              // Without an in-memory bitmap the image is decoded from its file.
                              bitmap = BitmapFactory.decodeFile(elementScribble.filename);
                          }
                          // The element index makes the temporary name unique within one save.
                          String tempFilename = new File(report.form.getApplicationFolder(), "temp"+Integer.toString(idxElement)+".jpg").getAbsolutePath();
                          BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(tempFilename));
                          try {
                              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                              fos.flush();
                              fos.close();
                              // fos is cleared once closed so the finally block does not close it
                              // again. The temporary file is deleted whether or not the insert
                              // succeeded.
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
                          // A disposable bitmap is released after use. A later save then decodes
                          // it again from filename.
                          if ((bitmap != null) && (elementScribble.bitmapIsDisposable)) {
                              elementScribble.bitmap = null;
                              bitmap.recycle();
                          }
                      }
                  
                      docId.RcgInsertText("\r\n");  
                  
                      docId.RcgEndFrame();
                  }
                  break;

              case 5: // page break
                  {
                      // Each page break starts a new section with the same paper, margins and base
                      // font as the first page.
                      docId.RcgInsertBreak(0);
                      docId.RcgInitSect();
                      docId.RcgSectInfo(1, 0, true, 0);
                      docId.RcgPaper(
                          12240,
                          15840,
                          false);
                      docId.RcgMargin(
                          360,
                          360,
                          360,
                          360,
                          0,
                          0);
                      docId.RcgBeginSectText();
                      SetRTFFont(report, docId, charHeight, (short)256);
                  }
                  break;
  
              case 6: // end
                  // The end element stops the loop by moving the index to the last element.
                  // Anything after it is ignored.
                  idxElement = report.elements.size()-1;
                  break;

              case 7: // bool
                  {
                      DroidDBReportElementBool elementBool = (DroidDBReportElementBool)Element;
                      int x1, x2, y1, y2; 
                      x1 = (Element.xPosition * charWidth) + 360;
                      y1 = (Element.yPosition * charHeight) + 360;
                      x2 = x1 + (elementBool.width  * charWidth);
                      y2 = y1 + (elementBool.height * charHeight);
                      // The box is always drawn. A true value adds an X made of its two diagonals.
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

              case 8: // graph
                  {
                      // Graphs are not drawn in RTF output
                      DroidDBReportElementGraph elementGraph = (DroidDBReportElementGraph)Element;
                      int x1, x2, y1, y2; 
                      x1 = (Element.xPosition * charWidth) + 360;
                      y1 = (Element.yPosition * charHeight) + 360;
                      x2 = x1 + (elementGraph.width  * charWidth);
                      y2 = y1 + (elementGraph.height * charHeight);
                  }
                  break;

              default:
                  throw new DroidDBExceptionNotImplemented("Unknown Report Element");
              }

          }
          
          // The text output file from run is deleted. report.file then points at the RTF file
          // instead.
          if (report.file != null) {
              report.file.delete();
              report.file = null;
          }
  
          report.file = new File(report.form.getApplicationFolder(), filename);
          docId.RcgSaveFile(report.file.getAbsolutePath());
  
          result = true;

      } finally {
          // The document is always ended. If saving did not finish, whatever file report.file
          // names is deleted.
          docId.RcgEndDoc();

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
      
      // Same bit layout as SetRTFFont, but the default size is charHeight itself. The size is
      // returned because a PDF font here is selected only by its Type1 name.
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
          // Bold and italic pick one of the standard Type1 names for the face. Bit 0x1000 is not
          // used for PDF.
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
  
/**
 * Returns how many lines the text needs when wrapped to width characters, counted in scaled units.
 * A zero-width or empty string gives 0.
 */
private static
int
wrapPrintHeightPdf(
      DroidDBReport report,
      String string,
      short font,
      int width) {
      
      DroidDBCharMetricsPdf charMetrics = new DroidDBCharMetricsPdf(report, font);

      
      // Width is scaled into metric units. With a scaling factor of 2, a width of 10 allows 20
      // units per line.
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
                      // A line that would split a word breaks at the last space instead. A word
                      // with no space is kept whole on one line.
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
              // A CR/LF or LF/CR pair counts as one break. A single space after the break is
              // skipped so the next line does not start with it.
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
      // Lines are converted back to report rows and rounded up. With a factor of 2, 3 lines give
      // 3/2 + 0.999999, which truncates to 2.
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

    // Dynamic fonts limited to one line are cut to maxLineCharCount characters, with no wrapping.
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

        int maxChars = (int)(maxLineCharCount  * charMetrics.getScalingFactor());
        // The line limit is scaled like the width. Output stops once that many lines are written,
        // even if text is left.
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
                        // The length counts the space itself, so a line broken at a space keeps
                        // that trailing space.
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
                // A word longer than the line is cut to maxChars. The rest of that word is
                // skipped, because pos has already moved to its end.
                if (maxChars < lineChars) {
                    lineChars = maxChars;
                }
                docId.addText(
                    xPosition,
                    yPosition,
                    adjustedPointSize,
                    String.substring(lineStart, lineStart + lineChars),
                    colorForeground);
                // PDF y grows upward, so each following line is placed one character height lower.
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

}
