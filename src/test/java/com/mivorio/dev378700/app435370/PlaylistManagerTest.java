package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers as the screens drive them: the service that Robolectric creates handles
 * the screen's intent, and the results are caught as the screen catches them, by local broadcast.
 * Audio55307's manager covers the paths (PlaylistManagersRoundTripTest runs every manager once).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "com.mivorio.dev378700.app435370.";
	/**
	 * Extras share one PlaylistManager prefix, while actions and broadcasts use the per-screen
	 * PREFIX below.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String FILE = "Audio55307_playlist.json";
	private static final String OWNER = APP + "Audio55307";
	private static final String PREFIX = OWNER + ".PlaylistManager.";
	private static final String M3U = "#EXTM3U\n#EXTINF:-1,First\none.mp3\n\n#EXTINF:-1,Second\nhttp://127.0.0.1:8089/two.mp3\n";

	/**
	 * Every caught broadcast, in arrival order. received() reads it and last() empties it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Context context;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// the "playlist" entries of the track arrays name http://localhost:8089/Audio553NN/playlist.m3u
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		// Any path ending in /playlist.m3u gets M3U with status 200, and anything else gets 404
		// with no body, which is what the length -1 means.
		server.createContext("/", exchange -> {
			byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
			boolean found = exchange.getRequestURI().getPath().endsWith("/playlist.m3u");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// LocalBroadcastManager.getInstance returns a shared instance, so the receiver is removed
		// after each test.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// The DEFAULT category is added so intents that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/** The broadcast names received since the last call of last(). */
	private List<String> received() {
		// The looper is idled first because LocalBroadcastManager.sendBroadcast delivers through a
		// main-looper handler, not inside the sending call.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Keeps the text after the last dot, e.g. ...broadcast.PLAYLIST_SAVED gives
			// PLAYLIST_SAVED.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private Intent last() {
		// Throws IndexOutOfBoundsException if nothing arrived. Clearing the list means the next
		// received() shows only newer broadcasts.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		broadcasts.clear();
		return intent;
	}

	private void run(Intent intent) {
		// The intent goes straight to onHandleIntent on a freshly created service, so the
		// manager's work is done on the test thread before run returns.
		Robolectric.buildService(Audio55307_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
	}

	private Intent action(String name) {
		// This is an explicit intent: the action carries the screen's prefix and the component
		// targets the manager class.
		return new Intent(PREFIX + "action." + name, null, context, Audio55307_PlaylistManager.class);
	}

	/** The intent the screen sends to expand its list from its four arrays and save it. */
	private Intent expandIntent() {
		Intent intent = action("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio55307_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio55307_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio55307_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio55307_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With SAVE_AFTER_EXPANDING set, a successful EXPAND sends PLAYLIST_SAVED right after
		// PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** The empty list the screen hands its manager before EXPAND. */
	private Playlist seed() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The tests check that this folder is still on the list after expansion and after a load.
		expander.folder = "Audio55307/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = OWNER;
		return expander.build();
	}

	/** A list of the screen's asset, remote and stream tracks, as a screen builds it. */
	private Playlist tracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folder = "Audio55307/playlist_1";
		expander.ownerClassName = OWNER;
		return expander.addTracks(context, R.array.Audio55307_track_files, R.array.Audio55307_track_titles,
				R.array.Audio55307_track_descriptions, R.array.Audio55307_track_types).build();
	}

	private void save(Playlist playlist) throws Exception {
		// SAVE takes its list from the manager's static current playlist, so that list is set
		// first; passing null makes the save fail with ERROR_SAVING.
		Audio55307_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = action("SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		run(save);
	}

	private PlaylistStatus status() {
		// Reads the status the manager stored for its latest operation, including outcomes that
		// were only broadcast as ERROR.
		return Audio55307_PlaylistManager.getStoredStatus((ContextWrapper) context);
	}

	@Test
	public void expandFetchesTheRemotePlaylistAndSavesTheExpandedList() throws Exception {
		listen();
		Audio55307_PlaylistManager.setCurrentPlaylist(seed());
		run(expandIntent());

		// The seed expands and reports PLAYLIST_EXPANDED with the owner id, then PLAYLIST_SAVED
		// with the file name, because SAVE_AFTER_EXPANDING is set.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
		assertEquals(OWNER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio55307_PlaylistManager.getCurrentPlaylist();
		// two assets, a remote file and a stream, then the two tracks of the remote playlist
		assertEquals(6, expanded.size());
		// Index 4 is the relative one.mp3 entry, resolved against the folder of the fetched
		// playlist URL.
		assertEquals("http://localhost:8089/Audio55307/one.mp3", expanded.getUri(4));
		assertEquals("Second", expanded.getItem(5).title);
		assertEquals("Audio55307/playlist_1", expanded.folder);
		assertTrue(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void expandThatCannotFetchItsRemotePlaylistIsAnError() throws Exception {
		// With the server stopped, the remote fetch fails. The manager must then send one ERROR
		// with ERROR_EXPANDING and write no file.
		server.stop(0);
		listen();
		Audio55307_PlaylistManager.setCurrentPlaylist(seed());
		run(expandIntent());

		assertEquals(List.of("ERROR"), received());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertTrue(!context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void savedListLoadsBack() throws Exception {
		listen();
		save(tracks());
		assertEquals(List.of("PLAYLIST_SAVED"), received());
		assertEquals(PlaylistStatus.SAVED, status());
		// Drains the SAVED broadcast so the LOAD checks see only what LOAD sends.
		last();

		// Clearing the static list proves that the list read afterwards comes from the file, not
		// from what the save left behind.
		Audio55307_PlaylistManager.setCurrentPlaylist(null);
		run(Audio55307_PlaylistManager.createLoadIntent(context, FILE));

		assertEquals(List.of("PLAYLIST_LOADED"), received());
		Intent loaded = last();
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(OWNER, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio55307_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, playlist.size());
		assertEquals("track1.wav", playlist.getUri(0));
		assertEquals("Audio55307/playlist_1", playlist.folder);
	}

	@Test
	public void saveWithoutAListIsAnError() throws Exception {
		listen();
		save(null);

		assertEquals(List.of("ERROR"), received());
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void missingOrStaleListIsNotLoaded() throws Exception {
		listen();
		// No file has been written yet in this test, so LOAD reports PLAYLIST_NOT_LOADED with
		// NOT_FOUND.
		run(Audio55307_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		save(tracks());
		received();
		last();
		// Sleeping 20 ms puts the saved file past the 10 ms maximum age given below. LOAD must
		// therefore report STALE and leave the current list null.
		Thread.sleep(20);
		// a screen's LOAD with a maximum age the saved file is past
		Intent load = action("LOAD");
		load.putExtra(EXTRA + "FILENAME", FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		Audio55307_PlaylistManager.setCurrentPlaylist(null);
		run(load);

		assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(Audio55307_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsTheLoadOrTheExpansionOfItsService() throws Exception {
		save(tracks());
		listen();
		Intent cancel = action("CANCEL");
		// a CANCEL that reached the service before its LOAD
		ServiceController<Audio55307_PlaylistManager> cancelled = Robolectric.buildService(Audio55307_PlaylistManager.class, cancel).create();
		// CANCEL reaches this instance through startCommand before the LOAD is handed to its
		// onHandleIntent. The service must remember the cancel and end the load as
		// CANCELLED_LOADING.
		cancelled.startCommand(0, 1);
		cancelled.get().onHandleIntent(Audio55307_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals(List.of("ERROR"), received());
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		// a CANCEL while the expansion waits for its remote playlist
		CountDownLatch fetching = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// The handler is swapped for one that signals when the request arrives and then holds its
		// response until the test releases it, for at most five seconds.
		server.removeContext("/");
		server.createContext("/", exchange -> {
			fetching.countDown();
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		Audio55307_PlaylistManager.setCurrentPlaylist(seed());
		// This time EXPAND goes through startCommand, not run, and the test continues only once
		// the server has seen the fetch.
		ServiceController<Audio55307_PlaylistManager> expanding = Robolectric.buildService(Audio55307_PlaylistManager.class,
				expandIntent()).create().startCommand(0, 1);
		assertTrue(fetching.await(5, TimeUnit.SECONDS));
		// CANCEL arrives while the fetch is held, and only then is the response released. The
		// expansion still gets its list, but it must report CANCELLED_EXPANDING.
		expanding.withIntent(cancel).startCommand(0, 2);
		answer.countDown();
		// Polls up to 500 times at 10 ms, about five seconds, because the broadcast can come after
		// startCommand has returned; each received() call idles the looper.
		for (int i = 0; i < 500 && received().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(List.of("ERROR"), received());
		assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
}
