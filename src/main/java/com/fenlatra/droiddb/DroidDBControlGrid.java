/*
 * Shows the records of a table as a scrolling list of fixed-width text columns inside a form, and
 * lets the user select a row and jump from it. The constructor reads the grid's settings from the
 * form's export stream in a fixed order and builds the list and its optional heading row.
 * display() and displayNoRecord() each build a new DroidDBGridAdapter, which queries through
 * getGridCursor (plain SQL, or mEnableCeQuery when the database has an mEnableCe), sets the count
 * and summation variables, and adds one placeholder row per record. getView, clicked, jump and
 * doGridOp all share gridCursor and step it from the row recorded in onRowIndex, while
 * selectedRowIndex and selectedRowOid hold the selection across redisplays.
 */
package com.fenlatra.droiddb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Registers itself as both the click and the long-click listener of its own ListView, so all row
 * interaction comes through clicked().
 */
public class DroidDBControlGrid extends DroidDBControl implements OnItemClickListener, OnItemLongClickListener {

	/**
	 * Operation codes for doGridOp: FIRST, PREVIOUS, NEXT and LAST select a row through clicked(),
	 * and CURRENT redisplays the grid with the form's current record selected.
	 */
	public final static short		GRIDOP_FIRST				= 0;
	public final static short		GRIDOP_PREVIOUS				= 1;
	public final static short		GRIDOP_NEXT					= 2;
	public final static short		GRIDOP_LAST					= 3;
	public final static short		GRIDOP_CURRENT				= 4;

	/**
	 * Value of onRowIndex while no grid cursor is open.
	 */
	private final static short		ON_NO_ROW					= -1;
	private final static short		SHOW_ALL_RECORDS			= -1;
	private final static int		COLOR_BLACK					= 0xFF000000;
	/**
	 * Because this is zero, no separator views are added to headings or rows, so each row layout's
	 * child index equals its column index, which getView relies on.
	 */
	private final static int		VERTICAL_LINE_WIDTH			= 0;

	/**
	 * Table the grid queries: taken from the remote form file when the control is bound to a key
	 * (getId() != -1), otherwise the name read from the stream.
	 */
	private String					remoteTableName;
	/**
	 * Key column in the remote table; a bound grid shows only rows whose key equals this control's
	 * value, and jump() passes the key on to the remote form.
	 */
	private short					remoteKeyId;
	private DroidDBEnumDatatype		remoteKeyDatatype;
	private String					remoteKeyColumnName;
	private short					remoteKeyFormat;
	/**
	 * When true, jump() does nothing.
	 */
	private boolean					suppressJump;
	private short					columnCount;
	private DroidDBEnumDatatype[]	columnDatatypes;
	private short[]					columnIds;
	private String[]				columnNames;
	/**
	 * True when at least one column has a summation variable, which makes each adapter build run a
	 * separate sum query.
	 */
	private boolean					calculateColumnVariableSummations;
	/**
	 * Per column, the id of the variable that receives that column's sum, or -1 when the column is
	 * not summed.
	 */
	private short[]					columnVariableSummations;
	private short[]					columnFormats;
	private DroidDBEnumDatatype		sortColumnDatatype;
	private short					sortColumnId;
	private String					sortColumnName;
	/**
	 * Variable set to the number of rows fetched on each adapter build, or -1 when there is none.
	 */
	private short					countVariable;
	/**
	 * Variable set from the clicked row's current-record column, or -1 when not used; when used,
	 * an extra column is fetched at currentRecordColumnPosition.
	 */
	private short					currentRecordVariable;
	private DroidDBEnumDatatype		currentRecordDatatype;
	private short					currentRecordId;
	private String					currentRecordColumnName;
	/**
	 * Cursor column positions of the OID, the remote key and the current-record value, all placed
	 * after the displayed columns; set in the constructor to suit the database backend.
	 */
	private int						oidPosition;
	private int						remoteKeyPosition;
	private int						currentRecordColumnPosition;
	private boolean					showHeadings;
	private short[]					columnWidths;
	/**
	 * The cursor that every row and click is read from; it is closed and replaced on each display,
	 * and is null when no rows were fetched.
	 */
	private DroidDBCursor			gridCursor;
	/**
	 * Row the gridCursor is known to be on, so getView and clicked can step relative to it with
	 * moveToNext/moveToPrevious; ON_NO_ROW when no cursor is open.
	 */
	private int						onRowIndex;

	/**
	 * Selected data row (the heading is not counted), or -1 when nothing is selected; getView
	 * paints this row inverted.
	 */
	private int						selectedRowIndex;
	/**
	 * OID of the selected row, or 0 for none; unlike the index it survives a redisplay, and
	 * display() uses it to find the row again.
	 */
	private int						selectedRowOid;
	/**
	 * File name of the remote form with any ".ddb" suffix removed, used to name the remote form's
	 * variables and the form to start.
	 */
	private String					jumpToFormName;

	private ListView				grid;
	private DroidDBGridAdapter		gridAdapter;

