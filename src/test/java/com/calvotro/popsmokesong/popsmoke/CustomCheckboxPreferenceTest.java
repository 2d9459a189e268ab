/*
 * Checks that the custom checkbox preference lets its title wrap, unlike the stock support-library
 * checkbox. Both preferences are bound with the same long title into their own layout and the
 * title view's single-line flag is compared.
 */
package com.calvotro.popsmokesong.popsmoke;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /** Binds the preference in the library's own layout and returns its title. */
    private static TextView boundTitle(CheckBoxPreference preference, Context context) {
        // Inflates without a parent, so only the row's own attributes apply, and binds through the
        // test-only view holder factory.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        return view.findViewById(android.R.id.title);
    }

    @Test
    public void theTitleMayWrapOverSeveralLines() {
        // The preference layouts resolve their attributes from the preference theme, so both
        // preferences and the inflater need this themed context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        // The stock preference is the control: its title must be single-line for the custom
        // class's result to show a change.
        assertTrue(boundTitle(new CheckBoxPreference(context), context).isSingleLine());
        assertFalse(boundTitle(new CustomCheckboxPreference(context), context).isSingleLine());
    }
}
