package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers as the screens drive them: the service that Robolectric creates handles
 * the screen's intent, and the results are caught as the screen catches them, by local broadcast.
 * Audio55307's manager covers the paths; the others get a round trip each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "com.mivorio.dev378700.app435370.";
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String FILE = "Audio55307_playlist.json";
	private static final String OWNER = APP + "Audio55307";
	private static final String M3U = "#EXTM3U\n#EXTINF:-1,First\none.mp3\n\n#EXTINF:-1,Second\nhttp://127.0.0.1:8089/two.mp3\n";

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
		// (other test runs on this machine may hold the port for a moment)
		for (int tries = 1; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
			} catch (BindException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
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
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(APP + "Audio" + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/** The broadcast names received since the last call. */
	private List<String> received() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private Intent last() {
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		broadcasts.clear();
		return intent;
	}

	/** The service's worker step, on this thread (onHandleIntent is protected in IntentService). */
	private static void handle(IntentService service, Intent intent) throws Exception {
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}

	private void run(Class<? extends IntentService> manager, Intent intent) throws Exception {
		handle(Robolectric.buildService(manager, intent).create().get(), intent);
	}

	private Intent action(String screen, Class<?> manager, String name) {
		return new Intent(APP + "Audio" + screen + ".PlaylistManager.action." + name, null, context, manager);
	}

	/** The intent a screen sends to expand its list from its four arrays and save it. */
	private Intent expandIntent(String screen, Class<?> manager) {
		Intent intent = action(screen, manager, "EXPAND");
		String prefix = "Audio" + screen + "_track_";
		intent.putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(prefix + "files", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(prefix + "titles", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(prefix + "descriptions", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(prefix + "types", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** The empty list a screen hands its manager before EXPAND. */
	private static Playlist seed(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.folder = "Audio" + screen + "/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = APP + "Audio" + screen;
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
		Audio55307_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = action("55307", Audio55307_PlaylistManager.class, "SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		run(Audio55307_PlaylistManager.class, save);
	}

	private PlaylistStatus status() {
		return Audio55307_PlaylistManager.getStoredStatus((ContextWrapper) context);
	}

	@Test
	public void expandFetchesTheRemotePlaylistAndSavesTheExpandedList() throws Exception {
		listen("55307");
		Audio55307_PlaylistManager.setCurrentPlaylist(seed("55307"));
		run(Audio55307_PlaylistManager.class, expandIntent("55307", Audio55307_PlaylistManager.class));

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
		assertEquals(OWNER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio55307_PlaylistManager.getCurrentPlaylist();
		// two assets, a remote file and a stream, then the two tracks of the remote playlist
		assertEquals(6, expanded.size());
		assertEquals("http://localhost:8089/Audio55307/one.mp3", expanded.getUri(4));
		assertEquals("Second", expanded.getItem(5).title);
		assertEquals("Audio55307/playlist_1", expanded.folder);
		assertTrue(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void expandThatCannotFetchItsRemotePlaylistIsAnError() throws Exception {
		server.stop(0);
		listen("55307");
		Audio55307_PlaylistManager.setCurrentPlaylist(seed("55307"));
		run(Audio55307_PlaylistManager.class, expandIntent("55307", Audio55307_PlaylistManager.class));

		assertEquals(List.of("ERROR"), received());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertTrue(!context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void savedListLoadsBack() throws Exception {
		listen("55307");
		save(tracks());
		assertEquals(List.of("PLAYLIST_SAVED"), received());
		assertEquals(PlaylistStatus.SAVED, status());
		last();

		Audio55307_PlaylistManager.setCurrentPlaylist(null);
		run(Audio55307_PlaylistManager.class, Audio55307_PlaylistManager.createLoadIntent(context, FILE));

		assertEquals(List.of("PLAYLIST_LOADED"), received());
		Intent loaded = last();
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(OWNER, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio55307_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, playlist.size());
		assertEquals("track1.wav", playlist.getUri(0));
		assertEquals("Audio55307/playlist_1", playlist.folder);
	}

	@Test
	public void saveWithoutAListIsAnError() throws Exception {
		listen("55307");
		save(null);

		assertEquals(List.of("ERROR"), received());
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void missingOrStaleListIsNotLoaded() throws Exception {
		listen("55307");
		run(Audio55307_PlaylistManager.class, Audio55307_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		save(tracks());
		received();
		last();
		Thread.sleep(20);
		// a screen's LOAD with a maximum age the saved file is past
		Intent load = action("55307", Audio55307_PlaylistManager.class, "LOAD");
		load.putExtra(EXTRA + "FILENAME", FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		Audio55307_PlaylistManager.setCurrentPlaylist(null);
		run(Audio55307_PlaylistManager.class, load);

		assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(Audio55307_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsTheLoadOrTheExpansionOfItsService() throws Exception {
		save(tracks());
		listen("55307");
		Intent cancel = action("55307", Audio55307_PlaylistManager.class, "CANCEL");
		// a CANCEL that reached the service before its LOAD
		ServiceController<Audio55307_PlaylistManager> cancelled = Robolectric.buildService(Audio55307_PlaylistManager.class, cancel).create();
		cancelled.startCommand(0, 1);
		handle(cancelled.get(), Audio55307_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals(List.of("ERROR"), received());
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		// a CANCEL while the expansion waits for its remote playlist
		CountDownLatch fetching = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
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
		Audio55307_PlaylistManager.setCurrentPlaylist(seed("55307"));
		ServiceController<Audio55307_PlaylistManager> expanding = Robolectric.buildService(Audio55307_PlaylistManager.class,
				expandIntent("55307", Audio55307_PlaylistManager.class)).create().startCommand(0, 1);
		assertTrue(fetching.await(5, TimeUnit.SECONDS));
		expanding.withIntent(cancel).startCommand(0, 2);
		answer.countDown();
		for (int i = 0; i < 500 && received().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(List.of("ERROR"), received());
		assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	/** EXPAND (and save) from the screen's arrays, then LOAD gives the same list back. */
	private void roundTrip(String screen, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
			Supplier<Playlist> getPlaylist, BiFunction<Context, String, Intent> loadIntent) throws Exception {
		listen(screen);
		setPlaylist.accept(seed(screen));
		run(manager, expandIntent(screen, manager));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
		last();
		Playlist expanded = getPlaylist.get();
		assertTrue(expanded.size() > 0);

		setPlaylist.accept(null);
		run(manager, loadIntent.apply(context, "Audio" + screen + "_playlist.json"));
		assertEquals(List.of("PLAYLIST_LOADED"), received());
		assertEquals(APP + "Audio" + screen, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(getPlaylist.get().hasSameOrder(expanded));
	}

	@Test
	public void manager55306RoundTrip() throws Exception {
		roundTrip("55306", Audio55306_PlaylistManager.class, Audio55306_PlaylistManager::setCurrentPlaylist,
				Audio55306_PlaylistManager::getCurrentPlaylist, Audio55306_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55308RoundTrip() throws Exception {
		roundTrip("55308", Audio55308_PlaylistManager.class, Audio55308_PlaylistManager::setLoadedPlaylist,
				Audio55308_PlaylistManager::getLoadedPlaylist, Audio55308_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55309RoundTrip() throws Exception {
		roundTrip("55309", Audio55309_PlaylistManager.class, Audio55309_PlaylistManager::setCurrentPlaylist,
				Audio55309_PlaylistManager::getCurrentPlaylist, Audio55309_PlaylistManager::loadIntent);
	}

	@Test
	public void manager55310RoundTrip() throws Exception {
		roundTrip("55310", Audio55310_PlaylistManager.class, Audio55310_PlaylistManager::setLoadedPlaylist,
				Audio55310_PlaylistManager::getLoadedPlaylist, Audio55310_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55312RoundTrip() throws Exception {
		roundTrip("55312", Audio55312_PlaylistManager.class, Audio55312_PlaylistManager::setCurrentPlaylist,
				Audio55312_PlaylistManager::getCurrentPlaylist, Audio55312_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55313RoundTrip() throws Exception {
		roundTrip("55313", Audio55313_PlaylistManager.class, Audio55313_PlaylistManager::setCurrentPlaylist,
				Audio55313_PlaylistManager::getCurrentPlaylist, Audio55313_PlaylistManager::buildLoadIntent);
	}

	@Test
	public void manager55314RoundTrip() throws Exception {
		roundTrip("55314", Audio55314_PlaylistManager.class, Audio55314_PlaylistManager::setCurrentPlaylist,
				Audio55314_PlaylistManager::getCurrentPlaylist, Audio55314_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55315RoundTrip() throws Exception {
		roundTrip("55315", Audio55315_PlaylistManager.class, Audio55315_PlaylistManager::setCurrentPlaylist,
				Audio55315_PlaylistManager::getCurrentPlaylist, Audio55315_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55316RoundTrip() throws Exception {
		roundTrip("55316", Audio55316_PlaylistManager.class, Audio55316_PlaylistManager::setCurrentPlaylist,
				Audio55316_PlaylistManager::getCurrentPlaylist, Audio55316_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55318RoundTrip() throws Exception {
		roundTrip("55318", Audio55318_PlaylistManager.class, Audio55318_PlaylistManager::setLoadedPlaylist,
				Audio55318_PlaylistManager::getLoadedPlaylist, Audio55318_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55319RoundTrip() throws Exception {
		roundTrip("55319", Audio55319_PlaylistManager.class, Audio55319_PlaylistManager::setCurrentPlaylist,
				Audio55319_PlaylistManager::getCurrentPlaylist, Audio55319_PlaylistManager::createLoadIntent);
	}

	@Test
	public void manager55320RoundTrip() throws Exception {
		roundTrip("55320", Audio55320_PlaylistManager.class, Audio55320_PlaylistManager::setLoadedPlaylist,
				Audio55320_PlaylistManager::getLoadedPlaylist, Audio55320_PlaylistManager::createLoadIntent);
	}
}
