/*
 * Exercises Playlist without a service. Its expander fetches a remote M3U from a local HTTP server
 * on a free port and splices its entries into the list. A PlaylistLoader saves a list to JSON and
 * reads it back, and the checks compare the two with matches, hasSameOrder and isSameAs. The
 * missing-file and cancelled-loader cases are covered too. Finally, next and previous are walked
 * through each repeat mode, and a shuffled walk must visit every track once.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String OWNER = "com.mivorio.dev378700.app435370.Audio55321";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a list of size asset tracks named t0.wav, t1.wav and so on, with each file name also
	 * used as title and description.
	 */
	private static Playlist list(int size, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER, "list");
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		return expander.addTracks(files, files, files, types).build();
	}

	@Test
	public void expandsARemotePlaylistEntryAndKeepsTheScreensFolder() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// One relative entry with an EXTINF title, a blank line, then an absolute entry
				// without EXTINF. The relative entry is expected to resolve to /songs/one.mp3 on
				// this server.
				byte[] body = "#EXTM3U\n#EXTINF:12,First song\nsongs/one.mp3\n\nhttp://127.0.0.1:1/two.mp3\n"
						.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			// The screen builds its seed with the folder; the manager expands under the same id.
			Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
			seed.folder = "Audio55321/playlist_13";
			seed.ownerClassName = OWNER;
			// The built seed is not kept; expanded.folder below shows that the folder recorded for
			// OWNER carries over to a list later built for the same owner.
			seed.build();

			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER, "Title");
			expander.author = "Author";
			Playlist expanded = expander.addTracks(
					new String[] {"track1.wav", url},
					new String[] {"Morning", "More tracks"},
					new String[] {"Asset", "Remote list"},
					new String[] {"asset", "playlist"}).build();

			// The asset plus two fetched entries: the playlist row gives way to its contents, and
			// its own title More tracks ends up on the fetched entry that has no EXTINF.
			assertEquals(3, expanded.size());
			assertEquals("Audio55321/playlist_13", expanded.folder);
			assertEquals("Author", expanded.author);
			assertTrue(expanded.getItem(0).isAsset());
			AudioItem first = expanded.getItem(1);
			assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/songs/one.mp3", first.uri);
			assertEquals("First song", first.title);
			assertTrue(first.isCacheable() && first.isRemote());
			assertEquals("More tracks", expanded.getItem(2).title);

			// A list that cannot be fetched builds nothing.
			Playlist failed = new Playlist.PlaylistExpander(OWNER, "Title").addTracks(
					new String[] {url.replace("list.m3u", "missing.m3u")}, new String[] {"x"}, new String[] {"x"},
					new String[] {"playlist"}).build();
			// The 404 for missing.m3u makes build() return null instead of a list.
			assertNull(failed);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void onlyAListWithAPlaylistEntryIsExpandable() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio55321_track_types, R.array.Audio55321_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio55322_track_types, R.array.Audio55322_track_files));
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws IOException {
		Playlist playlist = list(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// Shuffling before the save means the saved order is a shuffled one, which hasSameOrder
		// must find again after loading.
		playlist.shuffle();
		playlist.description = "Saved";
		playlist.playerState = AudioService.PlaybackState.Paused;
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "Audio55321_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio55321_playlist.json");
		Playlist loaded = loader.createPlaylist(context);

		// The loader's timestamp must fall between the clock reading before the save and now, in
		// epoch milliseconds.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.matches(playlist));
		assertTrue(loaded.hasSameOrder(playlist));
		// After the title changes, matches fails while isSameAs still holds, so isSameAs does not
		// depend on the title.
		playlist.title = "Changed";
		assertFalse(loaded.matches(playlist));
		assertTrue(loaded.isSameAs(playlist));
	}

	@Test
	public void missingOrCancelledLoadGivesNoPlaylist() throws IOException {
		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			missing.load(context, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
			// The FileNotFoundException comes out of load, and the loader is left failed.
			assertTrue(missing.isFailed());
		}

		new Playlist.PlaylistLoader(list(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF))
				.save(context, "present.json");
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// Setting CANCELLED before load stands for a cancel that came first. load still returns
		// normally, and createPlaylist then gives null.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(context, "present.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.createPlaylist(context));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
		Playlist playlist = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A fresh list starts at index -1, so the first COMPLETED step goes to 0. With repeat OFF,
		// previous from 0 fails.
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		// At the last track with repeat OFF, next fails and the index stays at 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK holds a completed track; a manual step moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// SHUFFLE walks a permutation from the current track; the rows keep their order.
		Playlist shuffled = list(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(7);
		// shuffle() is called after index 7 is set, so the walk starts at track 7. The next 19
		// COMPLETED steps must reach every other index exactly once, and a 20th step must fail.
		shuffled.shuffle();
		boolean[] seen = new boolean[20];
		seen[7] = true;
		for (int i = 1; i < 20; i++) {
			assertTrue(shuffled.next(Playlist.AdvanceReason.COMPLETED));
			assertFalse(seen[shuffled.getCurrentIndex()]);
			seen[shuffled.getCurrentIndex()] = true;
		}
		assertFalse(shuffled.next(Playlist.AdvanceReason.COMPLETED));
		// Rows keep their list order, so item 5 is still t5.wav after shuffling.
		assertEquals("t5.wav", shuffled.getItem(5).uri);
		// Track 7 comes first, so the order cannot be the list order.
		assertFalse(shuffled.hasSameOrder(list(20, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
	}
}
