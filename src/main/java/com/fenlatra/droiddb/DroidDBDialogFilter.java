package com.fenlatra.droiddb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;

/**
 * Pops up a form to specify a simple filter rule.
 */
public class DroidDBDialogFilter extends AlertDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/** Columns that can be filtered. */
	private int[] columnIndexes;
	/** Names of the columns that can be filtered. */
	private String[] columnNames;
	/** Datatypes of the columns that can be filtered. */
	private DroidDBEnumDatatype[] datatypes;
	/** Number of columns that can be filtered. */
	private int columnCount;
	/** Position of the column in the dropdown whose values is being filtered. */
	private int columnPositionInDropdown;
    /** Filter operation equal. */
	private RadioButton equal;
    /** Filter operation not equal. */
    private RadioButton notequal;
    /** Filter operation less than. */
    private RadioButton lessthan;
    /** Filter operation greater than. */
    private RadioButton greaterthan;
    /** Filter operation less than or equal. */
    private RadioButton lessthanorequal;
    /** Filter operation greater than or equal. */
    private RadioButton greaterthanorequal;
    /** Filter operation contains, applies only to strings. */
    private RadioButton contains;
    /** Operation code for the filter rule. */
    private short operation;
    /** Value indicating no filter is set. */
    private static final int NO_FILTER = -1;
    
	/** Create a DroidDBDialogFilter instance to designate a filter.
	 *  @param form Reference to the form parent from which this control is called.
	 *  @param onClickListener Listener to handle when the user taps Ok or Cancel.
	 */
	public DroidDBDialogFilter(DroidDBForm form, DialogInterface.OnClickListener onClickListener) {
		super(form.getActivity()); // Get a context for alertbox.
		// Setup title and buttons.
		setCancelable(false);
		setButton(AlertDialog.BUTTON_NEGATIVE, form.getActivity().getResources().getString(R.string.cancel), onClickListener);
		setButton(AlertDialog.BUTTON_POSITIVE, form.getActivity().getResources().getString(R.string.ok), onClickListener);
		// Get the filter layout elements.
		LayoutInflater factory = getLayoutInflater();
		// The layout is wrapped in a ScrollView so the content can scroll when it is taller than
		// the dialog.
		View filter = factory.inflate(R.layout.filter, (ViewGroup) form.getActivity().findViewById(R.id.Filter));
		ScrollView sv = new ScrollView(form.getContext());
		sv.addView(filter);
		setView(sv);
		// Add the column names in a spinnerARRAY, but only those whose datatypes can be filtered.
		Spinner spinner = (Spinner) filter.findViewById(R.id.column);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(form.getContext(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		DroidDBTableDefinition tableDefinition = form.getTable().getTableDefinition();
        // The arrays are sized for every column, but only the first columnCount entries are
        // filled, in dropdown order. A dropdown position therefore indexes all three arrays, and
        // the adapter, not the table, defines the positions.
        columnIndexes = new int[tableDefinition.getColumnCount()];
        columnNames = new String[tableDefinition.getColumnCount()];
		datatypes = new DroidDBEnumDatatype[tableDefinition.getColumnCount()];
		columnCount = 0;
		for (int column = 1; column < tableDefinition.getColumnCount(); column++) { // Primary key cannot be filtered.
		    // Only these four datatypes are offered. Columns of any other type are skipped and do
		    // not advance columnCount.
		    switch (tableDefinition.getDatatype(column)) {
		    case INTEGER:
		    case DOUBLE:
		    case STRING:
		    case DATETIME:
                columnIndexes[columnCount] = column; // Save reference to this column.
                columnNames[columnCount] = tableDefinition.getColumnName(column); // Save reference to this column's name.
                datatypes[columnCount] = tableDefinition.getDatatype(column); // Save reference to this column's type.
                adapter.add(tableDefinition.getColumnName(column));
                columnCount++;
		        break;
		    }
		}
		spinner.setAdapter(adapter);
		// Select first element of the spinner by default.
		if (columnCount > 0) {
			spinner.setSelection(0);
			columnPositionInDropdown = 0;
		} else {
		    // With no filterable column, getFilterDefinition returns -1 and the array lookups are
		    // never reached.
		    columnPositionInDropdown = NO_FILTER;
		}
        spinner.setOnItemSelectedListener(this);
        // Get references to the important widgets.
        equal = (RadioButton) filter.findViewById(R.id.equal);
        notequal = (RadioButton) filter.findViewById(R.id.notequal);
        lessthan = (RadioButton) filter.findViewById(R.id.lessthan);
        greaterthan = (RadioButton) filter.findViewById(R.id.greaterthan);
        lessthanorequal = (RadioButton) filter.findViewById(R.id.lessthanorequal);
        greaterthanorequal = (RadioButton) filter.findViewById(R.id.greaterthanorequal);
        contains = (RadioButton) filter.findViewById(R.id.contains);
        // Capture button press events.
        equal.setOnClickListener(this);
        notequal.setOnClickListener(this);
        lessthan.setOnClickListener(this);
        greaterthan.setOnClickListener(this);
        lessthanorequal.setOnClickListener(this);
        greaterthanorequal.setOnClickListener(this);
        contains.setOnClickListener(this);
        // Set defaults.
        equal.setChecked(true);
        // This must match the checked default button, otherwise the returned rule would differ
        // from what is shown.
        operation = 10; // Equal.
        setTitle(R.string.filter);
		show();
	}

    /** Event handler for the operation radio buttons. */
    public void onClick(View view) {
        // The codes are 10 equal, 11 not equal, 12 less than, 13 greater than, 14 less than or
        // equal, 15 greater than or equal, and 16 contains. Any other view returns before the
        // checked states are touched.
        switch (view.getId()) {
        case R.id.equal:
            operation = 10;
            break;
        case R.id.lessthan:
            operation = 12;
            break;
        case R.id.greaterthan:
            operation = 13;
            break;
        case R.id.notequal:
            operation = 11;
            break;
        case R.id.lessthanorequal:
            operation = 14;
            break;
        case R.id.greaterthanorequal:
            operation = 15;
            break;
        case R.id.contains:
            operation = 16;
            break;
        default:
            return;
        }
        // All buttons are cleared and the clicked one is checked again, so exactly one operation
        // is checked and it always matches the operation field.
        equal.setChecked(false);
        notequal.setChecked(false);
        lessthan.setChecked(false);
        greaterthan.setChecked(false);
        lessthanorequal.setChecked(false);
        greaterthanorequal.setChecked(false);
        contains.setChecked(false);
        switch (view.getId()) {
        case R.id.equal:
            equal.setChecked(true);
            break;
        case R.id.lessthan:
            lessthan.setChecked(true);
            break;
        case R.id.greaterthan:
            greaterthan.setChecked(true);
            break;
        case R.id.notequal:
            notequal.setChecked(true);
            break;
        case R.id.lessthanorequal:
            lessthanorequal.setChecked(true);
            break;
        case R.id.greaterthanorequal:
            greaterthanorequal.setChecked(true);
            break;
        case R.id.contains:
            contains.setChecked(true);
            break;
        }
    }
    
    /** Encode the current rule specified by this filter. It consists of the COLUMN INDEX followed by the OPERATION.
     * @return int indicating the column index in the higher-order bits and the operation in the lower-order byte, or -1 if no filtering criteria set.
     */
    public int getFilterDefinition() {
        // The column index goes in bits 8 and up and the operation in the low byte. For example,
        // column 3 with less than (12) gives (3 << 8) | 12 = 780. An operation of 255 is treated
        // as no filter, the same value getOperationFromDefinition returns for -1.
        return ( columnPositionInDropdown == NO_FILTER || operation == 255 ? NO_FILTER : (columnIndexes[columnPositionInDropdown] << 8) | operation );
    }
    
    /** Parse an int filter definition and return the column index extracted.
     * @param filterDefinition Description to be parsed, which is an int in the format COLUMNINDEX OPERATION.
     * @return Column index extracted from the filter definition, or -1 if no filter.
     */
    public static int getColumnIndexFromDefinition(int filterDefinition) {
        // This reverses the encoding: 780 >> 8 = 3. The value -1 passes through unchanged.
        return ( filterDefinition == NO_FILTER ? NO_FILTER : filterDefinition >> 8);
    }
    
    /** Parse an int filter definition and return the operation extracted.
     * @param filterDefinition Definition to be parsed, which is an int in the format COLUMNINDEX OPERATION.
     * @return Operation extracted from the filter definition, or 255 if no filter.
     */
    public static short getOperationFromDefinition(int filterDefinition) {
        // For example, 780 & 0xff = 12, and -1 maps to 255.
        return ( filterDefinition == NO_FILTER ? (short) 255 : (short) (filterDefinition & 0xff ));
    }
    
    /** AdapterView.OnItemSelectedListener.onItemSelected event handler for the filtered column.
     * @param parent the AdapterView where the selection happened.
     * @param view the view within the AdapterView that was clicked.
     * @param position the position of the view in the adapter.
     * @param id the row id of the item that is selected.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the compacted arrays, not the table's column numbers; columnIndexes
        // converts it.
        columnPositionInDropdown = position;
        // Deactivate odd choices for specific datatypes.
        switch (datatypes[position]) {
        case STRING:
            contains.setVisibility(View.VISIBLE);
            break;
        default:
            // "Contains" is offered only for strings. If it was selected and a non-string column
            // is picked, the rule falls back to equal and the radio buttons are updated to match.
            contains.setVisibility(View.INVISIBLE);
            // Reset if needed.
            if (operation == 16) {
                operation = 10;
                equal.setChecked(true);
                contains.setChecked(false);
            }
        }
    }
    
	/** Handle item-not-selected events.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
