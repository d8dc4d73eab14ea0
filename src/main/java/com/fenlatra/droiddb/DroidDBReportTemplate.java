/*
 * Loads a report template from a binary ".drp" file in the application folder into a
 * DroidDBReport. read opens one buffered stream, checks the format version, evaluation expiry and
 * database name, and reads report-wide settings and page size. It then builds each table with
 * readTable, which reads band and section layout, then controls through readBand, readSection and
 * readControl, then columns, aggregates and conditions. Every helper consumes fields in sequence
 * from the same shared stream, so the call order must match the file layout exactly. readCondition
 * depends on the table's columns having been read first.
 */
package com.fenlatra.droiddb;

import android.graphics.BitmapFactory;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 
 * @hide
 */
public class DroidDBReportTemplate extends DroidDBReport
{
	protected DroidDBReportTemplate(DroidDBForm pForm)
	{
		super(pForm);
	}

	/**
	 * Checks only the end of the lowercased name, so "Logo.JPG" and "a.jpeg" give true, "a.png"
	 * gives false, and null gives false.
	 */
	protected static boolean isJpegFile(String pFilename)
	{
		boolean result = false;
		if (pFilename != null)
		{
			if (pFilename.toLowerCase().endsWith("jpg"))
				result = true;
			else if (pFilename.toLowerCase().endsWith("jpeg"))
				result = true;
		}
		return result;
	}

	/**
	 * Reads one control record in three steps: the type byte, the fields shared by every control,
	 * then the fields for that type. The typed locals keep a reference to the concrete subclass,
	 * so the second switch can fill subclass fields without casts. An unknown type throws before
	 * any shared field is consumed.
	 */
	private static DroidDBReportControl readControl(DroidDBReport pReport, DroidDBBufferedInputStream pDis) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		DroidDBReportControl result;
		DroidDBReportControlStatic resultStatic = null;
		DroidDBReportControlColumn resultColumn = null;
		DroidDBReportControlCalculated resultCalculated = null;
		DroidDBReportControlPicture resultPicture = null;
		DroidDBReportControlAutonumber resultAutonumber = null;
		DroidDBReportControlLookup resultLookup = null;
		DroidDBReportControlGraph resultGraph = null;
		short controlType = pDis.readByte();
		switch (controlType)
		{
			case CONTROL_STATIC:
			{
				resultStatic = new DroidDBReportControlStatic();
				result = resultStatic;
				break;
			}
			case CONTROL_COLUMN:
			{
				resultColumn = new DroidDBReportControlColumn();
				result = resultColumn;
				break;
			}
			case CONTROL_CALCULATED:
			{
				resultCalculated = new DroidDBReportControlCalculated();
				result = resultCalculated;
				break;
			}
			case CONTROL_PICTURE:
			{
				resultPicture = new DroidDBReportControlPicture();
				result = resultPicture;
				break;
			}
			case CONTROL_AUTONUMBER:
			{
				resultAutonumber = new DroidDBReportControlAutonumber();
				result = resultAutonumber;
				break;
			}
			case CONTROL_LINE:
			{
				result = new DroidDBReportControlLine();
				break;
			}
			case CONTROL_LOOKUP:
			{
				resultLookup = new DroidDBReportControlLookup();
				result = resultLookup;
				break;
			}
			case CONTROL_TIMESTAMP:
			{
				result = new DroidDBReportControlTimestamp();
				break;
			}
			case CONTROL_GRAPH:
			{
				resultGraph = new DroidDBReportControlGraph();
				result = resultGraph;
				break;
			}
			default:
				throw new DroidDBExceptionNotImplemented("Unknown control type");
		}
		// The shared fields are read in fixed file order, whatever the control type.
		result.controlType = controlType;
		result.xPosition = pDis.readInt();
		result.yPosition = pDis.readInt();
		result.width = pDis.readInt();
		result.height = pDis.readInt();
		result.format = pDis.readByte();
		result.colorForeground = pDis.readColor();
		result.font = pDis.readShort();
		// The name is read only to advance the stream past it.
		@SuppressWarnings("unused")
		String name = pDis.readLongString();
		result.stretch = pDis.readByteAsBoolean();
		result.barcodeStyle = pDis.readByte();
		// A stretched control never keeps a barcode style, even if the file stores one.
		if (result.stretch)
			result.barcodeStyle = 0;
		result.useRegionalSettingsForNumber = pDis.readByteAsBoolean();
		result.hideIfZero = pDis.readByteAsBoolean();
		result.graphDataLabel = pDis.readLongString();
		result.graphDataNextSectionIndex = pDis.readInt();
		result.graphDataNextControlIndex = pDis.readInt();

