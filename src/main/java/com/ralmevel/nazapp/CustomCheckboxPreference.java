/*
 * Checkbox preference whose title can wrap onto several lines, because after normal binding its
 * title TextView is taken out of single-line mode.
 */
package com.ralmevel.nazapp;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	/**
	 * The four constructors mirror the superclass ones so the preference can be built in code or
	 * inflated from XML.
	 */
	public CustomCheckboxPreference(Context context) {
	    super(context);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
	    super.onBindViewHolder(holder);
	    TextView title = (TextView)holder.findViewById(android.R.id.title);
	    // Skipped when the bound layout has no view with android.R.id.title.
	    if(title != null) {  
	    	title.setSingleLine(false);
	    }
	}
}