	/**
	 * Every value must be read in exactly the order the stream writes it; reading one value too
	 * many or too few shifts every field after it.
	 */
	public DroidDBControlGrid(final DroidDBForm form, final DroidDBBufferedInputStream dis, final DroidDBEnumControlType controlType, final short controlIndex) throws EOFException, IOException,
			DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {

		super(form, dis, controlType, controlIndex);

		// the following data returned from export form occur in the following order:
		// - remote form name
		// - remote table name
		// - remote key column ID, datatype and name
		// - remote key format
		// - suppress jump
		// - column count
		// - column datatypes and ids
		// - column names
		// - column summations (variable id when summation occurs, -1 when no summation occurs)
		// - column formats
		// - sort column
		// - count variable
		// - current record variable (-1 when not used)
		// - current record column
		// - show headings
		// - column widths

		// read and format remote form name
		String remoteFormLocation = dis.readString().replace('\\', '/');
		// Keeps only the file name and resolves it inside the application folder; for example
		// "sub\\Orders.ddb" becomes "sub/Orders.ddb", then "Orders.ddb" in that folder, and
		// jumpToFormName becomes "Orders".
		remoteFormLocation = new File(remoteFormLocation).getName();
		remoteFormLocation = new File(getForm().getApplicationFolder(), remoteFormLocation).getAbsolutePath();
		this.jumpToFormName = (new File(remoteFormLocation)).getName();
		if (this.jumpToFormName.endsWith(".ddb")) {
			this.jumpToFormName = this.jumpToFormName.substring(0, this.jumpToFormName.length() - ".ddb".length());
		}

		// read table name
		final String tableName = dis.readString();
		// The table name is always read to keep the stream position, but a bound grid takes its
		// table from the remote form file instead.
		if (getId() != -1) {
			this.remoteTableName = DroidDBForm.getTablenameFromForm(getForm().getContext(), remoteFormLocation);
		} else {
			this.remoteTableName = tableName;
		}

		this.remoteKeyId = dis.readShort();
		this.remoteKeyDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
		this.remoteKeyColumnName = dis.readString();

		// The key format is read as one byte and later formats the key value into the SQL
		// selection argument.
		this.remoteKeyFormat = dis.readByte();

		this.suppressJump = dis.readByteAsBoolean();

		this.columnCount = dis.readShort();
		this.columnDatatypes = new DroidDBEnumDatatype[this.columnCount];
		this.columnIds = new short[this.columnCount];
		short columnIndex;
		for (columnIndex = 0; columnIndex < this.columnCount; ++columnIndex) {
			// Each column arrives as one int propid, which DroidDBmEnableCeTable splits into a
			// datatype and an id.
			final int propid = dis.readInt();
			this.columnDatatypes[columnIndex] = DroidDBEnumDatatype.toDroidDBEnumDatatype(DroidDBmEnableCeTable.getCeDatatype(propid));
			this.columnIds[columnIndex] = DroidDBmEnableCeTable.getCeId(propid);
		}

		this.columnNames = new String[this.columnCount];
		for (columnIndex = 0; columnIndex < this.columnCount; ++columnIndex) {
			this.columnNames[columnIndex] = dis.readString();
		}

		this.calculateColumnVariableSummations = false;
		this.columnVariableSummations = new short[this.columnCount];
		for (columnIndex = 0; columnIndex < this.columnCount; ++columnIndex) {
			this.columnVariableSummations[columnIndex] = dis.readShort();
			// A single column with a summation variable is enough to switch summations on for the
			// whole grid.
			if (this.columnVariableSummations[columnIndex] != -1)
				this.calculateColumnVariableSummations = true;
		}

		this.columnFormats = new short[this.columnCount];
		for (columnIndex = 0; columnIndex < this.columnCount; ++columnIndex) {
			this.columnFormats[columnIndex] = dis.readByte();
		}

		// The sort column uses the same propid-then-name layout; an empty name means no sort
		// column, which getGridCursor checks before adding sorting.
		final int propid = dis.readInt();
		this.sortColumnDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(DroidDBmEnableCeTable.getCeDatatype(propid));
		this.sortColumnId = DroidDBmEnableCeTable.getCeId(propid);
		this.sortColumnName = dis.readString();

		this.countVariable = dis.readShort();

		this.currentRecordVariable = dis.readShort();

		// Column whose value is written to currentRecordVariable when a row is clicked.
		final int propid2 = dis.readInt();
		this.currentRecordDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(DroidDBmEnableCeTable.getCeDatatype(propid2));
		this.currentRecordId = DroidDBmEnableCeTable.getCeId(propid2);
		this.currentRecordColumnName = dis.readString();

		final DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();
		// The SQL query fetches OID, remote key and current-record value after the displayed
		// columns; the mEnableCe cursor has no OID column (oidPosition -1, OID read by getOid) so
		// the key comes first. With three columns this gives 3, 4, 5 versus -1, 3, 4.
		if (mEnableCe == null) {
			this.oidPosition = this.columnCount;
			this.remoteKeyPosition = this.columnCount + 1;
			this.currentRecordColumnPosition = this.columnCount + 2;
		} else {
			this.oidPosition = -1;
			this.remoteKeyPosition = this.columnCount;
			this.currentRecordColumnPosition = this.columnCount + 1;
		}

		this.showHeadings = dis.readByteAsBoolean();

		int totalWidth = 0;
		this.columnWidths = new short[this.columnCount];
		for (columnIndex = 0; columnIndex < this.columnCount; ++columnIndex) {
			// Each stored width is scaled by the form's scaling factor and truncated to a short.
			this.columnWidths[columnIndex] = (short) (dis.readShort() * form.getScalingFactor());
			this.columnWidths[columnIndex] = (short) (this.columnWidths[columnIndex] * 1);
			totalWidth += this.columnWidths[columnIndex];
		}

		// right align last column if necessary
		totalWidth -= getCx() * form.getScalingFactor();
		if (totalWidth < 0) {
			// Subtracting the negative difference widens the last column (80 becomes 100 in the
			// example) so the columns fill the control; columns wider than the control are left as
			// they are.
			this.columnWidths[this.columnCount - 1] -= totalWidth;
		}

		// finish initialization
		this.gridCursor = null;
		// No rows are fetched until display() or displayNoRecord() builds an adapter.
		this.onRowIndex = ON_NO_ROW;
		this.selectedRowIndex = -1;
		this.selectedRowOid = 0;

		this.gridAdapter = null;
		this.grid = new ListView(form.getContext());
		setView(this.grid, false);

		this.grid.setBackgroundColor(getColorBackground());

		// The heading row is added as a ListView header, so it takes position 0 and every data
		// row's list position is one higher; clicked, display, jump and doGridOp adjust for this.
		if (this.showHeadings) {
			final LinearLayout headingLayout = new LinearLayout(getForm().getContext());
			headingLayout.setOrientation(LinearLayout.HORIZONTAL);
			headingLayout.setBackgroundColor(getColorBackground());
			short verticalLineWidth = VERTICAL_LINE_WIDTH;
			for (columnIndex = 0; columnIndex < this.columnCount; ++columnIndex) {
				// The last column never gets a separator after it.
				if (columnIndex >= this.columnCount - 1)
					verticalLineWidth = 0;

				// add heading column to heading layout
				final TextView textView = new TextView(getForm().getContext());
				// Heading cells use the same widths as the data cells in getView, so the headings
				// line up with the columns.
				textView.setLayoutParams(new LayoutParams(this.columnWidths[columnIndex] + verticalLineWidth, LayoutParams.WRAP_CONTENT));
				DroidDBFont.setFont(textView, getFontCode());
				textView.setTextColor(getColorForeground());
				textView.setBackgroundColor(getColorBackground());
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setText(this.columnNames[columnIndex]);
				headingLayout.addView(textView);

				// add vertical line to heading layout
				if (verticalLineWidth != 0) {
					final TextView textView2 = new TextView(getForm().getContext());
					textView2.setLayoutParams(new LayoutParams(verticalLineWidth, LayoutParams.WRAP_CONTENT));
					textView2.setBackgroundColor(getColorForeground());
					headingLayout.addView(textView2);
				}
			}

			// add heading layout to grid
			this.grid.addHeaderView(headingLayout);
		}

		// Single-choice mode is set, but the visible highlight comes from getView inverting the
		// colours of selectedRowIndex.
		this.grid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.grid.setOnItemClickListener(this);
		this.grid.setOnItemLongClickListener(this);

		// The control triggers a recalc when either the count variable or the current-record
		// variable does; the latter is only checked when the former does not.
		boolean changeTriggersRecalc = false;
		if (countVariable != -1) {
			changeTriggersRecalc = form.getVariableChangeTriggersRecalc(countVariable);
		}
		if (!changeTriggersRecalc) { 
			if (currentRecordVariable != -1) {
				changeTriggersRecalc = form.getVariableChangeTriggersRecalc(currentRecordVariable);
			}
		}
		setChangeTriggersRecalc(changeTriggersRecalc);

	}

	/**
	 * Empty placeholder: the adapter only needs one item per record, since getView reads the
	 * values from gridCursor by position.
	 */
	private class DroidDBGridRow {
		public DroidDBGridRow(final int rowIndex) {
		}
	}

	/**
	 * Building this adapter runs the query, so each new instance refreshes the grid's rows and
	 * variables.
	 */
	private class DroidDBGridAdapter extends ArrayAdapter<DroidDBGridRow> {

