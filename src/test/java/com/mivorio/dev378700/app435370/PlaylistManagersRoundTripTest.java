package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's playlist manager, started as the screens start it: EXPAND of the screen's seed list
 * from its four arrays with SAVE_AFTER_EXPANDING, then LOAD of the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersRoundTripTest {
	/**
	 * Each number names a screen: 55307, for example, gives Audio55307, its class
	 * Audio55307_PlaylistManager, its file Audio55307_playlist.json and its arrays
	 * Audio55307_track_*.
	 */
	private static final int[] SCREENS = {55306, 55307, 55308, 55309, 55310, 55312, 55313, 55314,
			55315, 55316, 55318, 55319, 55320, 55321, 55322, 55323, 55324, 55325, 55326, 55327, 55328,
			55329, 55330, 55331, 55332, 55333, 55334, 55335, 55336};
	private static final String PACKAGE = "com.mivorio.dev378700.app435370";
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

	private HttpServer server;

	/** Serves the remote M3U playlists ("playlist" entries) that the managers expand. */
	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Every path gets the same two-entry list, so any screen's playlist entry expands
				// to one.mp3 and two.mp3.
				byte[] body = "#EXTM3U\n#EXTINF:-1,One\none.mp3\ntwo.mp3\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void expandSavesAndLoadFindsTheList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int screen : SCREENS) {
			String name = "Audio" + screen, id = PACKAGE + "." + name, file = name + "_playlist.json";
			String prefix = PACKAGE + "." + name + ".PlaylistManager.";
			Class<? extends Service> manager = Class.forName(id + "_PlaylistManager").asSubclass(Service.class);
			// A new receiver is registered for each screen and filtered on that screen's own
			// prefix, so each list collects only its own screen's broadcasts.
			List<String> received = listen(context, prefix);
			Method[] current = currentList(manager);
			// current[0] is the static setter and current[1] the static getter.
			current[0].invoke(null, seed(context, name));

			Intent load = new Intent(prefix + "action.LOAD", null, context, manager);
			load.putExtra(EXTRA + "FILENAME", file);
			// A one-day maximum age of 86400000 ms keeps the file just saved from counting as
			// stale.
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

			Service service = Robolectric.buildService(manager).create().get();
			// getDeclaredMethod finds onHandleIntent only if the manager class declares it itself,
			// and setAccessible allows a non-public override to be called.
			Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, expandIntent(context, name, manager));
			Playlist expanded = (Playlist) current[1].invoke(null);
			// Clearing the static list before LOAD means the getter afterwards returns only what
			// LOAD read from the file.
			current[0].invoke(null, (Playlist) null);
			onHandleIntent.invoke(service, load);
			shadowOf(Looper.getMainLooper()).idle();

			// EXPANDED and LOADED carry the owner id and no status, and SAVED carries neither; the
			// screen name is the failure message.
			assertEquals(name, Arrays.asList("broadcast.PLAYLIST_EXPANDED " + id + " null",
					"broadcast.PLAYLIST_SAVED null null", "broadcast.PLAYLIST_LOADED " + id + " null"), received);
			Playlist loaded = (Playlist) current[1].invoke(null);
			// The loaded list must keep the expanded order, and the first segment of its folder
			// must still be the screen name that seed set.
			assertTrue(name, expanded.size() > 0 && loaded.hasSameOrder(expanded) && name.equals(loaded.folder.split("/")[0]));
		}
	}

	@Test
	public void cancelBeforeTheExpandIsReportedOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int screen : SCREENS) {
			String name = "Audio" + screen, prefix = PACKAGE + "." + name + ".PlaylistManager.";
			Class<? extends Service> manager = Class.forName(PACKAGE + "." + name + "_PlaylistManager").asSubclass(Service.class);
			List<String> received = listen(context, prefix);
			currentList(manager)[0].invoke(null, seed(context, name));

			Service service = Robolectric.buildService(manager, new Intent(prefix + "action.CANCEL", null, context, manager))
					.create().startCommand(0, 1).get();
			Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, expandIntent(context, name, manager));
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(name, 1, received.size());
			assertTrue(name + " " + received, received.get(0).startsWith("broadcast.ERROR "));
		}
	}

	/** The manager's broadcasts as "action playlist-id status", as a screen receives them. */
	private static List<String> listen(Context context, final String prefix) {
		final List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Strips the screen prefix, leaving e.g. "broadcast.PLAYLIST_SAVED null null"; a
				// missing extra shows up as the text null.
				received.add(intent.getAction().substring(prefix.length()) + " "
						+ intent.getStringExtra(EXTRA + "PLAYLIST_ID") + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
		return received;
	}

	/** Each manager's static setter and getter of its current list, under that manager's names. */
	private static Method[] currentList(Class<? extends Service> manager) {
		Method[] current = new Method[2];
		for (Method method : manager.getDeclaredMethods()) {
			method.setAccessible(true);
			// Methods are matched by shape, not name: a static method taking only a Playlist is
			// the setter, and a static no-argument method returning Playlist is the getter. A slot
			// stays null if nothing matches.
			if (Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
				current[0] = method;
			} else if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0 && method.getReturnType() == Playlist.class) {
				current[1] = method;
			}
		}
		return current;
	}

	/** The seed list a screen hands its manager before EXPAND. */
	private static Playlist seed(Context context, String name) {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
		seed.folder = name + "/playlist_1";
		seed.source = Playlist.PlaylistSource.AUTOMATIC;
		seed.ownerClassName = PACKAGE + "." + name;
		return seed.build();
	}

	/** EXPAND of the seed from the screen's four arrays, saved after expanding. */
	private static Intent expandIntent(Context context, String name, Class<? extends Service> manager) {
		Intent expand = new Intent(PACKAGE + "." + name + ".PlaylistManager.action.EXPAND", null, context, manager);
		String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}, arrays = {"files", "titles", "descriptions", "types"};
		for (int i = 0; i < extras.length; i++) {
			// Array ids are looked up by name, e.g. Audio55307_track_files for FILES_RES_ID.
			// getIdentifier returns 0 when no such array exists.
			expand.putExtra(EXTRA + extras[i] + "_RES_ID", context.getResources().getIdentifier(name + "_track_" + arrays[i], "array", PACKAGE));
		}
		expand.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}
}
