/*
 * Builds a report for a DroidDBForm and sends the output to Bluetooth printing, a saved PDF, an
 * email chooser or the Android print framework. Each public entry point follows the same steps in
 * the same order: it creates a fresh DroidDBReport, lets DroidDBReportTemplate.read fill it from
 * the named template, and has DroidDBReportGenerate.run produce output, sometimes followed by
 * SaveToPDF. The instance carries the template structure (tables, bands, sections, controls), the
 * generated element list, paging state and the output file. The nested classes describe those
 * pieces, and every element subclass fixes its type tag through the shared element constructor.
 */
package com.fenlatra.droiddb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DroidDBReport
  {
  /**
   * Opaque black in Android's ARGB int layout: the alpha byte is 0xff and red, green and blue are
   * all zero.
   */
  public static final int     COLOR_BLACK = 0xff000000;

  protected DroidDBReportODBC.Connection connection;
  protected DroidDBForm form;
  /**
   * One DroidDBReportPageStart per entry, each holding an element index, a character index and a
   * page height; the constructor does not set it, so it stays null until other code assigns it.
   */
  protected ArrayList<DroidDBReportPageStart> pageStart;

  // Public interface

  public static void bluetoothPrint(DroidDBForm droidDBForm, String reportName, int oidRestriction)
    throws
      DroidDBExceptionBluetooth,
      DroidDBExceptionBadScalarArgument,
      DroidDBExceptionConversionError,
      DroidDBExceptionDivisionByZero,
      DroidDBExceptionNotImplemented,
      DroidDBExceptionReportAndTerminate,
      EOFException,
      IOException,
      ParseException
    {
    // Each call builds its own report object, so no output file or element list is shared between
    // calls.
    DroidDBReport report = new DroidDBReport(droidDBForm);
    DroidDBReportTemplate.read(report, reportName);
    // Generation is given the text name "$Report.txt", and the Bluetooth step below runs only when
    // report.file is non-null afterwards.
    DroidDBReportGenerate.run(report, "$Report.txt", oidRestriction);
    if (report.file != null)
      {
      DroidDBBluetooth.print(droidDBForm, report.file.getAbsolutePath());
      // The temporary report file is removed only after DroidDBBluetooth.print has returned
      // normally.
      deleteReportFile(report);
      }
    }

  public static void createFile(DroidDBForm droidDBForm, String reportName, int oidRestriction)
    throws
      DroidDBExceptionBadScalarArgument,
      DroidDBExceptionConversionError,
      DroidDBExceptionDivisionByZero,
      DroidDBExceptionNotImplemented,
      DroidDBExceptionReportAndTerminate,
      EOFException,
      IOException,
      OutOfMemoryError,
      ParseException
    {
    DroidDBReport report = new DroidDBReport(droidDBForm);
    DroidDBReportTemplate.read(report, reportName);
    // A null file name is passed to generation here, and SaveToPDF then receives the report name
    // plus ".pdf"; for example, a report named "Orders" gives "Orders.pdf".
    DroidDBReportGenerate.run(report, null, oidRestriction);
    DroidDBReportGenerate.SaveToPDF(report, reportName + ".pdf");
    }

  public static void email(DroidDBForm droidDBForm, String reportName, int oidRestriction)
    throws
      DroidDBExceptionBadScalarArgument,
      DroidDBExceptionConversionError,
      DroidDBExceptionDivisionByZero,
      DroidDBExceptionNotImplemented,
      DroidDBExceptionReportAndTerminate,
      EOFException,
      IOException,
      OutOfMemoryError,
      ParseException
    {
    DroidDBReport report = new DroidDBReport(droidDBForm);
    DroidDBReportTemplate.read(report, reportName);
    // The template's emailAttachmentAsText flag picks the attachment format: when set, the report
    // is generated as "$Report.txt"; otherwise generation is followed by SaveToPDF with
    // "$Report.pdf".
    if (report.emailAttachmentAsText == true)
      {
      DroidDBReportGenerate.run(report, "$Report.txt", oidRestriction);
      }
    else
      {
      DroidDBReportGenerate.run(report, null, oidRestriction);
      DroidDBReportGenerate.SaveToPDF(report, "$Report.pdf");
      }
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    // The address and subject from the template both pass through DroidDBVariable.resolve with the
    // form before going into the intent, and exactly one recipient is set.
    String[] recipients = new String[] {DroidDBVariable.resolve(droidDBForm, report.emailAddress)};
    intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, DroidDBVariable.resolve(droidDBForm, report.emailSubject));
    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + report.file.getAbsolutePath()));
    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
    // createChooser with a null title lets the user pick the sending app, and the chooser is
    // started from the form's activity.
    droidDBForm.getActivity().startActivity(Intent.createChooser(intent, null));
    }

  /**
   * Generates a PDF as "$Report.pdf" and submits it to PrintManager through an adapter that
   * streams the file unchanged. The android.print classes exist only from API level 19, so a
   * NoClassDefFoundError raised while using them is turned into DroidDBExceptionNotImplemented
   * after the temporary file is deleted.
   */
  @SuppressWarnings("GrazieInspection")
  @TargetApi(19)
  public static void print(DroidDBForm droidDBForm, String reportName, int oidRestriction)
    throws
      ClassNotFoundException,
      DroidDBExceptionBadScalarArgument,
      DroidDBExceptionConversionError,
      DroidDBExceptionDivisionByZero,
      DroidDBExceptionNotImplemented,
      DroidDBExceptionReportAndTerminate,
      EOFException,
      IOException,
      OutOfMemoryError,
      ParseException
    {
    DroidDBReport report = new DroidDBReport(droidDBForm);
    try
      {
      DroidDBReportTemplate.read(report, reportName);
      DroidDBReportGenerate.run(report, null, oidRestriction);
      DroidDBReportGenerate.SaveToPDF(report, "$Report.pdf");
      // When generation leaves report.file null, nothing is submitted and the method returns
      // without error.
      if (report.file != null)
        {
        // The anonymous subclass reaches the report through the adapter's report field, which its
        // constructor sets.
        PrintDocumentAdapter printDocumentAdapter = new DroidDBReportPrintDocumentAdapter(report, reportName)
          {
          @Override
          public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
            {
            // Layout only checks for cancellation and describes the document; no pages are laid
            // out here because the PDF file already exists.
            if (cancellationSignal.isCanceled())
              {
              callback.onLayoutCancelled();
              }
            else
              {
              // The file's name becomes the document name, and passing true to onLayoutFinished
              // tells the framework the layout changed, so it goes on to request a write.
              PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(this.report.file.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
              callback.onLayoutFinished(printDocumentInfo, true);
              }
            }

          @Override
          public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback)
            {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try
              {
              // The requested page ranges are not consulted: the whole file is copied and
              // ALL_PAGES is reported when the copy finishes.
              inputStream = new FileInputStream(this.report.file);
              outputStream = new FileOutputStream(destination.getFileDescriptor());
              byte[] buffer = new byte[1024];
              int size;
              // read returns -1 at end of file, which ends the loop; with the 1024-byte buffer, a
              // 2500-byte PDF is copied in chunks of 1024, 1024 and 452 bytes.
              while ((size = inputStream.read(buffer)) > 0)
                {
                outputStream.write(buffer, 0, size);
                }
              callback.onWriteFinished(new PageRange[] {
                PageRange.ALL_PAGES
              });
              }
            catch (IOException e)
              {
              // onWrite declares no checked exceptions, so an I/O error is reported through the
              // callback with the exception's message instead of being thrown.
              callback.onWriteFailed(e.getMessage());
              }
            finally
              {
              // The output stream is closed first, then the input stream, and an IOException
              // raised while closing is swallowed, so the result already sent to the callback is
              // left as it is.
              try
                {
                if (outputStream != null)
                  {
                  outputStream.close();
                  }
                if (inputStream != null)
                  {
                  inputStream.close();
                  }
                }
              catch (IOException e)
                {
                // Empty
                }
              }
            }
          };
        // getSystemService can return null; in that case the temporary file is deleted and the
        // failure is raised as DroidDBExceptionNotImplemented.
        PrintManager printManager = (PrintManager)report.form.getActivity().getSystemService(Context.PRINT_SERVICE);
        if (printManager == null)
          {
          deleteReportFile(report);
          throw new DroidDBExceptionNotImplemented("PRINT_SERVICE not available on this device");
          }
        // The print job is named after the app_name string resource, and passing null attributes
        // leaves the print settings to the framework.
        printManager.print(report.form.getActivity().getString(R.string.app_name), printDocumentAdapter, null);
        }
      }
    catch (NoClassDefFoundError e)
      {
      deleteReportFile(report);
      throw new DroidDBExceptionNotImplemented("Printing not supported by this device");
      }
    }

  // Constructor

  protected DroidDBReport(DroidDBForm droidDBForm)
    {
    // Only form, file and dos are set here; every other field keeps Java's default of null, zero
    // or false.
    this.form = droidDBForm;
    this.file = null;
    this.dos = null;
    }

  // Delete tmp file

  protected static void deleteReportFile(DroidDBReport report)
    {
    // A null file is skipped, and the boolean result of File.delete is ignored, so a failed delete
    // is not reported.
    if (report.file != null)
      {
      report.file.delete();
      }
    }

  // Classes

  public static class DroidDBReportAggregate
    {
    int bandIndex;
    boolean columnAggregate;
    int columnIndex;
    int controlIndex;
    DroidDBEnumDatatype datatype;
    int expressionIndex;
    boolean justReset;
    int sectionIndex;
    int tableIndex;
    int tableTriggerIndex;
    /**
     * Maximum, minimum and sum are held as doubles whatever the datatype field says.
     */
    double valueMax;
    double valueMin;
    double valueSum;
    }

  protected static class DroidDBReportBand
    {
    DroidDBReportSection [] section;
    }

  protected static class DroidDBReportColumn
    {
    String columnName;
    DroidDBValueContainer container;
    DroidDBEnumDatatype datatype;
    String internalName;
    int mEnableCeColumnIndex;
    }

  protected static class DroidDBReportCondition
    {
    int columnIndex;
    DroidDBValueContainer container;
    short operator;
    DroidDBValue value;
    int variableIndex;
    }

  /**
   * Holds the settings shared by every report control type; each subclass adds the fields for its
   * own kind of content.
   */
  protected abstract static class DroidDBReportControl
    {
    short barcodeStyle;
    int colorForeground;
    short controlType;
    short font;
    short format;
    String graphDataLabel;
    int graphDataNextControlIndex;
    int graphDataNextSectionIndex;
    int height;
    boolean hideIfZero;
    boolean stretch;
    boolean useRegionalSettingsForNumber;
    int width;
    int xPosition;
    int yPosition;
    }

  protected static class DroidDBReportControlAutonumber extends DroidDBReportControl
    {
    Bitmap backgroundBitmap;
    String backgroundFile;
    int columnIndex;
    int tableIndex;
    }

  protected static class DroidDBReportControlCalculated extends DroidDBReportControl
    {
    DroidDBEnumDatatype datatype;
    byte[] expression;
    byte[] stringSpace;
    }

  protected static class DroidDBReportControlColumn extends DroidDBReportControl
    {
    Bitmap backgroundBitmap;
    String backgroundFile;
    int columnIndex;
    int tableIndex;
    }

  protected static class DroidDBReportControlGraph extends DroidDBReportControl
    {
    int graphDataControlIndex;
    int graphDataControlXIndex;
    int graphDataControlYIndex;
    int graphDataSectionIndex;
    int graphDataSectionXIndex;
    int graphDataSectionYIndex;
    int graphType;
    boolean labelAxisX;
    boolean labelAxisY;
    }

  protected static class DroidDBReportControlLine extends DroidDBReportControl
    {
    // Empty
    }

  protected static class DroidDBReportControlLookup extends DroidDBReportControl
    {
    DroidDBValueContainer container;
    int localKeyColumnIndex;
    int localKeyTableIndex;
    /**
     * Refers to another lookup control, so lookup controls can be chained one after another.
     */
    DroidDBReportControlLookup nextLookupControl;
    String remoteKeyColumnName;
    String remoteKeyInternalName;
    String remoteTableName;
    String remoteValueColumnName;
    DroidDBEnumDatatype remoteValueDatatype;
    String remoteValueInternalName;
    }

  protected static class DroidDBReportControlPicture extends DroidDBReportControl
    {
    Bitmap backgroundBitmap;
    String backgroundFile;
    int columnIndex;
    int tableIndex;
    }

  protected static class DroidDBReportControlStatic extends DroidDBReportControl
    {
    String label;
    }

  protected static class DroidDBReportControlTimestamp extends DroidDBReportControl
    {
    // Empty
    }

  /**
   * Base class of the positioned items in the elements list; elementType carries one of the
   * ELEMENT_* codes, and each subclass constructor fixes which one.
   */
  protected abstract static class DroidDBReportElement
    {
    int xPosition;
    int yPosition;
    short elementType;

    DroidDBReportElement(int xPosition, int yPosition, short elementType)
      {
      this.xPosition = xPosition;
      this.yPosition = yPosition;
      this.elementType = elementType;
      }
    }

  protected static class DroidDBReportElementBool extends DroidDBReportElement
    {
    boolean value;
    int colorForeground;
    int width;
    int height;

    DroidDBReportElementBool(int xPosition, int yPosition, boolean value, int colorForeground,
      int width, int height)
      {
      super(xPosition, yPosition, ELEMENT_BOOL);
      this.value = value;
      this.colorForeground = colorForeground;
      this.width = width;
      this.height = height;
      }
    }

  /**
   * The end marker and the page break have no position of their own, so both pass 0, 0 to the base
   * constructor.
   */
  protected static class DroidDBReportElementEnd extends DroidDBReportElement
    {
    DroidDBReportElementEnd()
      {
      super(0, 0, ELEMENT_END);
      }
    }

  protected static class DroidDBReportElementGraph extends DroidDBReportElement
    {
    int colorForeground;
    int width;
    int height;
    int graphType;
    boolean labelAxisX;
    boolean labelAxisY;
    boolean numberX;
    int graphDataPointsCount;
    int graphDataPointStartIndex;

    DroidDBReportElementGraph(int xPosition, int yPosition, int colorForeground,
      int width, int height, int graphType, boolean labelAxisX, boolean labelAxisY,
      boolean numberX, int graphDataPointsCount, int graphDataPointStartIndex)
      {
      super(xPosition, yPosition, ELEMENT_GRAPH);
      this.colorForeground = colorForeground;
      this.width = width;
      this.height = height;
      this.graphType = graphType;
      this.labelAxisX = labelAxisX;
      this.labelAxisY = labelAxisY;
      this.numberX = numberX;
      this.graphDataPointsCount = graphDataPointsCount;
      this.graphDataPointStartIndex = graphDataPointStartIndex;
      }
    }

  protected static class DroidDBReportElementLine extends DroidDBReportElement
    {
    int colorForeground;
    int thickness;
    int length;
    /**
     * Refers to another line element; it starts null and is left for other code to set.
     */
    DroidDBReportElementLine nextLine;

    DroidDBReportElementLine(int xPosition, int yPosition, short elementType, int colorForeground,
      int thickness, int length)
      {
      super(xPosition, yPosition, elementType);
      this.colorForeground = colorForeground;
      this.thickness = thickness;
      this.length = length;
      this.nextLine = null;
      }
    }

  /**
   * Horizontal and vertical lines differ only in their type tag: ELEMENT_HORIZONTALLINE (2) here
   * and ELEMENT_VERTICALLINE (3) in the class below.
   */
  protected static class DroidDBReportElementLineHorizontal extends DroidDBReportElementLine
    {
    DroidDBReportElementLineHorizontal(int xPosition, int yPosition, int colorForeground,
      int thickness, int length)
      {
      super(xPosition, yPosition, ELEMENT_HORIZONTALLINE, colorForeground, thickness, length);
      }
    }

  protected static class DroidDBReportElementLineVertical extends DroidDBReportElementLine
    {
    DroidDBReportElementLineVertical(int xPosition, int yPosition, int colorForeground,
      int thickness, int length)
      {
      super(xPosition, yPosition, ELEMENT_VERTICALLINE, colorForeground, thickness, length);
      }
    }

  protected static class DroidDBReportElementPageBreak extends DroidDBReportElement
    {
    DroidDBReportElementPageBreak()
      {
      super(0, 0, ELEMENT_PAGEBREAK);
      }
    }

  protected static class DroidDBReportElementScribble extends DroidDBReportElement
    {
    int width;
    int height;
    String filename;
    Bitmap bitmap;
    boolean bitmapIsDisposable;

    DroidDBReportElementScribble(int xPosition, int yPosition, int width, int height,
      String filename, Bitmap bitmap, boolean bitmapIsDisposable)
      {
      super(xPosition, yPosition, ELEMENT_SCRIBBLE);
      this.width = width;
      this.height = height;
      this.filename = filename;
      this.bitmap = bitmap;
      this.bitmapIsDisposable = bitmapIsDisposable;
      }
    }

  protected static class DroidDBReportElementText extends DroidDBReportElement
    {
    String text;
    int colorForeground;
    short font;
    int width;
    int height;
    boolean number;
    short barcodeStyle;
    boolean pageCount;

    DroidDBReportElementText(int xPosition, int yPosition, int colorForeground,
      int width, int height, boolean number, short barcodeStyle, String text,
      short font, boolean pageCount)
      {
      super(xPosition, yPosition, ELEMENT_TEXT);
      this.text = text;
      this.colorForeground = colorForeground;
      this.font = font;
      this.width = width;
      this.height = height;
      this.number = number;
      this.barcodeStyle = barcodeStyle;
      this.pageCount = pageCount;
      // A page-count text is never treated as a number: if both pageCount and number are passed as
      // true, the element ends up with number false.
      if (pageCount)
        {
        this.number = false;
        }
      }
    }

  protected static class DroidDBReportGraphDataPoint
    {
    String label;
    double valueX;
    double valueY;

    /**
     * The no-argument form leaves label null, and both constructors start the X and Y values at
     * 0.0.
     */
    DroidDBReportGraphDataPoint()
      {
      this.label = null;
      this.valueX = 0.0;
      this.valueY = 0.0;
      }

    DroidDBReportGraphDataPoint(String label)
      {
      this.label = label;
      this.valueX = 0.0;
      this.valueY = 0.0;
      }
    }

  /**
   * Pairs a lookup control with its statement; a table keeps a list of these pairs in lookupInfo.
   */
  protected static class DroidDBReportLookupInfo
    {
    DroidDBReportControlLookup lookupControl;
    DroidDBReportODBC.Statement statement;
    }

  protected static class DroidDBReportPage
    {
    /**
     * Rows of a character grid indexed by yPosition, with each row holding width characters.
     */
    private DroidDBReportPageLine[] buffer;

    protected DroidDBReportPage(int height, int width)
      {
      this.buffer = new DroidDBReportPageLine[height];
      for (int yPosition = 0; yPosition < height; yPosition ++)
        this.buffer[yPosition] = new DroidDBReportPageLine(width);
      // Each row has already blanked itself in its own constructor, so after this call the whole
      // grid holds spaces.
      this.clear();
      }

    protected void clear()
      {
      for (int yPosition = 0; yPosition < this.buffer.length; yPosition ++)
        this.buffer[yPosition].clear();
      }

    /**
     * Coordinates are column first, then row; a value outside 0..width-1 or 0..height-1 throws
     * ArrayIndexOutOfBoundsException, so set(80, 0, c) fails on an 80-wide page.
     */
    protected void set(int xPosition, int yPosition, char chr)
      {
      this.buffer[yPosition].set(xPosition, chr);
      }

    protected char get(int xPosition, int yPosition)
      {
      return this.buffer[yPosition].get(xPosition);
      }

    private static class DroidDBReportPageLine
      {
      private char[] buffer;

      private DroidDBReportPageLine(int width)
        {
        this.buffer = new char[width];
        this.clear();
        }

      /**
       * Also runs for every row when the page's clear is called.
       */
      private void clear()
        {
        for (int xPosition = 0; xPosition < this.buffer.length; xPosition ++)
          this.buffer[xPosition] = '\u0020'; // space
        }

      private void set(int xPosition, char chr)
        {
        this.buffer[xPosition] = chr;
        }

      private char get(int xPosition)
        {
        return this.buffer[xPosition];
        }
      }
    }

  protected static class DroidDBReportPageStart
    {
    int elementIndex;
    int characterIndex;
    int pageHeight;

    DroidDBReportPageStart(int elementIndex, int characterIndex, int pageHeight)
      {
      this.elementIndex = elementIndex;
      this.characterIndex = characterIndex;
      this.pageHeight = pageHeight;
      }
    }

  /**
   * Holds the report and its name for the anonymous subclass in print, which supplies onLayout and
   * onWrite.
   */
  @TargetApi(19)
  private abstract static class DroidDBReportPrintDocumentAdapter extends PrintDocumentAdapter
    {
    DroidDBReport report;
    String reportName;

    @SuppressWarnings("WeakerAccess")
    public DroidDBReportPrintDocumentAdapter(DroidDBReport report, String reportName)
      {
      this.report = report;
      this.reportName = reportName;
      }
    }

  protected static class DroidDBReportSection
    {
    DroidDBReportControl[] control;
    int sectionHeight;
    }

  /**
   * Combines a table's template data (columns, conditions, bands, aggregates) with its statement
   * and record-state flags such as noMoreRecords and recordAlreadyRead.
   */
  protected static class DroidDBReportTable
    {
    DroidDBReportAggregate[] aggregate;
    boolean andOperator;
    DroidDBReportBand[] band;
    DroidDBReportColumn[] column;
    DroidDBReportCondition[] condition;
    boolean detailHidden;
    boolean groupByActive;
    boolean groupByHidden;
    DroidDBValue groupByValue;
    int levelIndex;
    int linkFromSuperTableIndex;
    int linkToSuperTableIndex;
    ArrayList<DroidDBReportLookupInfo> lookupInfo;
    boolean noHeaderAndFooterIfNoRecords;
    boolean noMoreRecords;
    String qualifiedTableName;
    boolean recordAlreadyRead;
    boolean showDetailEvenIfNoChildren;
    int sortColumnIndex;
    DroidDBReportODBC.Statement statement;
    int superTableIndex;
    String tableName;
    }

  // Constants and instance variables

  protected static final int AGGREGATE_INDEX_NONE = -1;

  /**
   * Band indexes run 0 to 3 in the order header, detail, group-by, footer, which fits within
   * MAX_NUM_BANDS = 4.
   */
  protected static final int BAND_DETAIL = 1;
  protected static final int BAND_FOOTER = 3;
  protected static final int BAND_GROUPBY = 2;
  protected static final int BAND_HEADER = 0;
  protected static final int BAND_NONE = -1;
  static final short BARCODE_STYLE_NONE = 0;

  protected static final int CHARACTER_INDEX_NONE = -1;
  protected static final int COLUMN_INDEX_NONE = -1;
  protected static final int COLUMN_INDEX_RECORD_COUNT = 0;
  protected static final int COLUMN_NOT_USED = -1;
  protected static final int CONDITION_INDEX_NONE = -1;
  protected static final int CONTROL_AUTONUMBER = 13;
  protected static final int CONTROL_CALCULATED = 8;
  protected static final int CONTROL_COLUMN = 2;

  protected static final int CONTROL_GRAPH = 19;
  protected static final int CONTROL_INDEX_FIRST_CONTROL = 0;
  protected static final int CONTROL_INDEX_NONE = -1;
  protected static final int CONTROL_LINE = 15;
  protected static final int CONTROL_LOOKUP = 14;
  protected static final int CONTROL_NONE = 0;
  protected static final int CONTROL_PICTURE = 10;
  protected static final int CONTROL_STATIC = 1;
  protected static final int CONTROL_TIMESTAMP = 11;

  protected static final short DATETIME_FORMAT_DATE_LONG = 0;
  protected static final short DATETIME_FORMAT_DATE_SHORT = 1;
  protected static final short DATETIME_FORMAT_DATE_TIME = 3;
  protected static final short DATETIME_FORMAT_TIME = 2;
  protected static final int DEFAULT_FONT_INDEX = -1;

  /**
   * Type tags stored in DroidDBReportElement.elementType; each subclass constructor passes its own
   * tag, for example ELEMENT_BOOL (7) from DroidDBReportElementBool.
   */
  static final short ELEMENT_BOOL = 7;
  static final short ELEMENT_END = 6;
  static final short ELEMENT_GRAPH = 8;

  static final short ELEMENT_HORIZONTALLINE = 2;
  static final short ELEMENT_NONE = 0;
  static final short ELEMENT_PAGEBREAK = 5;
  static final short ELEMENT_SCRIBBLE = 4;
  static final short ELEMENT_TEXT = 1;
  static final short ELEMENT_VERTICALLINE = 3;
  protected static final int LEVEL_INDEX_NONE = -1;
  protected static final int EXPRESSION_INDEX_NONE = -1;
  protected static final int FORMAT_NONE = -1;

  protected static final int GRAPHTYPE_COLUMN = 3;
  protected static final int GRAPHTYPE_LINE = 1;
  protected static final int GRAPHTYPE_PIE = 4;
  protected static final int GRAPHTYPE_SCATTER = 2;

  protected static final int LEVEL_INDX_ZERO = 0;
  protected static final int LINE_FORMAT_HORIZONTAL = 1;
  protected static final int LINE_FORMAT_VERTICAL = 2;
  protected static final int MAX_NUM_BANDS = 4;

  protected static final int MAX_NUM_CONDITIONS = 3;
  protected static final int MAX_TABLES = 6;
  protected static final int ONE_SECTION = 1;
  protected static final int RCE_CURRENT_VERSION = 5;

  protected static final int RCE_VERSION_5 = 5;
  protected static final int SECTION_FIRST_SECTION_INDEX = 0;
  protected static final int SECTION_INDEX_NONE = 0;
  protected static final int SECTION_PAGE_HEADER_INDEX = 0;
  protected static final int TABLE_INDEX_NONE = -1;
  protected static final int VARIABLE_INDEX_NONE = -1;

  protected int bandGraphDataIndex;
  protected int bandGraphIndex;
  protected int characterCount;

  protected int controlGraphIndex;
  /**
   * Elements are stored as their base type and are told apart by their elementType tag.
   */
  protected ArrayList<DroidDBReportElement> elements;
  protected String emailAddress;
  protected boolean emailAttachmentAsText;
  protected String emailSubject;
  protected int graphDataPointStartIndex;
  protected ArrayList<DroidDBReportGraphDataPoint> graphDataPoints;
  protected int lineCount;
  protected boolean newPage;
  protected Date now;
  protected boolean oneRecordPerPage;
  protected DroidDBReportPage pageBuffer;
  protected int pageHeight;
  protected int pageIndex; // Current page
  protected int pageWidth;
  protected boolean sectionDiscarded;
  protected int sectionGraphIndex;
  protected DroidDBReportTable[] table;
  protected int tableGraphIndex;
  protected int yPage;
  /**
   * bluetoothPrint and print test this for null after generation, email reads it directly, and
   * deleteReportFile removes the file it names.
   */
  protected File file;
  protected DroidDBBufferedTextOutputStream dos;
  }
