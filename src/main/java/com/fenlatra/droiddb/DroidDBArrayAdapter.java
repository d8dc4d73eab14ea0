package com.fenlatra.droiddb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * This class is an Array adapter that for use in displaying a SPINNER that shows
 * text in a specific font and color.
 *
 */
public class DroidDBArrayAdapter extends ArrayAdapter<CharSequence> {
    /** Font to use for the spinner items. */
    private short fontCode;
    /** Color to use for the spinner items' text. */
    private int foregroundColor;
    
    /**
     * Sets resource values for an spinner array adapter.
     * @param context Android's GUI context
     * @param textViewResourceId (passed to ArrayAdapter superclass)
     * @param fontCode Font to use for spinner items
     * @param foregroundColor  Color to use for spinner items' text
     */
    public DroidDBArrayAdapter(final Context context, final int textViewResourceId,
    		final short fontCode, final int foregroundColor) {
    	// The resource must inflate to a TextView, because getView casts what the superclass
    	// returns.
    	super(context, textViewResourceId);
    	// Save the font and color to use
    	this.fontCode = fontCode;
    	this.foregroundColor = foregroundColor;
    }
    
    /**
     * Gets a TextView using a specified font and color.
     * @param position Index of item in Array adapter
     * @param convertView Recycled view or null
     * @param parent Parent view group
     * @return View
     */
    @Override
    public TextView getView(final int position, final View convertView, final ViewGroup parent) {
    	// Is this a dummy entry?
        if (getCount() == 0) {
            // Dummy entry -- return null
	        return null; 
        } else {
	        // Get the original view
	        final TextView v = (TextView)super.getView(position, convertView, parent);
	        // Set the font/color
	        DroidDBFont.setFont(v, fontCode);
	        // Font and color are applied on every call, including to recycled views, so every item
	        // shows this adapter's style.
	        v.setTextColor(foregroundColor);
	        return v;
        }
    }
}
