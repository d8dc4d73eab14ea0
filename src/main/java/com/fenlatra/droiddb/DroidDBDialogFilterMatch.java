package com.fenlatra.droiddb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.ScrollView;

/**
 * Specifies whether to filter by one or all filter rules.
 */
public class DroidDBDialogFilterMatch extends AlertDialog implements View.OnClickListener {
    /** Return value indicating user canceled. */
    public static final int FILTER_MATCH_CANCEL = 0;
    /** Return value indicating to only match one rule. */
    public static final int FILTER_MATCH_JUST_ONE = 1;
    /** Return value indicating to match every rule. */
    public static final int FILTER_MATCH_ALL = 2;
    /** Return value indicating to match at least one rule. */
    public static final int FILTER_MATCH_AT_LEASET_ONE = 3;
    /** Selected type of matching. */
    private int filterMatch;
    
    /** Create a DroidDBDialogFilterMatch instance to designate how filter rules are matched.
     *  @param form Reference to the form parent from which this control is called.
     *  @param onClickListener Listener to handle when the user taps Ok or Cancel.
     */
    public DroidDBDialogFilterMatch(DroidDBForm form, DialogInterface.OnClickListener onClickListener) {
        super(form.getActivity()); // Get a context for alertbox.
        // Setup title and buttons.
        setCancelable(false);
        setButton(AlertDialog.BUTTON_NEGATIVE, form.getActivity().getResources().getString(R.string.cancel), onClickListener);
        setButton(AlertDialog.BUTTON_POSITIVE, form.getActivity().getResources().getString(R.string.ok), onClickListener);
        // Get the filtermatch layout elements.
        LayoutInflater factory = getLayoutInflater();
        // The layout is wrapped in a ScrollView so the options can scroll when they are taller
        // than the dialog.
        View filterMatch = factory.inflate(R.layout.filtermatch, (ViewGroup) form.getActivity().findViewById(R.id.FilterMatch));
        ScrollView sv = new ScrollView(form.getContext());
        sv.addView(filterMatch);
        setView(sv);
        // Get references to the important widgets.
        RadioButton justOne = (RadioButton) filterMatch.findViewById(R.id.match_just_one);
        RadioButton all = (RadioButton) filterMatch.findViewById(R.id.match_all);
        RadioButton atLeastOne = (RadioButton) filterMatch.findViewById(R.id.match_at_least_one);
        // Capture button press events.
        justOne.setOnClickListener(this);
        all.setOnClickListener(this);
        atLeastOne.setOnClickListener(this);
        // Default to just one match.
        justOne.setChecked(true);
        // This must stay in step with the button checked above, or getFilterMatch would report a
        // choice other than the one shown.
        this.filterMatch = FILTER_MATCH_JUST_ONE;
        setTitle(R.string.filter);
        show();
    }

    /** Event handler for the match radio buttons. */
    public void onClick(View view) {
        // Other views leave the choice unchanged. Only the three match values are ever stored,
        // never FILTER_MATCH_CANCEL.
        switch (view.getId()) {
        case R.id.match_just_one:
            filterMatch = FILTER_MATCH_JUST_ONE;
            break;
        case R.id.match_all:
            filterMatch = FILTER_MATCH_ALL;
            break;
        case R.id.match_at_least_one:
            filterMatch = FILTER_MATCH_AT_LEASET_ONE;
            break;
        }
    }
    
    /** Return the filter match specified, typically the value of this dialog's class constants. 
     * @return Integer indicating the type of matching. */
    public int getFilterMatch() {
        // The result is meant to be read from the OK/Cancel listener, which decides whether to use
        // it.
        return filterMatch;
    }
}
