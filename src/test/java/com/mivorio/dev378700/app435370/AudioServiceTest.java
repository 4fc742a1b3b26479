/*
 * Drives AudioService directly with start intents, using the list screen 55307 builds from its
 * arrays: asset tracks "Morning" and "Evening", then a remote file. Every MediaPlayer lasts 3 s,
 * and each new player's shadow is kept so errors can be raised on it. The service's local
 * broadcasts are logged as "ACTION extra" strings, and each test checks and drains that log after
 * every step. send() idles the main looper after each intent, so the broadcasts are in the log
 * when it returns.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the app's actions, extras and broadcasts.
	 */
	private static final String APP = "com.mivorio.dev378700.app435370.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	/**
	 * Shadows in creation order: index 0 is the first player, and 1 is the one made on reopen.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private AudioService service;

	/** The screen 55307's list, built as the screen builds it: assets, a remote file, a live stream. */
	static Playlist playlist(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folder = "Audio55307/playlist_1";
		expander.ownerClassName = APP + "Audio55307";
		// Built from the arrays as the screen builds them: index 0 is "Morning", 1 is "Evening", 2
		// is the remote file.
		return expander.addTracks(context, R.array.Audio55307_track_files, R.array.Audio55307_track_titles,
				R.array.Audio55307_track_descriptions, R.array.Audio55307_track_types).build();
	}

	@Before
	public void setUp() {
		// Every source plays for 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Every MediaPlayer created during the test lands in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
			filter.addAction(APP + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The first present of the state, now-playing text or error extra is appended;
				// TRACK_CHANGED carries none, so it is logged bare. Example: "STATE_CHANGED
				// Playing".
				String extra = intent.getStringExtra(APP + "extra.STATE");
				if (extra == null) extra = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
				if (extra == null) extra = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
				events.add(intent.getAction().substring((APP + "broadcast.").length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);

		Intent bind = new Intent(APP + "audio.action.START", null, app, AudioService.class);
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		// The test drives the service instance that the binder's reference holds.
		service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves TRACK_INDEX out, as the pause, next and stop intents do.
		if (trackIndex >= 0) intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> takeEvents() {
		// Returns the events so far and clears the log, so each assert sees only one step's
		// broadcasts.
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	@Test
	public void playsPausesAdvancesAndStops() {
		Playlist list = playlist(app);
		service.setPlaylist(list);
		// Starts from position 0 and turns auto-start off, so only the PLAY intent starts
		// playback.
		service.startPosition = 0;
		service.setAutoStart(false);

		// PLAY announces the track change and the title, then passes through Preparing to Playing;
		// the duration is the provider's 3000 ms.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning",
				"STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeEvents());
		assertEquals(3000, service.getDuration());
		assertFalse(service.isStreaming());

		// Pause must also be mirrored in the playlist's own player state.
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), takeEvents());
		assertEquals(AudioService.PlaybackState.Paused, list.playerState);
		// PLAY on the paused track resumes it.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), takeEvents());

		// Next moves from "Morning" at index 0 to "Evening" at index 1.
		send(service.getNextAction(), -1);
		assertEquals("Evening", service.getCurrentItem().title);
		assertEquals(1, list.getCurrentIndex());
		// Evening ends: the remote track follows, from the network.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());

		takeEvents();
		// Earlier events are dropped, so stop must broadcast only Stopped. It also clears the
		// current item and sets the position to -1.
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeEvents());
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCache() throws Exception {
		Playlist list = playlist(app);
		// A temp file is registered as the marked, cached copy of the remote track at index 2. The
		// first player's data source must then be that file, and nothing streams.
		File copy = File.createTempFile("remote", ".mp3");
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setPath(list.getUri(2), copy.getPath());
		cache.setMarked(list.getUri(2), true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		service.setPlaylist(list);

		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(copy.getPath()), players.get(0).getDataSource());
		// The static registry is reset so later tests don't find this cache.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void errors() {
		Playlist list = playlist(app);
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);
		// Plays 1000 ms of "Morning" before an error is raised on its player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		takeEvents();

		// A track that breaks off is reopened once where it stopped...
		players.get(0).invokeErrorListener(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The error makes a second player, which resumes at 1000 ms or later.
		assertEquals(2, players.size());
		assertTrue(service.getPosition() >= 1000);
		assertTrue(service.isPlaying());
		// ...and a second error stops it.
		takeEvents();
		// An error on the reopened player ends playback: Stopped, then the "Unable to play" error
		// naming the track.
		players.get(1).invokeErrorListener(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Morning"), takeEvents());

		// A track that can't be opened (no such asset folder).
		list.folder = "Audio55307/none";
		// With the list's folder pointing at a missing asset folder, PLAY of "Evening" fails at
		// once, after its track and title broadcasts.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening",
				"STATE_CHANGED Stopped", "ERROR Unable to play Evening"), takeEvents());
	}

	@Test
	public void playOfAListNotLoadedYetLoadsItFirst() throws Exception {
		// Action prefix of screen 55307's playlist manager; the LOAD action and the loaded
		// broadcast are built from it.
		String prefix = APP + "Audio55307.PlaylistManager.";
		Playlist list = playlist(app);
		AudioService.onPlaylistExpanded(list); // drops a list other tests' managers loaded
		Intent load = new Intent(prefix + "action.LOAD", null, app, AudioService.class);
		// The play request names a list that isn't loaded and carries a PendingIntent for loading
		// it. The service must send LOAD first, and it has no playlist until the list arrives.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(APP + "extra.TRACK_INDEX", 1)
				.putExtra(APP + "extra.PLAYLIST_ID", APP + "Audio55307")
				.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
				.putExtra(APP + "extra.TITLE", "Evening")
				.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, RequestCodeGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
		assertNull(service.getPlaylist());

		// The manager loads the list and says so.
		AudioService.onPlaylistLoaded(list);
		Intent loaded = new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(APP + "PlaylistManager.extra.PLAYLIST_ID", list.id);
		LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list, service.getPlaylist());
		assertEquals("Evening", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}
}
