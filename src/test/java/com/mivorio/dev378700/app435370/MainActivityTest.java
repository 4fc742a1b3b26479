/*
 * Launches MainActivity through its whole Robolectric lifecycle and checks its list: one adapter
 * entry per SCREENS element, with entry 1 shown as the Audio55307 screen title.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensByTheirTitles() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView)launcher.findViewById(android.R.id.list);
		assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
		// Entry 1 ties the test to the order of SCREENS, so reordering that array changes which
		// title this row shows.
		assertEquals(launcher.getString(R.string.Audio55307_activity_title), list.getAdapter().getItem(1).toString());
	}
}
