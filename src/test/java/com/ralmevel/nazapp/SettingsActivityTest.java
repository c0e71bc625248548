/*
 * Checks the settings screen: the player's menu starts SettingsActivity, and the adaptive columns
 * preference lets its title wrap and turns the setting off when clicked.
 */
package com.ralmevel.nazapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void playerMenuOpensSettings() {
		Audioplayer_1589924168_a4814e12a8 player = host.showPlayer();
		// The shadow fires the menu item and records the activity start instead of performing it,
		// so getNextStartedActivity can read the intent.
		shadowOf(player).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adaptiveColumnsPreferenceWrapsAndTurnsTheSettingOff() {
		SettingsActivity activity = host.show(SettingsActivity.class);
		// Idling the main looper runs the pending fragment and list work, so the preference
		// fragment and its rows exist before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		RecyclerView list = fragment.getListView();
		// The list is measured and laid out by hand at 480 by 800, because without a layout pass
		// the RecyclerView creates no rows and getChildAt(0) gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		TextView title = row.findViewById(android.R.id.title);
		assertEquals(activity.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
		// A max of more than one line means the long title can wrap.
		assertNotEquals(1, title.getMaxLines());

		// The setting is on before the click, so the assertion after it shows that the click
		// turned it off.
		assertTrue(ScreenUtils.useAdaptiveColumns(activity));
		row.performClick();
		assertFalse(ScreenUtils.useAdaptiveColumns(activity));
	}
}