		// Read data based on control type
		switch (controlType)
		{
			case CONTROL_STATIC:
			{
				resultStatic.label = pDis.readLongString();
				break;
			}
			case CONTROL_COLUMN:
			{
				resultColumn.tableIndex = pDis.readInt();
				resultColumn.columnIndex = pDis.readInt();
				resultColumn.backgroundFile = pDis.readLongString();
				// The stored path is reduced to its bare file name and re-rooted in the
				// application folder. Backslashes are converted first so getName also strips
				// Windows-style directories: "C:\imgs\logo.png" becomes "logo.png", then
				// "<appFolder>/logo.png". JPEG files keep their path and get no bitmap. Other
				// files are decoded now and their path is cleared. Because
				// BitmapFactory.decodeFile returns null when it cannot decode, both can end up
				// empty.
				if (resultColumn.backgroundFile.length() != 0)
				{
					resultColumn.backgroundFile = resultColumn.backgroundFile.replace('\\', '/');
					resultColumn.backgroundFile = new File(resultColumn.backgroundFile).getName();
					resultColumn.backgroundFile = new File(pReport.form.getApplicationFolder(), resultColumn.backgroundFile).getAbsolutePath();
					if (isJpegFile(resultColumn.backgroundFile))
					{
						resultColumn.backgroundBitmap = null;
					}
					else
					{
						resultColumn.backgroundBitmap = BitmapFactory.decodeFile(resultColumn.backgroundFile);
						resultColumn.backgroundFile = "";
					}
				}
				else
				{
					resultColumn.backgroundBitmap = null;
				}
				break;
			}
			case CONTROL_CALCULATED:
			{
				// A calculated control stores its datatype and a compiled expression byte array.
				// The expression's source text that follows is read only to skip it.
				resultCalculated.datatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(pDis.readByte());

				resultCalculated.expression = pDis.readLongByteArray();

				@SuppressWarnings("unused")
				String expressionString = pDis.readLongString();

				{
					// This int acts only as a presence flag. When it is zero, one more int follows
					// and is discarded. Otherwise the byte array is read by readLongByteArray.
					int stringSpaceBytes = pDis.readInt();
					if (stringSpaceBytes == 0)
					{
						resultCalculated.stringSpace = null;
						@SuppressWarnings("unused")
						int stringSpaceAllocated = pDis.readInt();
					}
					else
					{
						resultCalculated.stringSpace = pDis.readLongByteArray();
					}
				}
				break;
			}
			case CONTROL_PICTURE:
			{
				// Picture controls use the same background-file handling as column controls,
				// including deferring JPEG loading.
				resultPicture.tableIndex = pDis.readInt();
				resultPicture.columnIndex = pDis.readInt();
				resultPicture.backgroundFile = pDis.readLongString();
				if (resultPicture.backgroundFile.length() != 0)
				{
					resultPicture.backgroundFile = resultPicture.backgroundFile.replace('\\', '/');
					resultPicture.backgroundFile = new File(resultPicture.backgroundFile).getName();
					resultPicture.backgroundFile = new File(pReport.form.getApplicationFolder(), resultPicture.backgroundFile).getAbsolutePath();
					if (isJpegFile(resultPicture.backgroundFile))
					{
						resultPicture.backgroundBitmap = null;
					}
					else
					{
						resultPicture.backgroundBitmap = BitmapFactory.decodeFile(resultPicture.backgroundFile);
						resultPicture.backgroundFile = "";
					}
				}
				else
				{
					resultPicture.backgroundBitmap = null;
				}
				break;
			}
			case CONTROL_AUTONUMBER:
			{
				// Autonumber controls repeat the column layout: table index, column index and
				// background file, with the same JPEG handling.
				resultAutonumber.tableIndex = pDis.readInt();
				resultAutonumber.columnIndex = pDis.readInt();
				resultAutonumber.backgroundFile = pDis.readLongString();
				if (resultAutonumber.backgroundFile.length() != 0)
				{
					resultAutonumber.backgroundFile = resultAutonumber.backgroundFile.replace('\\', '/');
					resultAutonumber.backgroundFile = new File(resultAutonumber.backgroundFile).getName();
					resultAutonumber.backgroundFile = new File(pReport.form.getApplicationFolder(), resultAutonumber.backgroundFile).getAbsolutePath();
					if (isJpegFile(resultAutonumber.backgroundFile))
					{
						resultAutonumber.backgroundBitmap = null;
					}
					else
					{
						resultAutonumber.backgroundBitmap = BitmapFactory.decodeFile(resultAutonumber.backgroundFile);
						resultAutonumber.backgroundFile = "";
					}
				}
				else
				{
					resultAutonumber.backgroundBitmap = null;
				}
				break;
			}
			case CONTROL_LINE:
			{
				break;
			}
			case CONTROL_LOOKUP:
			{
				// Only the local key position and the remote table, column names and type are
				// read. The lookup chain link and value container start out null.
				resultLookup.localKeyTableIndex = pDis.readInt();
				resultLookup.localKeyColumnIndex = pDis.readInt();
				resultLookup.remoteTableName = pDis.readLongString();
				resultLookup.remoteKeyColumnName = pDis.readLongString();
				resultLookup.remoteKeyInternalName = pDis.readLongString();
				resultLookup.remoteValueColumnName = pDis.readLongString();
				resultLookup.remoteValueInternalName = pDis.readLongString();
				resultLookup.remoteValueDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatypeFromSqlType(pDis.readShort());
				resultLookup.nextLookupControl = null;
				resultLookup.container = null;
				break;
			}
			case CONTROL_TIMESTAMP:
			{
				break;
			}
			case CONTROL_GRAPH:
			{
				// The X-axis data source copies the primary section and control indices. The
				// Y-axis source is read separately.
				resultGraph.graphType = pDis.readInt();
				resultGraph.graphDataSectionIndex = pDis.readInt();
				resultGraph.graphDataControlIndex = pDis.readInt();
				resultGraph.graphDataSectionXIndex = resultGraph.graphDataSectionIndex;
				resultGraph.graphDataControlXIndex = resultGraph.graphDataControlIndex;
				resultGraph.graphDataSectionYIndex = pDis.readInt();
				resultGraph.graphDataControlYIndex = pDis.readInt();
				resultGraph.labelAxisX = pDis.readByteAsBoolean();
				resultGraph.labelAxisY = pDis.readByteAsBoolean();
				break;
			}
			default:
				throw new DroidDBExceptionNotImplemented("Unknown control type");
		}
		// Two trailing flags end every control record and are consumed unused, so the next control
		// starts at the right offset.
		pDis.readByteAsBoolean();
		pDis.readByteAsBoolean();
		return result;
	}

	/**
	 * Reads one filter condition. Its value encoding is chosen by the datatype of the table column
	 * it refers to, so pTable.column must already be filled. The expression length and next-link
	 * fields are read only to skip them.
	 */
	private static DroidDBReportCondition readCondition(DroidDBReport pReport, DroidDBBufferedInputStream pDis, DroidDBReportTable pTable) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		DroidDBReportCondition result = new DroidDBReportCondition();
		result.columnIndex = pDis.readInt();
		result.operator = pDis.readByte();
		result.variableIndex = pDis.readShort();

		@SuppressWarnings("unused")
		int mExpressionLength = pDis.readInt();
		@SuppressWarnings("unused")
		short mExpressionNext = pDis.readShort();

		switch (pTable.column[result.columnIndex].datatype)
		{
			case INTEGER:
			{
				// Integers are stored as doubles and truncated by the cast: 3.9 becomes 3, and
				// -2.7 becomes -2.
				result.value = new DroidDBValue(pReport.form, Integer.valueOf((int) pDis.readDouble()));
				break;
			}
			case DOUBLE:
			{
				result.value = new DroidDBValue(pReport.form, Double.valueOf(pDis.readDouble()));
				break;
			}
			case STRING:
			{
				result.value = new DroidDBValue(pReport.form, pDis.readLongString());
				break;
			}
			case DATETIME:
			{
				short year, month, day, hour, minute, second;
				year = pDis.readShort();
				month = pDis.readShort();
				day = pDis.readShort();
				hour = pDis.readShort();
				minute = pDis.readShort();
				second = pDis.readShort();
				// The deprecated Date constructor takes the year minus 1900 and a zero-based month
				// and uses local time. For example, 2020/3/15 becomes Date(120, 2, 15, ...).
				Date tempDateNoMilliseconds = new Date(year - 1900, month - 1, day, hour, minute, second);
				int tempNanoseconds = pDis.readInt();
				// Nanoseconds are turned into milliseconds by integer division: 250000000 ns adds
				// 250 ms, and anything under 1000000 ns adds nothing.
				Date date = new Date(tempDateNoMilliseconds.getTime() + tempNanoseconds / 1000000);
				result.value = new DroidDBValue(pReport.form, date);
				break;
			}
			case BOOLEAN:
			{
				double temp = pDis.readDouble();
				// A boolean is stored as a double, and any nonzero value counts as true.
				if (temp == 0)
					result.value = new DroidDBValue(pReport.form, Boolean.valueOf(false));
				else
					result.value = new DroidDBValue(pReport.form, Boolean.valueOf(true));
				break;
			}
			default:
				throw new DroidDBExceptionNotImplemented("Unknown datatype");
		}
		// Each condition gets its own value container rather than sharing the column's.
		result.container = new DroidDBValueContainer();
		return result;
	}

	/**
	 * The leading flag chooses the aggregate's source. A column aggregate reads a table and column
	 * index and sets the trigger and expression indices to -1. An expression aggregate does the
	 * reverse. The running totals start at zero with datatype NONE.
	 */
	private static DroidDBReportAggregate readAggregate(DroidDBReport pReport, DroidDBBufferedInputStream pDis) throws EOFException, IOException
	{
		DroidDBReportAggregate result = new DroidDBReportAggregate();

		result.columnAggregate = pDis.readByteAsBoolean();
		if (result.columnAggregate)
		{
			result.tableTriggerIndex = -1;
			result.expressionIndex = -1;
			result.tableIndex = pDis.readInt();
			result.columnIndex = pDis.readInt();
		}
		else
		{
			result.tableIndex = -1;
			result.columnIndex = -1;
			result.tableTriggerIndex = pDis.readInt();
			result.expressionIndex = pDis.readInt();
		}
		result.bandIndex = pDis.readInt();
		result.sectionIndex = pDis.readInt();
		result.controlIndex = pDis.readInt();

		result.justReset = false;
		result.datatype = DroidDBEnumDatatype.NONE;
		result.valueSum = 0.0;
		result.valueMin = 0.0;
		result.valueMax = 0.0;

		return result;
	}

	/**
	 * The section object and its slot already exist, created by readTable. Here only its control
	 * array is sized from the stored count and filled in order.
	 */
	private static void readSection(DroidDBReport pReport, DroidDBBufferedInputStream pDis, DroidDBReportBand pBand, int pSectionIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		DroidDBReportSection section = pBand.section[pSectionIndex];
		int numberOfControls = pDis.readInt();
		section.control = new DroidDBReportControl[numberOfControls];
		for (int controlIndex = 0; controlIndex < numberOfControls; controlIndex++)
		{
			section.control[controlIndex] = DroidDBReportTemplate.readControl(pReport, pDis);
		}
	}

	/**
	 * Iterates over the sections readTable already allocated for this band, so the number of
	 * sections read comes from the earlier counts, not from the stream.
	 */
	private static void readBand(DroidDBReport pReport, DroidDBBufferedInputStream pDis, DroidDBReportTable pTable, int pBandIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		for (int sectionIndex = 0; sectionIndex < pTable.band[pBandIndex].section.length; sectionIndex++)
		{
			DroidDBReportTemplate.readSection(pReport, pDis, pTable.band[pBandIndex], sectionIndex);
		}
	}

	/**
	 * Reads one column: display name, internal name and SQL type, which is converted to the
	 * internal datatype. The type limit that follows is discarded.
	 */
	private static DroidDBReportColumn readColumn(DroidDBReport pReport, DroidDBBufferedInputStream pDis) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		DroidDBReportColumn result = new DroidDBReportColumn();
		result.columnName = pDis.readLongString();
		result.internalName = pDis.readLongString();
		result.datatype = DroidDBEnumDatatype.toDroidDBEnumDatatypeFromSqlType(pDis.readShort());
		result.mEnableCeColumnIndex = -1;
		@SuppressWarnings("unused")
		short datatypeLimit = pDis.readShort();
		result.container = new DroidDBValueContainer();
		return result;
	}

	/**
	 * The table layout is: header fields; one section count for each of four bands; all section
	 * heights band by band; three display flags; controls for every section; columns; aggregates;
	 * the AND/OR flag; then conditions. For counts 1, 2, 0, 1, four heights are read in this
	 * order: band 0 section 0, band 1 sections 0 and 1, band 3 section 0.
	 */
	private static DroidDBReportTable readTable(DroidDBReport pReport, DroidDBBufferedInputStream pDis) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		DroidDBReportTable result = new DroidDBReportTable();

		result.levelIndex = pDis.readInt();
		result.tableName = pDis.readLongString();
		result.qualifiedTableName = pDis.readLongString();
		result.sortColumnIndex = pDis.readInt();
		result.superTableIndex = pDis.readInt();
		result.linkFromSuperTableIndex = pDis.readInt();
		result.linkToSuperTableIndex = pDis.readInt();
		result.showDetailEvenIfNoChildren = pDis.readByteAsBoolean();
		result.noHeaderAndFooterIfNoRecords = pDis.readByteAsBoolean();

		// The number of bands is fixed at four. Only their section counts vary.
		result.band = new DroidDBReportBand[4];
		for (int bandIndex = 0; bandIndex < 4; bandIndex++)
		{
			result.band[bandIndex] = new DroidDBReportBand();
			int sectionCount = pDis.readInt();
			result.band[bandIndex].section = new DroidDBReportSection[sectionCount];
		}
		for (int bandIndex = 0; bandIndex < 4; bandIndex++)
		{
			for (int sectionIndex = 0; sectionIndex < result.band[bandIndex].section.length; sectionIndex++)
			{
				DroidDBReportSection section = new DroidDBReportSection();
				section.control = null;
				section.sectionHeight = pDis.readInt();
				result.band[bandIndex].section[sectionIndex] = section;
			}
		}

		result.groupByActive = pDis.readByteAsBoolean();
		result.groupByHidden = pDis.readByteAsBoolean();
		result.detailHidden = pDis.readByteAsBoolean();

		// Controls come after the section heights and the three flags in the stream, so they are
		// read in a second pass over the already-allocated sections.
		for (int bandIndex = 0; bandIndex < 4; bandIndex++)
			DroidDBReportTemplate.readBand(pReport, pDis, result, bandIndex);

		int numberOfColumns = pDis.readInt();
		result.column = new DroidDBReportColumn[numberOfColumns];
		for (int columnIndex = 0; columnIndex < numberOfColumns; columnIndex++)
		{
			result.column[columnIndex] = DroidDBReportTemplate.readColumn(pReport, pDis);
			result.column[columnIndex].mEnableCeColumnIndex = -1;

		}

		int numberOfAggregates = pDis.readInt();
		result.aggregate = new DroidDBReportAggregate[numberOfAggregates];
		for (int aggregateIndex = 0; aggregateIndex < numberOfAggregates; aggregateIndex++)
			result.aggregate[aggregateIndex] = DroidDBReportTemplate.readAggregate(pReport, pDis);
		result.andOperator = pDis.readByteAsBoolean();

		// Conditions are read last because readCondition looks up each condition's column datatype
		// in the array filled just above.
		int numberOfConditions = pDis.readInt();
		result.condition = new DroidDBReportCondition[numberOfConditions];
		for (int conditionIndex = 0; conditionIndex < numberOfConditions; conditionIndex++)
			result.condition[conditionIndex] = DroidDBReportTemplate.readCondition(pReport, pDis, result);

		// Runtime cursor state starts empty: no statement, no group value, and no record pending.
		result.statement = null;
		result.lookupInfo = null;
		result.groupByValue = null;

		result.noMoreRecords = true;
		result.recordAlreadyRead = false;

		return result;
	}

	/**
	 * Read a report template.
	 * @hide
	 */
	protected static void read(DroidDBReport pReport, String pReportName) throws EOFException, IOException, DroidDBExceptionReportAndTerminate, DroidDBExceptionNotImplemented
	{
		// The template is found by name as "<report>.drp" in the form's application folder. If the
		// file cannot be opened, the constructor throws before the try, so there is nothing to
		// close.
		File folder = pReport.form.getApplicationFolder();
		File reportFile = new File(folder, pReportName + ".drp");
		DroidDBBufferedInputStream dis = new DroidDBBufferedInputStream(new FileInputStream(reportFile));

		try
		{
			// Only format version 5 is accepted. Lower versions terminate with a "form too old"
			// message, and higher ones with a "runtime too old" message.
			int formatVersion = dis.readInt();
			if (formatVersion < 5)
				throw new DroidDBExceptionReportAndTerminate(pReport.form.getContext().getString(R.string.err_form_too_old));
			if (formatVersion > 5)
				throw new DroidDBExceptionReportAndTerminate(pReport.form.getContext().getString(R.string.err_runtime_too_old));

			// An expiry of 0 or neverExpire skips the date check. A past expiry terminates the
			// read. Otherwise a warning is shown and reading continues.
			DroidDBEval.evalCheck(pReport.form.getContext());
			int evalExpirationDate = dis.readInt();
			if ((evalExpirationDate != 0) && (evalExpirationDate != DroidDBEval.neverExpire))
			{
				if (DroidDBEval.today() > evalExpirationDate)
				{
					throw new DroidDBExceptionReportAndTerminate(pReport.form.getContext().getString(R.string.err_eval));
				}
				else
				{
					pReport.form.getCurrentlyRunningMacro().showMessage(R.string.warn_eval, false);
				}
			}
			// The stored database path is resolved against the application folder. An empty name
			// or a path that is not an existing file falls back to "<folder>/<folderName>.db", for
			// example "/x/Sales/Sales.db". An existing file keeps only its name, re-rooted in the
			// folder. The result must match the form's database name, ignoring case, or the read
			// terminates.
			String databaseName = dis.readLongString().replace('\\', '/');
			if (databaseName.length() == 0)
			{
				databaseName = new File(folder, folder.getName() + ".db").getAbsolutePath();
			}
			else
			{
				File databaseFilename = new File(databaseName);
				if (!databaseFilename.isFile())
					databaseName = new File(folder, folder.getName() + ".db").getAbsolutePath();
				else
					databaseName = new File(folder, databaseFilename.getName()).getAbsolutePath();
			}
			if (!databaseName.equalsIgnoreCase(pReport.form.getDatabaseName()))
			{
				throw new DroidDBExceptionReportAndTerminate(pReport.form.getContext().getString(R.string.err_database_mismatch));
			}
			pReport.oneRecordPerPage = dis.readByteAsBoolean();
			pReport.emailSubject = dis.readLongString();
			pReport.emailAddress = dis.readLongString();
			// One byte is skipped here.
			dis.readByte();
			// The flag is inverted: true means the attachment is not sent as text.
			if (dis.readByteAsBoolean())
				pReport.emailAttachmentAsText = false;
			else
				pReport.emailAttachmentAsText = true;
			pReport.tableGraphIndex = dis.readInt();
			pReport.bandGraphIndex = dis.readInt();
			pReport.sectionGraphIndex = dis.readInt();
			pReport.controlGraphIndex = dis.readInt();
			pReport.bandGraphDataIndex = dis.readInt();
			pReport.pageWidth = dis.readInt();
			pReport.pageHeight = dis.readInt();
			// The page buffer takes the height first, then the width.
			pReport.pageBuffer = new DroidDBReportPage(pReport.pageHeight, pReport.pageWidth);

			// One int is skipped before the table count.
			dis.readInt();

			int numberOfTables = dis.readInt();
			pReport.table = new DroidDBReportTable[numberOfTables];
			for (int tableIndex = 0; tableIndex < numberOfTables; tableIndex++)
			{
				pReport.table[tableIndex] = DroidDBReportTemplate.readTable(pReport, dis);
			}
			// A trailing int after the tables is consumed unused.
			dis.readInt();
		}
		finally
		{
			// The stream is closed on success and on every exception thrown after it opened.
			dis.close();
		}
	}
}