		/**
		 * With showData false the query is built to return no rows, which displayNoRecord uses to
		 * show an empty grid.
		 */
		public DroidDBGridAdapter(final boolean showData) throws DroidDBExceptionNotImplemented {
			super(getForm().getContext(), 0);

			// get cursor
			if (gridCursor != null) {
				gridCursor.close();
				gridCursor = null;
			}
			gridCursor = DroidDBControlGrid.this.getGridCursor(showData, false);
			// A null cursor, returned when the key is missing or the query fails, counts as zero
			// records.
			final int recordCount = (gridCursor == null ? 0 : gridCursor.getCount());

			// set count variable
			if (countVariable != -1) {
				// The count variable is written on every build, so it becomes 0 when nothing is
				// fetched.
				DroidDBVariable.set(getForm(), countVariable, new DroidDBValue(getForm(), recordCount));
			}

			// do calculations if necessary
			if (calculateColumnVariableSummations) {
				// Summations use their own cursor and leave gridCursor untouched.
				DroidDBControlGrid.this.calculateSummations(showData);
			}

			// handle grid displaying no data
			if (recordCount == 0) {
				// With no rows the cursor is dropped and the selection cleared; the adapter stays
				// empty, so getView is never asked for a row.
				if (gridCursor != null) {
					gridCursor.close();
					gridCursor = null;
				}
				onRowIndex = ON_NO_ROW;
				selectedRowIndex = -1;
				selectedRowOid = 0;
				return;
			}

			// add rows to array adapter
			gridCursor.moveToFirst();
			// The cursor starts on row 0, and onRowIndex is set to match before any getView call
			// steps from it.
			onRowIndex = 0;
			selectedRowIndex = -1;
			for (int rowIndex = 0; rowIndex < gridCursor.getCount(); ++rowIndex) {
				// One placeholder per record gives the list its row count.
				add(new DroidDBGridRow(rowIndex));
			}

		}

		@Override
		public View getView(final int rowIndex, final View convertView, final ViewGroup parent) {
			LinearLayout rowLayout;
			int cursorColumnIndex;
			int columnIndex;
			// A new row gets one TextView per column, sized like the headings.
			if (convertView == null) {

				// create row layout
				rowLayout = new LinearLayout(getForm().getContext());
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);

				// create and add text views to row layout
				short verticalLineWidth = VERTICAL_LINE_WIDTH;
				for (columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					if (columnIndex >= columnCount - 1)
						verticalLineWidth = 0;

					// add textView to row layout
					final TextView textView = new TextView(getForm().getContext());
					textView.setLayoutParams(new LayoutParams(columnWidths[columnIndex] + verticalLineWidth, LayoutParams.WRAP_CONTENT));
					DroidDBFont.setFont(textView, getFontCode());
					// Cells get 5 pixels of horizontal padding so text does not touch the column
					// edges.
					textView.setPadding(5, 0, 5, 0);
					rowLayout.addView(textView);

					if (verticalLineWidth != 0) {

						// add vertical line to row layout
						final TextView textView2 = new TextView(getForm().getContext());
						textView2.setLayoutParams(new LayoutParams(verticalLineWidth, LayoutParams.WRAP_CONTENT));
						textView2.setBackgroundColor(getColorForeground());
						rowLayout.addView(textView2);

					}

				}
			} else {

				// row layout already created, just cast
				rowLayout = (LinearLayout) convertView;
			}

			// initialize column index for cursor
			final DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();
			// Displayed values start at cursor column 0 for the SQL cursor and at column 1 for the
			// mEnableCe cursor.
			if (mEnableCe == null) {
				cursorColumnIndex = 0;
			} else {
				cursorColumnIndex = 1;
			}

			// add data columns to row layout
			for (columnIndex = 0; columnIndex < columnCount; ++columnIndex) {

				// get data from cursor
				DroidDBValue columnValue;
				int gravity = Gravity.LEFT;
				// Without separator views, child n is column n.
				final TextView textView = (TextView) rowLayout.getChildAt(columnIndex * 1);

				// format text view depending upon whether row is selected or not
				if (selectedRowIndex != rowIndex) {
					rowLayout.setBackgroundColor(getColorBackground());
					textView.setTextColor(getColorForeground());
					textView.setBackgroundColor(getColorBackground());
				} else {
					rowLayout.setBackgroundColor(getColorBackground() ^ 0xffffff);
					textView.setTextColor(getColorForeground() ^ 0xffffff);
					textView.setBackgroundColor(getColorBackground() ^ 0xffffff);
				}

				// get value from cursor
				if (gridCursor == null) {
					columnValue = null;
				} else if (rowIndex < 0 || rowIndex > gridCursor.getCount()) {
					columnValue = null;
				} else {

					// move cursor to correct row
					while (onRowIndex < rowIndex) {

						gridCursor.moveToNext();
						if (gridCursor.isAfterLast())
							break;
						++onRowIndex;
					}
					while (onRowIndex > rowIndex) {

						gridCursor.moveToPrevious();
						if (gridCursor.isBeforeFirst())
							break;
						--onRowIndex;
					}

					// If stepping ran past either end, the cursor is reset to the first row (or
					// closed when empty), the selection is cleared and the cell is left blank.
					if (gridCursor.isAfterLast() || gridCursor.isBeforeFirst()) {
						if (gridCursor.empty()) {
							gridCursor.close();
							gridCursor = null;
							onRowIndex = ON_NO_ROW;
						} else {
							gridCursor.moveToFirst();
							onRowIndex = 0;
						}
						columnValue = null;
						selectedRowIndex = -1;
						selectedRowOid = 0;

					} else {

						// A null database value is shown as an empty cell.
						if (gridCursor.isNull(cursorColumnIndex)) {
							columnValue = null;
						} else {
							// The column datatype picks the cursor getter; numeric values are
							// right aligned and everything else stays left aligned.
							switch (columnDatatypes[columnIndex]) {
								case INTEGER:
									columnValue = new DroidDBValue(getForm(), gridCursor.getInt(cursorColumnIndex));
									gravity = Gravity.RIGHT;
									break;
								case DOUBLE:
									columnValue = new DroidDBValue(getForm(), gridCursor.getDouble(cursorColumnIndex));
									gravity = Gravity.RIGHT;
									break;
								case BOOLEAN:
									columnValue = new DroidDBValue(getForm(), gridCursor.getBoolean(cursorColumnIndex));
									break;
								case STRING:
									columnValue = new DroidDBValue(getForm(), gridCursor.getString(cursorColumnIndex));
									break;
								case DATETIME:
									columnValue = new DroidDBValue(getForm(), gridCursor.getDatetime(cursorColumnIndex));
									break;
								default:
									columnValue = null;
							}
						}

					}

				}

				// set text view text
				if (columnValue != null) {
					try {

						// get string from value
						textView.setGravity(gravity);
						// The column's format is passed as both arguments of getString.
						textView.setText(columnValue.getString(columnFormats[columnIndex], columnFormats[columnIndex]));

					} catch (final DroidDBExceptionConversionError e) {
						// A value that cannot be converted to text is shown as "######" rather
						// than failing the row.
						textView.setText("######");
					}
				} else {
					textView.setText("");
				}

				// increment cursor column index
				++cursorColumnIndex;

			}

