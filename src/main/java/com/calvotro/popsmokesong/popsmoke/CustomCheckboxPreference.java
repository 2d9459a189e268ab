/*
 * Checkbox preference whose title may wrap onto several lines instead of being held to a single
 * line; the constructors only pass their arguments through to CheckBoxPreference.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		// The title is looked up by the platform id and skipped when the bound layout has none, so
		// layouts without a title still bind.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title); 
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}
}
