package com.fenlatra.droiddb;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class implements the actual report generation.
 * <p>
 * For more information on reports, see the DroidDBReport class.  
 */
public class DroidDBReportGenerate extends DroidDBReport {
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
            File file = null;
            boolean cleanup = false;

            DroidDBReport.DroidDBReportElement rptElem;
            DroidDBReport.DroidDBReportElementText rptElemText;
            DroidDBReport.DroidDBReportElementLine rptElemLine;
            DroidDBReport.DroidDBReportElementBool rptElemBool;
            DroidDBReport.DroidDBReportElementGraph rptElemGraph;
            DroidDBReport.DroidDBReportElementScribble rptElemScribble;

            // Metrics use the default font 256, so every element's position is measured in
            // default-font cells.
            DroidDBCharMetricsPdf    metrics = new DroidDBCharMetricsPdf(report, (short) 256);

            DroidDBBufferedTextOutputStream dos = null;
            FileOutputStream  fileos = null;

                // create a new PDF document
            DroidDBPdf docId = new DroidDBPdf(612,792);

            try
            {
                    // 774 is the page height 792 less the 18-point margin. PDF y grows upward, so
                    // rows are flipped against it.
                    int      charBottom = 774;
                    int      charLeft = 18;

                    int      dispHeight;

                    int      curY;
                    int      curX;

                        // default font; text elements with another font switch it
                        // temporarily and restore it afterwards
                    dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), (short) 256);

                    // Line height is turned into a font size by dividing by 1.18. Example:
                    // dispHeight 10 gives about 8.47.
                    double finalFontSize = dispHeight / 1.18;

                    for (int z=0; z < report.elements.size(); z++)
                    {
                        rptElem = report.elements.get(z);
                        switch (rptElem.elementType) {
                            case 1:
                                    rptElemText = (DroidDBReportElementText) rptElem;
                                    curX = rptElem.xPosition * metrics.getCharWidth();
                                    curX = curX + charLeft;
                                    curY = rptElem.yPosition * metrics.getCharHeight();
                                    // The top offset is also 18 points, so charLeft serves here
                                    // too.
                                    curY = curY + charLeft;
                                    int curX2 = curX + (rptElemText.width * metrics.getCharWidth());
                                    int curY2 = curY + (rptElemText.height * metrics.getCharHeight());
                                    // Example: yPosition 2 with charHeight 10 gives 774 - (20 +
                                    // 18) = 736. After the flip, curY2 lies below curY.
                                    curY = charBottom - curY;
                                    curY2 = charBottom - curY2;

                                    if (rptElemText.barcodeStyle == 0) {
                                        // Any font other than 256 is set only for this element and
                                        // restored after it, so the next element starts with the
                                        // default again.
                                        if (rptElemText.font != 256)
                                        {
                                            dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), rptElemText.font);
                                            // Only dynamic fonts get the 1.18 reduction. Other
                                            // fonts use dispHeight as the size unchanged.
                                            if (DroidDBFont.isDynamic(rptElemText.font))
                                                finalFontSize = dispHeight / 1.18;
                                            else
                                                finalFontSize = dispHeight;
                                        }

                                        // Numbers are right-aligned by left padding: one space per
                                        // missing char for fixed-width fonts, two for proportional
                                        // ones. Proportional fonts also get one extra space before
                                        // a leading minus. Text longer than width gets no padding
                                        // and is not cut.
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
                                                // Non-dynamic fonts place the text back from the
                                                // right edge. Example: width 8 and dispHeight 10
                                                // start it 5 * 8 * 1.18 = 47.2 points left of curX2.
                                                docId.addText((curX2 - ((dispHeight/2.0)*(rptElemText.width * 1.18))), curY - dispHeight, finalFontSize, finStr.toString(), rptElemText.colorForeground);
                                            }
                                        } else {
                                            // Non-numeric text is wrapped to fit the element's
                                            // width and height in cells.
                                            convertAndWrapPdf(report, docId, rptElemText.text, rptElemText.font, finalFontSize, curX, curY - dispHeight, rptElemText.width, rptElemText.height, rptElemText.colorForeground);
                                        }
                                        if (rptElemText.font != 256)
                                        {
                                            dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), (short) 256);
                                            finalFontSize = dispHeight / 1.18;
                                        }
                                     }

                                     break;
                            case 2:
                            case 3:
                                rptElemLine = (DroidDBReportElementLine) rptElem;
                                curX = rptElem.xPosition * metrics.getCharWidth();
                                curX = curX + charLeft;
                                curY = rptElem.yPosition * metrics.getCharHeight();
                                curY = curY + charLeft;
                                // curX2 and curY2 are declared in case 1 but share the switch
                                // block's scope, so each later case must assign them before use.
                                // Wrapping case 1 in braces would break these cases.
                                curX2 = curX;
                                curY2 = curY; 
                                // Type 2 runs horizontally and type 3 vertically. Length is
                                // counted in character cells.
                                if (rptElem.elementType == 2)
                                    curX2 = curX2 + (rptElemLine.length * metrics.getCharWidth());
                                else
                                    curY2 = curY2 + (rptElemLine.length * metrics.getCharHeight());
                                curY = charBottom - curY;
                                curY2 = charBottom - curY2;
                                // Each thickness step offsets the line by one point, down for
                                // horizontal lines and right for vertical ones. A half-point line
                                // between steps fills the gap and is skipped after the last step.
                                // Thickness 3 draws at offsets 0, 0.5, 1, 1.5 and 2. Zero or
                                // negative thickness draws nothing.
                                for (int i=0;i<rptElemLine.thickness;i++)
                                {
                                    if (rptElem.elementType == 2) {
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
                            case 5:
                                  // Start a new PDF page
                                  docId.newPage();
                                  // Each new page gets the default font set again. finalFontSize
                                  // already matches it, because fonts are restored after every
                                  // text element.
                                  dispHeight = SetPDFFont(report, docId, metrics.getCharHeight(), (short) 256);
                                  break;
                            case 6:
                                  // Type 6 ends the report: moving z to the last index makes the
                                  // loop's z++ exit, so any later elements are ignored.
                                  z = report.elements.size() - 1;
                                  break;
                            case 4:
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
                                         // The limit is 3 bytes per pixel: 500x500 gives exactly
                                         // 750000 and is kept. Larger images are decoded again at
                                         // 1/2, then 1/4 scale, and each step cuts the pixel count
                                         // by four. The old bitmap is recycled before each new
                                         // decode.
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
                                        // An image still over the limit after 1/4 sampling is not
                                        // drawn.
                                        if ((bitmap.getWidth() * bitmap.getHeight() * 3) <= 750000)
                                           docId.addImage(curX, curY2, curX2 - curX, curY - curY2, bitmap);
                                        // Recycling follows bitmapIsDisposable only, and this
                                        // applies to bitmaps decoded from the file here as well as
                                        // to rptElemScribble.bitmap.
                                        if (rptElemScribble.bitmapIsDisposable)
                                        {
                                               rptElemScribble.bitmap = null;
                                               bitmap.recycle();
                                        }
                                     }
                                     break;
                            case 7:
                                    rptElemBool = (DroidDBReportElementBool) rptElem;
                                    curX = rptElem.xPosition * metrics.getCharWidth();
                                    curX = curX + charLeft;
                                    curY = rptElem.yPosition * metrics.getCharHeight();
                                    curY = curY + charLeft;
                                    curX2 = curX + (rptElemBool.width * metrics.getCharWidth());
                                    curY2 = curY + (rptElemBool.height * metrics.getCharHeight());
                                    curY = charBottom - curY;
                                    curY2 = charBottom - curY2;
                                    // The height curY2 - curY is negative, so the box extends
                                    // downward from its top edge. A true value adds both diagonals
                                    // as a cross.
                                    docId.addRectangle(curX,curY,curX2 - curX, curY2 - curY, rptElemBool.colorForeground);
                                    if (rptElemBool.value) {
                                        docId.addLine(curX, curY, curX2, curY2, rptElemBool.colorForeground);
                                        docId.addLine(curX2, curY, curX, curY2, rptElemBool.colorForeground);
                                    }
                                    break;
                            case 8:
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
                        // A file left by an earlier call is removed before the new one is created.
                        report.file.delete();
                        report.file = null;
                    }
                    file = new File(report.form.getApplicationFolder(), filename);
                    report.file = file;
                    fileos = new FileOutputStream(report.file);
                    // Each char of the PDF text becomes one byte; chars above 255 are written as
                    // '?' by getBytes.
                    fileos.write(docId.asString().getBytes("ISO-8859-1"));
                    // Closing before cleanup is set means a failed close also deletes the file.
                    fileos.close();
                    // Set only after the file is fully written and closed, so any exception before
                    // this point, including OutOfMemoryError or an unknown element, makes the
                    // finally block delete whatever report.file names. If the failure came before
                    // the old file was replaced, that earlier file is the one deleted.
                    cleanup = true;
            }
            finally
            {  // cleanup before leaving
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
            private int             charWidth;
            private int             charHeight;
            private int             dynamicCharWidth;
            private int             dynamicCharHeight;
            private double          scalingFactor;

            /**
             * Works out the cell size for a font from the report's page size in characters.
             */
            private DroidDBCharMetricsPdf(DroidDBReport report, short font) {
                double charWidthCalc;
                double charHeightCalc;

                // 576 and 756 are the 612x792 page less 18 points on each side.
                charWidthCalc = 576 / report.pageWidth;
                charHeightCalc = 756 / report.pageHeight;

                dynamicCharWidth = (int) charWidthCalc;
                dynamicCharHeight = (int) charHeightCalc;

                // Cells are forced to a 1:2 width-to-height ratio, using the smaller of the two
                // fits. Example: pageWidth 80 and pageHeight 66 give 7 and 11, width drops to 5,
                // then height drops to 10.
                if ((dynamicCharWidth * 2) > dynamicCharHeight)
                    dynamicCharWidth = (int) (dynamicCharHeight / 2);
                if ((int) (dynamicCharHeight) > (dynamicCharWidth * 2))
                    dynamicCharHeight = dynamicCharWidth * 2;

                if (DroidDBFont.isDynamic(font)) {
                    charHeight = dynamicCharHeight;
                    charWidth = dynamicCharWidth;
                } else {
                    // Non-dynamic fonts use the point size as the cell height and half of it as
                    // the width.
                    charHeight = DroidDBFont.pointSize(font);
                    charWidth = charHeight / 2;
                }
                // This is 1.0 for dynamic fonts.
                scalingFactor = dynamicCharHeight / (double) charHeight;
            }

            private int getCharWidth() { return charWidth; }
            private int getCharHeight() { return charHeight; }
            private int getDynamicCharWidth() { return dynamicCharWidth; }
            private int getDynamicCharHeight() { return dynamicCharHeight; }

            private double getScalingFactor() { return scalingFactor; }
        }

        // The DroidDBReportExpression class is used to evaluate bound expressions.
        protected static class DroidDBReportExpression {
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


            private DroidDBReportAggregate[]  aggregate;
            private byte[] stringSpace;
            private byte[] expression;
            private int offset;

            /**
             * The arrays are kept by reference. offset starts at 0 and only the getters below move
             * it forward.
             */
            protected  DroidDBReportExpression ( DroidDBReportAggregate[] aggregate, byte[] stringSpace,byte[] expression) {
                this.aggregate = aggregate;
                this.stringSpace = stringSpace;
                this.expression = expression;
            }

            // little-endian 32-bit value
            private int getInt()
            {
                // Byte order is little-endian: bytes 01 02 00 00 give 513. There is no bounds
                // check, so reading past the end throws ArrayIndexOutOfBoundsException.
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
                // The cast keeps the sign: bytes FF FF give -1.
                return (short)((b2<<8) + b1);
            }

            private double getDouble()
            {
                    // The low word comes first. Masking it stops sign extension from corrupting
                    // the high word once the two are added.
                    long first = getInt() & 0xffffffffL;
                    long second = getInt();
                    return Double.longBitsToDouble((second<<32) + first);
            }

            // reads a zero-terminated UTF-16LE string from the string space
            private String getString(int offsetString)
            {
                StringBuilder result = new StringBuilder();
                    // Stops only on an aligned pair of zero bytes. A string with no terminator
                    // runs off the array and throws.
                    while ((stringSpace[offsetString] != 0) || (stringSpace[offsetString+1] != 0))
                    {
                        short b1 = stringSpace[offsetString];
                        if (b1 < 0) b1 = (short) (256+b1);
                        short b2 = stringSpace[offsetString+1];
                        if (b2 < 0) b2 = (short) (256+b2);
                        // Each pair becomes one UTF-16 code unit with the low byte first.
                        short number = (short) (((b2<<8)&0xff00) + (b1&0xff));
                        result.append ((char) number);
                        offsetString += 2;
                    }
                return new String(result);
            }
        }
}
