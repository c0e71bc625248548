/*
 * Checks the track grid's column count through the player screen under Robolectric. The grid
 * should have two columns upright and three in landscape. It should go back to two when reattached
 * at upright width, and stay at two in landscape when the adaptive setting is off.
 */
package com.ralmevel.nazapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	@Rule
	public final Host host = new Host();

	/** Shows the player screen: its grid is attached while 0 wide and gets its count at its first layout. */
	private int columns(String qualifiers) {
		// Qualifiers apply to activities built afterwards, so each call shows a fresh player
		// screen in the given orientation.
		RuntimeEnvironment.setQualifiers(qualifiers);
		RecyclerView grid = host.showPlayer().findViewById(R.id.tracks);
		return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
	}

	@Test
	public void minimumUprightMoreInLandscapeOnceLaidOut() {
		assertEquals(2, columns("port"));
		assertEquals(3, columns("land"));
	}

	@Test
	public void reattachedAsWideAsUprightScreenGoesBackToMinimum() {
		RuntimeEnvironment.setQualifiers("land");
		RecyclerView grid = host.showPlayer().findViewById(R.id.tracks);
		GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
		assertEquals(3, manager.getSpanCount());
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		// Laid out while detached at the smaller display side, so that on reattaching the grid is
		// exactly as wide as the upright screen.
		grid.layout(0, 0, ScreenUtils.getReferenceWidth(ctx), grid.getHeight());
		parent.addView(grid);
		assertEquals(2, manager.getSpanCount());
	}

	@Test
	public void settingOffKeepsMinimumInLandscape() {
		// commit writes synchronously, so the screen built next already reads the setting as off.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ScreenUtils.PREF_ADAPTIVE_COLUMNS, false).commit();
		assertEquals(2, columns("land"));
	}
}
