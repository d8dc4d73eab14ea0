package com.fenlatra.droiddb;
import java.io.IOException;
import java.text.ParseException;

public class DroidDBReportGenerate
	extends DroidDBReport
{
	private static int[] $SWITCH_TABLE$com$fenlatra$droiddb$DroidDBEnumDatatype;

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
			// The pending page is flushed and cleared before pageIndex moves on. With yPage still
			// 0 nothing has been printed yet, so no empty page is emitted.
			if (report.newPage && report.yPage != 0)
			{
				outputPage(report, true);
				clearPageBuffer(report);
				report.pageIndex++;
			}

			/* remember start of page */
			if (tableIndex == 0 && bandIndex == 0 && sectionIndex == 0)
			{
				pageStart = new DroidDBReport.DroidDBReportPageStart(report.elements.size(), report.characterCount, -1);
				report.pageStart.add(pageStart);
			}

			sectionHeight = sectionHeight( report, tableIndex, bandIndex, sectionIndex) ;

			// Only section 0 of table 0's page footer band is counted as the space kept free at
			// the bottom of every page.
			footersHeight = report.table[0].band[3].section[0].sectionHeight;

			/* start a new page when the section does not fit above the page footer */
			switch (bandIndex)
			{
				case 0:
					if (tableIndex != 0)
					{
						// A section taller than zero that would run into the footer area closes
						// the page. The page footer prints, then the page header prints with
						// newPage set, which flushes the finished page at the start of this
						// method.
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

					if (tableIndex == 1 && sectionIndex == 0)
					{
						/* put in vertical paper line */
						if (band.section.length <= 1)
							bandHeight = sectionHeight;
						else
							bandHeight = bandHeight( report, tableIndex, bandIndex);

						// Free space left between this band and the page footer. For example, with
						// pageHeight 1000, yPage 600, bandHeight 100 and footersHeight 150, the
						// gap is 150. Adding it to yPage below pushes table 1's footer band down
						// onto the page footer.
						gap = report.pageHeight-report.yPage-bandHeight-footersHeight;
						if (gap > 0)
						{
							band = table.band[1];
							// Vertical lines are taken from the last section of table 1's detail
							// band. Only stretched controls of type 15 with format 2 whose top
							// lies within the gap are drawn, from their top down to the gap.
							section = band.section[band.section.length-1];
							for (int f=0; f<section.control.length; f++)
							{
								control = section.control[f];
								if (control.yPosition <= gap)
								{
									if (control.stretch)
									{
										if (control.controlType == 15)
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

							// band and section were reused for the detail band above, so they are
							// set back to the band and section being printed.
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
				// The page footer itself is exempt. Any other section that would overlap the
				// footer is cut to the remaining height. If no height remains, it is flagged as
				// discarded and nothing is printed or advanced.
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
		graphDataControlXIndex = -1;
		graphDataControlYIndex = -1;
		// Per-record graph points are filled here only when the graph reads its data from a band
		// other than the one it sits in. Only the graph's X and Y controls in this section receive
		// the point.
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
					// Hidden data is still passed to printOneControl, but with zero height, and
					// yPage is not advanced.
					controlHeight = 0;
				}
				else
				{
					controlHeight = control.height;

					// Other controls are clipped so they do not reach below the section, except
					// type 15 and format 1.
					if (control.controlType != 15 && control.format != 1)
						if (control.yPosition+controlHeight > sectionHeight)
							controlHeight = sectionHeight-control.yPosition;

					// A stretched control always reaches the bottom of the section, even past its
					// own height.
					if (control.stretch)
						controlHeight = sectionHeight-control.yPosition;
				}

				x = control.xPosition;
				y = report.yPage+control.yPosition;

				dataPointAdd = graphDataPoint;
				printOneControl( report, table.aggregate, tableIndex, bandIndex, sectionIndex, g, control, x, y, control.width, controlHeight, dataHidden, (graphDataControlXIndex == g ? dataPointAdd : null), (graphDataControlXIndex == g ? dataPointAdd : null), (graphDataControlYIndex == g ? dataPointAdd : null));
			}
		}

		if (!dataHidden)
		{
			report.yPage += sectionHeight;
		}
	}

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
		// Walks the chain of data controls linked by section and control index. A section index of
		// 0 ends the chain, so section 0 can never hold a data point. Each control fills its own
		// labelled point through a hidden, zero-size print.
		while (graphDataSectionIndex != 0)
		{
			section = band.section[graphDataSectionIndex];
			graphDataControl = section.control[graphDataControlIndex];

			/* generate data point */
			graphDataPoint = new DroidDBReport.DroidDBReportGraphDataPoint(graphDataControl.graphDataLabel);

			report.graphDataPoints.add(graphDataPoint);

			/* this will put the data into the graph data point */
			printOneControl(report, table.aggregate, report.tableGraphIndex, report.bandGraphDataIndex, graphDataSectionIndex, graphDataControlIndex, graphDataControl, 0, 0, 0, 0, true, null, null, graphDataPoint);

			graphDataSectionIndex = graphDataControl.graphDataNextSectionIndex;
			graphDataControlIndex = graphDataControl.graphDataNextControlIndex;
		}
	}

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
			// When the graph sits in its own data band, its points are built once from the chain,
			// and only when the band is visible. Otherwise each print of the data band adds one
			// empty point that printControls fills.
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

	protected static void readLookupValues(DroidDBReport report, DroidDBReport.DroidDBReportTable table)
		throws DroidDBExceptionConversionError
	{
		/* must loop through all lookup statements */
		for (DroidDBReport.DroidDBReportLookupInfo lookupInfo : table.lookupInfo)
		{
			/* execute statement */
			lookupInfo.statement.freeStmt(0);
			// Lookup statements are rerun for every record. When one returns no row, every control
			// in its linked list is set to null.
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

	protected static boolean runQuery(DroidDBReport report, int tableIndex)
		throws DroidDBExceptionConversionError
	{
		boolean recordAvail ;
		DroidDBReport.DroidDBReportTable table;

		recordAvail = false;

		table = report.table[tableIndex];
		// Table 0 has no statement. It is marked exhausted with a count of 0, so readRecord
		// returns false at once.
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

			// recordAlreadyRead makes the next readRecord return this row instead of fetching past
			// it.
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
		boolean recordAvail ;
		DroidDBReport.DroidDBReportTable table;
		double recordCount;

		recordAvail = false;

		table = report.table[tableIndex];
		if (!table.noMoreRecords)
		{
			// The row fetched by runQuery is handed out once without a second fetch.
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
						// The record-count aggregate counts records. Its minimum stays 1 and its
						// maximum equals the sum, so after 3 records the values are 3, 1 and 3.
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
							if (column.datatype != DroidDBEnumDatatype.BOOLEAN)
								aggregate.valueSum += value.getDouble();
							else
							{
								if (value.getDouble() != 0.0)
									aggregate.valueSum = 1.0;
							}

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

					switch ($SWITCH_TABLE$com$fenlatra$droiddb$DroidDBEnumDatatype()[control.datatype.ordinal()])
					{
						case 2:
						case 3:
							number = control.format;
							number2 = 3;
							break;
						case 5:
							number = 0;
							number2 = 3;
							break;
						case 6:
							number = 0;
							number2 = control.format;
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Datatype not supported");
					}

					try
					{
						// A null date makes the value null, so that record leaves the aggregate
						// unchanged.
						value = evaluateExpression(report, null, control.stringSpace, control.expression, aggregate.expressionIndex, false, number, number2);
					}
					catch (DroidDBExceptionNullDate e)
					{
						value = null;
					}

					if (value != null)
					{
						if (value.getDatatype() == DroidDBEnumDatatype.STRING)
							value.convertStringToNumber();

						aggregate.valueSum += value.getDouble();
						if (aggregate.justReset)
						{
							aggregate.justReset = false;
							// The first value of an aggregate sets its datatype and starting min
							// and max.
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

		// Each pass runs one table, then moves on to its next sibling. All aggregates restart for
		// every table.
		while (true)
		{
			table = report.table[tableIndex];

			/* reset all aggregates of the table */
			for (DroidDBReport.DroidDBReportAggregate aggregate : table.aggregate)
			{
				aggregate.justReset = true;
				aggregate.datatype = DroidDBEnumDatatype.NONE;
				aggregate.valueSum = 0.0;
				aggregate.valueMin = 0.0;
				aggregate.valueMax = 0.0;
			}

			firstTime = true ;
			while (true)
			{
				recordFound = readRecord(report, tableIndex);

				/* if no more records ***********************************************************
				 */
				if (!recordFound)
				{
					/* header */
					if (firstTime)
					{
						if (!table.noHeaderAndFooterIfNoRecords)
							printBand(report, tableIndex, 0, false);
					}

					// The group band prints at each change before that record's detail, and once
					// more after the last record.
					if (!firstTime && table.groupByActive)
					{
						/* group */
						printBand(report, tableIndex, 2, table.groupByHidden);

						/* reset the group aggregates */
						for (DroidDBReport.DroidDBReportAggregate aggregate2 : table.aggregate)
						{
							// Group aggregates restart only after the group band has printed them,
							// so each group shows its own totals.
							if (aggregate2.bandIndex == 2)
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
					// The next sibling is the next table with the same superTableIndex. Top-level
					// tables, with index -1, have none. A sibling without records is skipped only
					// if it prints no header or footer when empty.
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

					// The sibling's query has already run, and its first row waits in
					// recordAlreadyRead for the next pass.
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
				if (table.groupByActive)
				{
					band = table.band[2];
					section = band.section[0];
					control = (DroidDBReport.DroidDBReportControlCalculated)section.control[0];

					switch ($SWITCH_TABLE$com$fenlatra$droiddb$DroidDBEnumDatatype()[control.datatype.ordinal()])
					{
						case 2:
						case 3:
							number = control.format;
							number2 = 3;
							break;
						case 5:
							number = 0;
							number2 = 3;
							break;
						case 6:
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
					printBand(report, tableIndex, 0, false);
				}

				/* now we have record in buffer, which can be new group *****************
				 */
				if (groupChanged)
				{
					printBand(report, tableIndex, 2, table.groupByHidden);

					/* reset the group aggregates */
					for (DroidDBReport.DroidDBReportAggregate aggregate : table.aggregate)
					{
						if (aggregate.bandIndex == 2)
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
				// The child query runs before the detail, so showDetailEvenIfNoChildren can
				// suppress a record whose child has no rows.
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
					// The record is added to this table's aggregates and to those of every
					// ancestor, always using this table's values.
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
							printRecords(report, tableIndex+1);
						}
					}
				}

				/* ONE RECORD PER PAGE
				 */
				if (tableIndex == 1)
					if (report.oneRecordPerPage)
					{
						// Because the page footer prints after each record here, the end of table
						// 1 prints a page footer only when no records were found or this mode is
						// off.
						printBand(report, 0, 3, false);
					}

				firstTime = false ;
			}
		}
	}

}