			// return row layout
			return rowLayout;
		}
	}

	/**
	 * Scans the form table's definition for a column whose converted datatype and id both match,
	 * returning the first such name or null when none matches; used to name filter columns added
	 * to the mEnableCe query.
	 */
	private String findColumnNameFromCeTypeAndId(final byte datatype, final short id) {

		final DroidDBTableDefinition tableDefinition = getForm().getTable().getTableDefinition();
		String columnName = null;
		for (int columnIndex = 0; columnIndex < tableDefinition.getColumnCount(); ++columnIndex) {
			if (DroidDBmEnableCeTable.datatypeToCeType(tableDefinition.getDatatype(columnIndex)) == datatype && tableDefinition.getId(columnIndex) == id) {
				columnName = tableDefinition.getColumnName(columnIndex);
				break;
			}
		}

		return columnName;
	}

	/**
	 * Builds and runs either the row query (summations false) or the sum query (summations true),
	 * for either the SQL or the mEnableCe backend, returning null when no rows can be fetched.
	 */
	private DroidDBCursor getGridCursor(final boolean showData, final boolean summations) throws DroidDBExceptionNotImplemented {

		String query, select;
		String[] columns;
		String[] selectionArguments;
		String orderBy;

		int filterCriteriaCount = 0;
		int[] filterPropid = null;
		short[] filterOp = null;
		DroidDBValue[] filterValue = null;
		boolean filterCriteriaAndOperator = true;

		DroidDBmEnableCe mEnableCe;
		DroidDBmEnableCe.DroidDBCeTableDefinition tableDefinition;
		int tableDefinition_columnCount;

		// handle summations
		int summationCount;
		// A sum query with no summed columns is not run at all, and calculateSummations then
		// leaves the variables unchanged.
		if (summations) {
			summationCount = 0;
			for (short columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
				if (columnVariableSummations[columnIndex] != -1)
					++summationCount;
			}
			if (summationCount == 0)
				return null;
		} else {
			summationCount = 0;
		}

		// build query to retrieve rows from record set
		mEnableCe = getForm().getDatabase().getmEnableCe();
		if (mEnableCe == null) {
			if (summations) {
				// One sum("name") expression per summed column, in column order, which
				// calculateSummations reads back starting at index 0.
				columns = new String[summationCount];
				int summationIndex = 0;
				for (short columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					if (columnVariableSummations[columnIndex] != -1) {
						columns[summationIndex] = "sum(\"" + columnNames[columnIndex] + "\")";
						++summationIndex;
					}
				}
			} else {
				if (currentRecordVariable != -1) {
					// Room for the displayed columns, OID and remote key, plus one more when a
					// current-record column is fetched.
					columns = new String[columnCount + 3];
				} else {
					columns = new String[columnCount + 2];
				}
				for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					columns[columnIndex] = "\"" + columnNames[columnIndex] + "\""; // must quote column names in case of spaces in name
				}
				// OID always occupies oidPosition, right after the displayed columns.
				columns[oidPosition] = "OID";
				// A bound grid fetches its remote key; an unbound grid fetches the form's index
				// column, or OID when the form has none, so jump() can read it from
				// remoteKeyPosition.
				if (getId() != -1) {
					columns[remoteKeyPosition] = "\"" + remoteKeyColumnName + "\"";
				} else {
					if (getForm().getIndexColumnName() == null || getForm().getIndexColumnName().length() == 0) {
						columns[remoteKeyPosition] = "OID";
					} else {
						columns[remoteKeyPosition] = "\"" + getForm().getIndexColumnName() + "\"";
					}
				}
				if (currentRecordVariable != -1) {
					columns[currentRecordColumnPosition] = "\"" + currentRecordColumnName + "\"";
				}
			}
			tableDefinition = null;
			tableDefinition_columnCount = 0;
		} else {
			// The mEnableCe table definition is sized first: displayed columns, the remote-key
			// slot, an optional current-record slot, room for filter columns when showing data,
			// and one for the sort column.
			if (summations) {
				tableDefinition_columnCount = summationCount;
			} else {
				tableDefinition_columnCount = columnCount + 1;
				if (currentRecordVariable != -1) {
					++tableDefinition_columnCount;
				}
			}
			if (showData) {
				if (getId() != -1) {
					++tableDefinition_columnCount;
				} else {
					tableDefinition_columnCount += getForm().getTable().getFilterCriteriaCount();
				}
			}

			// add sort column to tableDefinition if necessary
			if (sortColumnName != null && sortColumnName.length() != 0)
				++tableDefinition_columnCount;

			// build columns definition array
			tableDefinition = new DroidDBmEnableCe.DroidDBCeTableDefinition(remoteTableName, tableDefinition_columnCount);
			// From here the count tracks entries actually filled; the capacity set above is not
			// changed, and filter and sort columns are appended later only if missing.
			tableDefinition_columnCount = 0;
			if (summations) {
				int summationIndex = 0;
				for (short columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					if (columnVariableSummations[columnIndex] != -1) {
						tableDefinition.column[summationIndex].columnName = columnNames[columnIndex];
						tableDefinition.column[summationIndex].datatype = DroidDBmEnableCeTable.datatypeToCeType(columnDatatypes[columnIndex]);
						tableDefinition.column[summationIndex].id = columnIds[columnIndex];
						++summationIndex;
						++tableDefinition_columnCount;
					}
				}
			} else {
				for (short columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					tableDefinition.column[columnIndex].columnName = columnNames[columnIndex];
					tableDefinition.column[columnIndex].datatype = DroidDBmEnableCeTable.datatypeToCeType(columnDatatypes[columnIndex]);
					tableDefinition.column[columnIndex].id = columnIds[columnIndex];
					++tableDefinition_columnCount;
				}
				if (getId() != -1) {
					// The remote-key slot holds the bound key, otherwise the sort column,
					// otherwise a copy of column 0, so the slot is never left empty.
					tableDefinition.column[remoteKeyPosition].columnName = remoteKeyColumnName;
					tableDefinition.column[remoteKeyPosition].datatype = DroidDBmEnableCeTable.datatypeToCeType(remoteKeyDatatype);
					tableDefinition.column[remoteKeyPosition].id = remoteKeyId;
				} else {
					if (sortColumnName != null && sortColumnName.length() != 0) {
						tableDefinition.column[remoteKeyPosition].columnName = sortColumnName;
						tableDefinition.column[remoteKeyPosition].datatype = DroidDBmEnableCeTable.datatypeToCeType(sortColumnDatatype);
						tableDefinition.column[remoteKeyPosition].id = sortColumnId;
					} else {
						tableDefinition.column[remoteKeyPosition].columnName = tableDefinition.column[0].columnName;
						tableDefinition.column[remoteKeyPosition].datatype = tableDefinition.column[0].datatype;
						tableDefinition.column[remoteKeyPosition].id = tableDefinition.column[0].id;
					}
				}
				// Counts the remote-key slot whichever branch filled it.
				++tableDefinition_columnCount;
				if (currentRecordVariable != -1) {
					tableDefinition.column[currentRecordColumnPosition].columnName = currentRecordColumnName;
					tableDefinition.column[currentRecordColumnPosition].datatype = DroidDBmEnableCeTable.datatypeToCeType(currentRecordDatatype);
					tableDefinition.column[currentRecordColumnPosition].id = currentRecordId;
					++tableDefinition_columnCount;
				}
			}
			columns = null;
		}

		// build selection string and selection arguments array to reflect either all records or just single record we are interested in
		select = "1 = 0"; // if not showing data, ensure no rows are retrieved
		// Stays null unless a bound SQL query needs its one parameter.
		selectionArguments = null;
		if (showData) {
			if (getId() != -1) {

				// get key value from field
				if (getDatatypeOfControl() != DroidDBEnumDatatype.VARIABLE) {
					if (remoteKeyDatatype != getDatatypeOfData())
						return null;
					if (getForm().getTable().getCursorCurrentRecord() == null)
						return null;
					if (getForm().getTable().getCursorCurrentRecord().isNull(this.getColumnPositionWhenReading()))
						return null;
				}
				final DroidDBValue keyValue;
				// A variable-bound control reads its key from its variable; other datatypes read
				// the current record's column with the matching getter.
				switch (getDatatypeOfControl()) {
					case VARIABLE:
						keyValue = DroidDBVariable.get(getForm(), getId());
						if (keyValue == null)
							return null;
						break;
					case INTEGER:
						keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getInt(this.getColumnPositionWhenReading()));
						break;
					case DOUBLE:
						keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getDouble(this.getColumnPositionWhenReading()));
						break;
					case BOOLEAN:
						keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getBoolean(this.getColumnPositionWhenReading()));
						break;
					case STRING:
						keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getString(this.getColumnPositionWhenReading()));
						break;
					case DATETIME:
						keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getDatetime(this.getColumnPositionWhenReading()));
						break;
					default:
						return null;
				}

				if (mEnableCe == null) {
					// SQL path: a parameterised equality on the remote key, with the key formatted
					// by remoteKeyFormat.
					select = "\"" + remoteKeyColumnName + "\" = ?"; // must quote column name, in case contains spaces
					selectionArguments = new String[1];
					try {
						selectionArguments[0] = keyValue.getString(remoteKeyFormat, this.remoteKeyFormat); // because "where equals" matches exact value rather than to a format, we can use the same format used for both getString() calls
					} catch (final DroidDBExceptionConversionError e) {
						return null;
					}
				} else {

					// set filter to match passed value
					filterCriteriaCount = 1;
					filterPropid = new int[filterCriteriaCount];
					filterOp = new short[filterCriteriaCount];
					filterValue = new DroidDBValue[filterCriteriaCount];
					filterCriteriaAndOperator = true;
					filterPropid[0] = DroidDBmEnableCeTable.getCePropid(DroidDBmEnableCeTable.datatypeToCeType(remoteKeyDatatype), remoteKeyId);
					filterOp[0] = 10;
					filterValue[0] = keyValue;
					filterCriteriaAndOperator = true;

					// add remote key column to tableDefinition if necessary
					for (int columnIndex = 0; columnIndex < tableDefinition_columnCount; ++columnIndex) {
						if (filterPropid[0] == DroidDBmEnableCeTable.getCePropid(tableDefinition.column[columnIndex].datatype, tableDefinition.column[columnIndex].id))
							break;
						if (columnIndex == tableDefinition_columnCount - 1) {
							tableDefinition.column[tableDefinition_columnCount].columnName = remoteKeyColumnName;
							tableDefinition.column[tableDefinition_columnCount].datatype = DroidDBmEnableCeTable.datatypeToCeType(remoteKeyDatatype);
							tableDefinition.column[tableDefinition_columnCount].id = remoteKeyId;
							++tableDefinition_columnCount;
						}
					}

				}

			} else {
				if (mEnableCe == null) {
					// An unbound SQL grid uses the form table's own filter, built with the current
					// OID.
					select = getForm().getTable().buildFilterSelection(getForm().getTable().getCurrentOid());
					selectionArguments = null;
				} else {
					// An unbound mEnableCe grid copies the form table's filter criteria, and each
					// criterion column not already fetched is appended with its name looked up by
					// findColumnNameFromCeTypeAndId.
					filterCriteriaCount = getForm().getTable().getFilterCriteriaCount();
					filterPropid = getForm().getTable().getFilterPropid();
					filterOp = getForm().getTable().getFilterOp();
					filterValue = getForm().getTable().getFilterValue();
					filterCriteriaAndOperator = getForm().getTable().getFilterCriteriaAndOperator();

					// add filter columns to tableDefinition if necessary
					for (int criteriaIndex = 0; criteriaIndex < filterCriteriaCount; ++criteriaIndex) {
						for (int filterColumnIndex = 0; filterColumnIndex < tableDefinition_columnCount; ++filterColumnIndex) {
							if (filterPropid[criteriaIndex] == DroidDBmEnableCeTable.getCePropid(tableDefinition.column[filterColumnIndex].datatype, tableDefinition.column[filterColumnIndex].id))
								break;
							if (filterColumnIndex == tableDefinition_columnCount - 1) {
								tableDefinition.column[tableDefinition_columnCount].datatype = DroidDBmEnableCeTable.getCeDatatype(filterPropid[criteriaIndex]);
								tableDefinition.column[tableDefinition_columnCount].id = DroidDBmEnableCeTable.getCeId(filterPropid[criteriaIndex]);
								tableDefinition.column[tableDefinition_columnCount].columnName = findColumnNameFromCeTypeAndId(tableDefinition.column[tableDefinition_columnCount].datatype,
										tableDefinition.column[tableDefinition_columnCount].id);
								++tableDefinition_columnCount;
							}
						}
					}

				}
			}
		} else {
			// The mEnableCe query takes filter criteria rather than an SQL selection, so the first
			// column of one of these listed datatypes is filtered to equal two different values at
			// once.
			if (mEnableCe != null) {

				// filter a string or integer column on two different values at once, so that no rows are retrieved
				for (int columnIndex = 0; columnIndex < tableDefinition_columnCount; ++columnIndex) {
					if (tableDefinition.column[columnIndex].datatype != 31 && tableDefinition.column[columnIndex].datatype != 3 && tableDefinition.column[columnIndex].datatype != 19
							&& tableDefinition.column[columnIndex].datatype != 2 && tableDefinition.column[columnIndex].datatype != 18)
						continue;
					filterCriteriaCount = 2;
					filterPropid = new int[filterCriteriaCount];
					filterOp = new short[filterCriteriaCount];
					filterValue = new DroidDBValue[filterCriteriaCount];
					filterCriteriaAndOperator = true;
					filterPropid[0] = DroidDBmEnableCeTable.getCePropid(tableDefinition.column[columnIndex].datatype, tableDefinition.column[columnIndex].id);
					filterPropid[1] = filterPropid[0];
					filterOp[0] = 10;
					filterOp[1] = filterOp[0];
					// String columns get two distinct strings and the other listed types get 0 and
					// 1; neither pair can both match the same row.
					if (tableDefinition.column[columnIndex].datatype == DroidDBmEnableCeTable.CEVT_LPWSTR) {
						filterValue[0] = new DroidDBValue(getForm(), "EXAMPLE");
						filterValue[1] = new DroidDBValue(getForm(), "Ltd.");
					} else {
						filterValue[0] = new DroidDBValue(getForm(), 0);
						filterValue[1] = new DroidDBValue(getForm(), 1);
					}
					break;
				}

			}
		}

		// build sort string
		if (summations) {
			// Sum queries are not sorted.
			orderBy = null;
		} else {
			// buildOrderBy is told which backend the order will be used with.
			orderBy = DroidDBTable.buildOrderBy(mEnableCe != null, sortColumnName, sortColumnDatatype);
			// The mEnableCe query needs the sort column in its definition, so it is appended if no
			// entry has its propid.
			if (mEnableCe != null && sortColumnName != null && sortColumnName.length() != 0) {
				for (int columnIndex = 0; columnIndex < tableDefinition_columnCount; ++columnIndex) { // add sort column to tableDefinition if necessary
					if (DroidDBmEnableCeTable.getCePropid(DroidDBmEnableCeTable.datatypeToCeType(sortColumnDatatype), sortColumnId) == DroidDBmEnableCeTable.getCePropid(
							tableDefinition.column[columnIndex].datatype, tableDefinition.column[columnIndex].id)) {
						break;
					}
					if (columnIndex == tableDefinition_columnCount - 1) {
						tableDefinition.column[tableDefinition_columnCount].columnName = sortColumnName;
						tableDefinition.column[tableDefinition_columnCount].datatype = DroidDBmEnableCeTable.datatypeToCeType(sortColumnDatatype);
						tableDefinition.column[tableDefinition_columnCount].id = sortColumnId;
						++tableDefinition_columnCount;
					}
				}
			}
		}

		// execute query
		if (mEnableCe == null) {

			// The table name is quoted in the same way as column names.
			query = "\"" + remoteTableName + "\"";
			return getForm().getDatabase().query(query, columns, select, selectionArguments, orderBy);

		} else {

			// Only an unbound grid that is showing data passes the form's current OID as
			// filterAlsoAllowOid; otherwise 0 is passed.
			final int filterAlsoAllowOid;
			if (!showData) {
				filterAlsoAllowOid = 0;
			} else {
				if (getId() == -1) {
					filterAlsoAllowOid = getForm().getTable().getCurrentOid();
				} else {
					filterAlsoAllowOid = 0;
				}
			}
			try {
				// Trims the definition's count to the entries filled, which can be fewer than its
				// capacity.
				tableDefinition.columnCount = tableDefinition_columnCount;
				return getForm().getDatabase().mEnableCeQuery(true, tableDefinition, filterCriteriaCount, filterPropid, filterOp, filterValue, filterCriteriaAndOperator, false,
						filterAlsoAllowOid, orderBy);
			} catch (final DroidDBExceptionConversionError e) {
				// A conversion failure while querying yields null, which callers treat as no rows.
				return null;
			}

		}
	}

	/**
	 * Runs the sum query and writes each summed column's total to its variable, reading the totals
	 * from the SQL result or adding the values up from the mEnableCe rows.
	 */
	private void calculateSummations(final boolean showData) throws DroidDBExceptionNotImplemented {

		// get cursor
		final DroidDBCursor summationCursor = getGridCursor(showData, true);
		if (summationCursor == null)
			return;

		// initialize cursor processing
		boolean moreRecords = summationCursor.moveToFirst();
		final DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();
		final double[] sums;
		int summationIndex;
		if (mEnableCe == null) {

			// the query returns the sums themselves
			sums = null;
			// SQL: the single result row holds the totals in summed-column order, starting at
			// index 0.
			summationIndex = 0;
		} else {
			// mEnableCe: totals are kept per display column and start at zero, so an empty or
			// no-data result sets every variable to 0.
			sums = new double[columnCount];
			for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
				sums[columnIndex] = 0.0;
			}

			// add up column values of each record, skipping null values
			boolean firstTime = true;
			// Rows are only added up when showing data; the first pass uses the row from
			// moveToFirst and later passes advance.
			while (showData) {
				if (firstTime) {
					firstTime = false;
				} else {
					moreRecords = summationCursor.moveToNext();
				}
				if (!moreRecords)
					break;

				// Summed values start at cursor column 1 in the mEnableCe result, one per summed
				// column in column order.
				summationIndex = 1;
				for (short columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					if (columnVariableSummations[columnIndex] != -1) {
						if (!summationCursor.isNull(summationIndex)) {
							switch (columnDatatypes[columnIndex]) {
								case INTEGER:
									sums[columnIndex] += summationCursor.getInt(summationIndex);
									break;
								case DOUBLE:
									sums[columnIndex] += summationCursor.getDouble(summationIndex);
									break;
								default: // other datatypes are invalid for summation
									break;
							}
						}
						++summationIndex;
					}
				}
			}
			// Reset for the write-out loop below, which indexes the cursor only in the SQL case.
			summationIndex = 1;
		}

		// set variables to summed values
		for (short columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
			if (columnVariableSummations[columnIndex] != -1) {
				switch (columnDatatypes[columnIndex]) {
					case INTEGER:
						DroidDBVariable.set(getForm(), columnVariableSummations[columnIndex], new DroidDBValue(getForm(), (int) (mEnableCe == null ? summationCursor.getInt(summationIndex)
								: sums[columnIndex])));
						break;
					case DOUBLE:
						DroidDBVariable.set(getForm(), columnVariableSummations[columnIndex], new DroidDBValue(getForm(), (mEnableCe == null ? summationCursor.getDouble(summationIndex)
								: sums[columnIndex])));
						break;
					default: // other datatypes are invalid for summation
						break;
				}
				++summationIndex;
			}
		}

		// close cursor
		summationCursor.close();

	}

	@Override
	public boolean display() throws DroidDBExceptionNotImplemented {

		// build database recordset

		if (getForm().getCurrentlyRunningMacro() != null)
			return false;

		// The old cursor is dropped before the adapter opens a new one.
		if (gridCursor != null) {
			gridCursor.close();
			gridCursor = null;
			onRowIndex = ON_NO_ROW;
			selectedRowIndex = -1;
		}

		gridAdapter = new DroidDBGridAdapter(true);
		this.grid.setAdapter(gridAdapter);

		// Finds the previously selected OID by scanning from the first row; a match sets
		// selectedRowIndex and scrolls to it, one position lower when headings are shown.
		if (selectedRowOid != 0) {
			if (gridCursor == null || gridCursor.empty()) {
				selectedRowOid = 0;
				return false;
			}
			// The scan moves the shared cursor, so onRowIndex is kept in step with it.
			gridCursor.moveToFirst();
			onRowIndex = 0;
			while (onRowIndex < gridCursor.getCount()) {
				final int oid;
				final DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();
				if (mEnableCe == null) {
					oid = gridCursor.getInt(oidPosition);
				} else {
					try {
						// A failure to read the OID abandons the search and clears the selection.
						oid = gridCursor.getOid();
					} catch (final DroidDBExceptionConversionError e) {
						gridCursor.moveToFirst();
						onRowIndex = 0;
						selectedRowIndex = -1;
						selectedRowOid = 0;
						return false;
					}
				}
				if (selectedRowOid == oid) {
					selectedRowIndex = onRowIndex;
					this.grid.setSelection(showHeadings ? onRowIndex + 1 : onRowIndex);
					break;
				}
				// Setting onRowIndex to the row count marks "not found" for the check below.
				if (!gridCursor.moveToNext()) {
					onRowIndex = gridCursor.getCount();
					break;
				}
				++onRowIndex;
			}
			// When the OID is not among the rows, the cursor goes back to row 0 and the selection
			// is cleared.
			if (onRowIndex == gridCursor.getCount()) {
				gridCursor.moveToFirst();
				onRowIndex = 0;
				selectedRowIndex = -1;
				selectedRowOid = 0;
			}
		}

		return false;
	}

	@Override
	public void displayNoRecord() {

		if (getForm().getCurrentlyRunningMacro() != null)
			return;

		if (gridCursor != null) {
			gridCursor.close();
			gridCursor = null;
			onRowIndex = ON_NO_ROW;
			selectedRowIndex = -1;
			selectedRowOid = 0;
		}
		try {
			gridAdapter = new DroidDBGridAdapter(false);
			this.grid.setAdapter(gridAdapter);
		} catch (final DroidDBExceptionNotImplemented exception) {
			// If the query cannot be built the grid keeps whatever adapter it had.
			return;
		}

	}

	@Override
	public DroidDBValue getValue() {
		return null;
	}

	/**
	 * Selects the row at a ListView position (heading included), updating the selection, the
	 * current-record variable and the form, then running recalc and the changed-event macro.
	 */
	private void clicked(final int position) {

		// handle headings
		if (showHeadings && position == 0)
			return;

		// handle click
		grid.setSelection(position);
		// Converts list position to data row; with headings shown, position 3 is data row 2.
		int goToRow = showHeadings ? position - 1 : position; // handle heading row
		// Steps the shared cursor to the clicked row, as getView does.
		while (onRowIndex < goToRow) {
			gridCursor.moveToNext();
			if (gridCursor.isAfterLast())
				break;
			++onRowIndex;
		}
		while (onRowIndex > goToRow) {
			gridCursor.moveToPrevious();
			if (gridCursor.isBeforeFirst())
				break;
			--onRowIndex;
		}
		// Running off either end resets the cursor, clears the selection and repaints instead of
		// selecting.
		if (gridCursor.isAfterLast() || gridCursor.isBeforeFirst()) {
			if (gridCursor.empty()) {
				gridCursor.close();
				gridCursor = null;
				onRowIndex = ON_NO_ROW;
			} else {
				gridCursor.moveToFirst();
				onRowIndex = 0;
			}
			selectedRowIndex = -1;
			selectedRowOid = 0;
			grid.invalidateViews();
			return;
		}
		final DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();
		// The row's OID comes from the OID column for SQL or from getOid for mEnableCe; a read
		// failure is shown but the click carries on.
		if (mEnableCe == null) {
			selectedRowOid = gridCursor.getInt(oidPosition);
		} else {
			try {
				selectedRowOid = gridCursor.getOid();
			} catch (final DroidDBExceptionConversionError exception) {
				DroidDBMessageBox.show(getForm().getActivity(), getForm(), exception.toString());
			}
		}
		// Clicking the row that is already selected does nothing more.
		if (goToRow == selectedRowIndex) {
			if (goToRow == -1)
				selectedRowOid = 0;
			return;
		}

		// record current form state
		if (this.currentRecordVariable != -1) {

			final DroidDBValue currentRecordValue;
			// The current-record value is read with the getter for its configured datatype, and
			// null when the column is null.
			if (gridCursor.isNull(currentRecordColumnPosition)) {
				currentRecordValue = null;
			} else {
				switch (currentRecordDatatype) {
					case INTEGER:
						currentRecordValue = new DroidDBValue(getForm(), gridCursor.getInt(currentRecordColumnPosition));
						break;
					case DOUBLE:
						currentRecordValue = new DroidDBValue(getForm(), gridCursor.getDouble(currentRecordColumnPosition));
						break;
					case BOOLEAN:
						currentRecordValue = new DroidDBValue(getForm(), gridCursor.getBoolean(currentRecordColumnPosition));
						break;
					case STRING:
						currentRecordValue = new DroidDBValue(getForm(), gridCursor.getString(currentRecordColumnPosition));
						break;
					case DATETIME:
						currentRecordValue = new DroidDBValue(getForm(), gridCursor.getDatetime(currentRecordColumnPosition));
						break;
					default:
						currentRecordValue = null;
				}
			}

			try {

				// The form's record is saved before the variable is written; any failure is shown
				// in a message box and the click still completes.
				getForm().getTable().save(false, true);
				getForm().getTable().setColumnValue("", this.currentRecordVariable, DroidDBEnumDatatype.VARIABLE, this.currentRecordDatatype, currentRecordValue);

			} catch (final DroidDBExceptionConversionError exception) {
				DroidDBMessageBox.show(getForm().getActivity(), getForm(), R.string.err_conversion_error);
			} catch (final DroidDBExceptionNotImplemented exception) {
				DroidDBMessageBox.show(getForm().getActivity(), getForm(), exception.toString());
			} catch (final SQLException exception) {
				DroidDBMessageBox.show(getForm().getActivity(), getForm(), exception.toString());
			} catch (final DroidDBExceptionmEnableFailure exception) {
				DroidDBMessageBox.show(getForm().getActivity(), getForm(), exception.toString());
			}

		}

		// run click event
		selectedRowIndex = goToRow;
		// invalidateViews makes getView repaint the highlight on the newly selected row.
		grid.invalidateViews();
		// Recalc runs before the changed-event macro, so the macro sees recalculated values.
		if (this.getChangeTriggersRecalc()) {
			getForm().doAutoRecalc();
		}
		if (this.getChangedEventMacroName().length() != 0) {
			DroidDBMacro.runMacro(this.getForm(), this.getChangedEventMacroControlIndex());
			if (goToRow != -1)
				return;
		} else {
			if (goToRow != -1)
				return;
		}

		selectedRowOid = 0;

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// A plain click only selects.
		clicked(position);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		clicked(position);
		if (selectedRowOid != 0) {
			final DroidDBAction action = new DroidDBActionJump(getForm(), this);
			DroidDBMacro.runSingleAction(getForm(), action);
		}

		return true; // consume event to disable default event

	}

	/**
	 * Jumps from the selected row unless suppressJump is set: an unbound grid searches its own
	 * form's table, and a bound grid opens the remote form filtered to the row's key.
	 */
	public void jump() {
		DroidDBValue keyValue = null;

		if (!suppressJump) {

			if (getId() == -1) {

				//
				// jump within this form's table, using the index column when there is one
				//

				if (this.getForm().getIndexColumnName() == null || this.getForm().getIndexColumnName().length() == 0) {

					// preserve selected row while searching
					final int selectedRowIndex = this.selectedRowIndex;
					try {
						this.getForm().getTable().search(keyValue, selectedRowOid, true);
					} catch (final DroidDBExceptionConversionError e) {
						getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
					} catch (final DroidDBExceptionNotImplemented exception) {
						getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
					}
					this.selectedRowIndex = selectedRowIndex;
					this.grid.setSelection(showHeadings ? this.selectedRowIndex + 1 : this.selectedRowIndex);

				} else {

					// get index value
					if (gridCursor.isNull(remoteKeyPosition)) {
						getForm().getCurrentlyRunningMacro().showMessage(R.string.err_record_not_found, true);
						return;
					}
					// The form's index column datatype picks the getter; an unknown datatype
					// reports the record as not found.
					switch (this.getForm().getIndexColumnDatatype()) {
						case INTEGER:
							keyValue = new DroidDBValue(getForm(), gridCursor.getInt(remoteKeyPosition));
							break;
						case DOUBLE:
							keyValue = new DroidDBValue(getForm(), gridCursor.getDouble(remoteKeyPosition));
							break;
						case BOOLEAN:
							keyValue = new DroidDBValue(getForm(), gridCursor.getBoolean(remoteKeyPosition));
							break;
						case STRING:
							keyValue = new DroidDBValue(getForm(), gridCursor.getString(remoteKeyPosition));
							break;
						case DATETIME:
							keyValue = new DroidDBValue(getForm(), gridCursor.getDatetime(remoteKeyPosition));
							break;
						default:
							getForm().getCurrentlyRunningMacro().showMessage(R.string.err_record_not_found, true);
							return;
					}

					// preserve selected row while searching
					final int selectedRowIndex = this.selectedRowIndex;
					try {
						this.getForm().getTable().search(keyValue, selectedRowOid, true);
					} catch (final DroidDBExceptionConversionError e) {
						getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
					} catch (final DroidDBExceptionNotImplemented exception) {
						getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
					}
					this.selectedRowIndex = selectedRowIndex;
					this.grid.setSelection(showHeadings ? this.selectedRowIndex + 1 : this.selectedRowIndex);

				}

			} else {

				//
				// jump to remote form using explicit key value
				//

				// get key value
				if (gridCursor.isNull(remoteKeyPosition)) {
					getForm().getCurrentlyRunningMacro().showMessage(R.string.err_record_not_found, true);
					return;
				}
				switch (this.remoteKeyDatatype) {
					case INTEGER:
						keyValue = new DroidDBValue(getForm(), gridCursor.getInt(remoteKeyPosition));
						break;
					case DOUBLE:
						keyValue = new DroidDBValue(getForm(), gridCursor.getDouble(remoteKeyPosition));
						break;
					case BOOLEAN:
						keyValue = new DroidDBValue(getForm(), gridCursor.getBoolean(remoteKeyPosition));
						break;
					case STRING:
						keyValue = new DroidDBValue(getForm(), gridCursor.getString(remoteKeyPosition));
						break;
					case DATETIME:
						keyValue = new DroidDBValue(getForm(), gridCursor.getDatetime(remoteKeyPosition));
						break;
					default:
						getForm().getCurrentlyRunningMacro().showMessage(R.string.err_record_not_found, true);
						return;
				}

				// save current record
				try {
					// If saving the current record fails, the jump is abandoned before anything is
					// passed on.
					this.getForm().getTable().save(false, false);
				} catch (final DroidDBExceptionConversionError e) {
					getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
					return;
				} catch (final DroidDBExceptionNotImplemented exception) {
					getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
					return;
				}

				// pass key value and selected record to remote form
				DroidDBVariable.setBoolean(getForm(), this.jumpToFormName, (short) -1, true);
				DroidDBVariable.setString(getForm(), this.jumpToFormName, (short) -2, this.remoteKeyColumnName);
				DroidDBVariable.setInteger(getForm(), this.jumpToFormName, (short) -3, this.remoteKeyDatatype.ordinal());
				DroidDBVariable.set(getForm(), this.jumpToFormName, (short) -4, keyValue);
				DroidDBVariable.setInteger(getForm(), this.jumpToFormName, (short) -5, this.selectedRowOid);
				DroidDBVariable.setBoolean(getForm(), this.jumpToFormName, (short) -6, true);

				// set filter criteria for remote form
				DroidDBVariable.setInteger(getForm(), this.jumpToFormName, (short) -7, 1);
				DroidDBVariable.setString(getForm(), this.jumpToFormName, (short) -8, (short) 0, this.remoteKeyColumnName);
				DroidDBVariable.setInteger(getForm(), this.jumpToFormName, (short) -9, (short) 0, this.remoteKeyDatatype.ordinal());
				DroidDBVariable.setInteger(getForm(), this.jumpToFormName, (short) -10, (short) 0, 10);
				DroidDBVariable.set(getForm(), this.jumpToFormName, (short) -11, (short) 0, keyValue);
				DroidDBVariable.setBoolean(getForm(), this.jumpToFormName, (short) -12, true);
				DroidDBVariable.setBoolean(getForm(), this.jumpToFormName, (short) -13, true);

				//
				// call remote form
				//

				// save next form to run in shared preferences
				final SharedPreferences settings = getForm().getActivity().getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
				final SharedPreferences.Editor preferencesEditor = settings.edit();
				preferencesEditor.putString("application", getForm().getApplication());
				preferencesEditor.putString("formName", this.jumpToFormName);
				preferencesEditor.commit();

				// run main activity
				getForm().getActivity().startActivity(new Intent(getForm().getActivity().getApplicationContext(), DroidDBMain.class));

			}

		}

	}

	/**
	 * Moves the selection by one of the GRIDOP codes; it does nothing with no rows, and
	 * GRIDOP_CURRENT is ignored by a bound grid.
	 */
	public void doGridOp(final short gridOp) {

		if (gridCursor == null || gridCursor.empty() || (getId() != -1 && gridOp == GRIDOP_CURRENT))
			return;

		int newRowIndex;
		switch (gridOp) {
			case GRIDOP_FIRST:
				newRowIndex = 0;
				break;
			case GRIDOP_PREVIOUS:
				// PREVIOUS and NEXT need a selection and stop at the ends; with five rows and row
				// 4 selected, NEXT returns without change.
				if (selectedRowIndex == -1 || selectedRowIndex == 0)
					return;
				newRowIndex = selectedRowIndex - 1;
				break;
			case GRIDOP_NEXT:
				if (selectedRowIndex == -1 || selectedRowIndex == gridCursor.getCount() - 1)
					return;
				newRowIndex = selectedRowIndex + 1;
				break;
			case GRIDOP_LAST:
				newRowIndex = gridCursor.getCount() - 1;
				break;
			case GRIDOP_CURRENT:

				// redisplay grid with the form's current record selected, with no macro running
				selectedRowOid = getForm().getTable().getCurrentOid();
				final DroidDBMacro currentlyRunningMacro_grid = getForm().setCurrentlyRunningMacro(null);
				try {
					this.display();
				} catch (final DroidDBExceptionNotImplemented exception1) {
				}
				getForm().setCurrentlyRunningMacro(currentlyRunningMacro_grid);
				return;
			default:
				return;
		}

		// The data row is turned back into a list position, since clicked() takes the heading into
		// account.
		clicked(showHeadings ? newRowIndex + 1 : newRowIndex);

	}

	@Override
	public void close() {
		if (gridCursor != null) {
			gridCursor.close();
			gridCursor = null;
		}
	}

}
