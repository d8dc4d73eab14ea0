package com.fenlatra.droiddb;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The group that holds a radio button control's options, laid out in a row or in a column. The
 * control adds the buttons.
 */
public class DroidDBRadioGroup extends RadioGroup
{
	public DroidDBRadioGroup(Context context, DroidDBControlRadioButton control, boolean readOnly, boolean horizontal, int count, RadioButton[] options)
	{
		super(context);
		setOrientation(horizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
	}
}
