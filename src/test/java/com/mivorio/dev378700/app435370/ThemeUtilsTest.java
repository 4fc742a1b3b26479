/*
 * Checks that theme attributes resolve through the app theme and through the toolbar overlay it
 * names. The overlay's context gives the toolbar's active and inactive text colours.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

	@Test
	public void readsTheScreenThemeAndItsToolbarOverlay() {
		Context screen = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// The expected value includes the full-opacity alpha byte, because the attribute resolves
		// to a colour with alpha.
		assertEquals(0xFF3F51B5, ThemeUtils.getAttrColor(screen, R.attr.colorPrimary));

		int toolbarTheme = ThemeUtils.getAttrResourceId(screen, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
		// The toolbar colours must be read from this overlay context, not from the screen context,
		// since the overlay supplies its own primary colour.
		Context toolbar = ThemeUtils.createThemedContext(screen, toolbarTheme);
		int active = ThemeUtils.getPrimaryColor(toolbar);
		// The dark overlay gives white as its primary colour.
		assertEquals(0xFFFFFFFF, active);
		// inactive: the active colour at the dark theme's secondary text opacity (0xB3)
		assertEquals(0xB3123456, ThemeUtils.getSecondaryTextColor(toolbar, 0xFF123456));
	}
}
