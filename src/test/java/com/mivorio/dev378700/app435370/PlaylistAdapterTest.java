/*
 * Runs PlaylistAdapter inside a RecyclerView on a bare AppCompatActivity, with the test itself
 * registered as both the click listener and the context-menu listener. show() lays out and binds
 * the rows, and groups() builds a row's context menu and reads back its group ids. Together they
 * check the row text, the current-track marker, which cache menu groups each track type and cache
 * state gets, and which positions reach the listeners.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev378700.app435370.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Both start at -1 and change only when a listener call records a row position, so an
	 * assertion of 0 proves the callback actually ran.
	 */
	private int clicked = -1;
	private int menuPosition = -1;

	@Override
	public void onItemClick(int position) {
		clicked = position;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		menuPosition = position;
	}

	private RecyclerView show(Playlist playlist) {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio55307));
		activity.setContentView(list);
		// Idling the main looper lets the pending layout pass run, so the RecyclerView has created
		// and bound its child rows before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** The row menu's groups, in order. */
	private static String groups(View row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		// createContextMenu asks the row's registered creator to fill the menu, so the ids read
		// back are the ones the adapter added for that row.
		row.createContextMenu(menu);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			groups.append(menu.getItem(i).getGroupId()).append(' ');
		// Ids come back space separated in menu order, e.g. "11 12" for two items, or "" when the
		// row adds no items.
		return groups.toString().trim();
	}

	@Test
	public void cacheEntriesFollowTheRowsTypeAndCacheState() {
		Playlist playlist = new Playlist.PlaylistExpander("screen", "list").addTracks(
				new String[] { "http://h/a.mp3", "http://h/b.mp3", "http://h/live", "a.mp3" }, new String[] { "A", "B", "Live", "Asset" },
				new String[] { "", "", "", "" }, new String[] { "remote", "remote", "stream", "asset" }).build();
		AudioCacheMap cache = new AudioCacheMap(10, null);
		// Registering the map makes the adapter see b.mp3 as DOWNLOADING, and the registration is
		// cleared at the end so it does not leak into other tests.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		cache.setState("http://h/b.mp3", CacheState.DOWNLOADING);
		RecyclerView list = show(playlist);

		// Remote a.mp3 with no cache state gets groups 11 and 12, remote b.mp3 while it downloads
		// gets only 13, and the stream and asset rows get no items.
		assertEquals("11 12", groups(list.getChildAt(0)));
		assertEquals("13", groups(list.getChildAt(1)));
		assertEquals("", groups(list.getChildAt(2)));
		assertEquals("", groups(list.getChildAt(3)));
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void showsTheRowsAndHandsClicksAndMenusToTheListeners() {
		Playlist playlist = new Playlist.PlaylistExpander("screen", "list").addTracks(
				new String[] { "a.mp3", "b.mp3", "c.mp3" }, new String[] { "One", "Two", "Three" },
				new String[] { "first", "second", "third" }, new String[] { "asset", "asset", "asset" }).build();
		// Row 1 is made current and Paused, so the adapter must show a visible pause icon in its
		// marker while the other rows keep theirs invisible.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Paused;

		RecyclerView list = show(playlist);

		assertEquals(3, list.getChildCount());
		View current = list.getChildAt(1);
		assertEquals("Two", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
		assertEquals("second", ((TextView) current.findViewById(R.id.row_description)).getText().toString());
		assertEquals(View.VISIBLE, current.findViewById(R.id.row_marker).getVisibility());
		assertEquals(android.R.drawable.ic_media_pause,
				shadowOf(((ImageView) current.findViewById(R.id.row_marker)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_marker).getVisibility());

		// A click on row 2 and a long click on row 0 must reach onItemClick and
		// onCreateItemContextMenu with those adapter positions.
		list.getChildAt(2).performClick();
		assertEquals(2, clicked);
		list.getChildAt(0).performLongClick();
		assertEquals(0, menuPosition);
	}
}
