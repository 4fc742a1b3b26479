/*
 * Tests two background tasks that read track information. One fetches a stream's status page from
 * a local HTTP server and splits it into listener counts, bitrate and song title. The other reads
 * tags through Robolectric's shadow metadata retriever. Every callback is appended to one shared
 * list, so a test checks both the order and the content of what it got back. The executor override
 * runs background work inside execute(), so results reach the listener only once the main looper
 * is idled.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private String page;
	/**
	 * Holds success values and error arguments in arrival order, so the assertions index into it
	 * by position.
	 */
	private final List<Object> calls = new ArrayList<>();

	private final RemoteTrackInfoTask.DownloadListener streamListener = new RemoteTrackInfoTask.DownloadListener() {
		@Override
		public void onTrackInfoDownloaded(TrackInfo2 info) {
			calls.add(info);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url);
			calls.add(code);
		}
	};

	@Before
	public void setUp() throws Exception {
		// doInBackground runs at execute(); onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, which streamUri reads back afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The body is read from page at request time, so each test sets page before running
			// the task.
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String streamUri() {
		// The server only answers at /7.html, so the task must derive that status path from this
		// stream URI on the same host.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void runStreamTask(String uri) {
		new RemoteTrackInfoTask(streamListener).execute(uri);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageIsParsedIntoItsFields() {
		// The first six comma-separated numbers fill the numeric fields in order. Everything after
		// them, commas included, becomes the song title.
		page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2, live</body></html>";
		runStreamTask(streamUri());

		assertEquals(1, calls.size());
		TrackInfo2 info = (TrackInfo2) calls.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 2, live", info.getSongTitle());
	}

	@Test
	public void unreadableStatusReportsTheErrorThenNull() {
		page = "<html><body>Not a SHOUTCAST server</body></html>";
		String uri = streamUri();
		runStreamTask(uri);
		assertEquals(uri, calls.get(0));
		// -3 is the code for a page that was fetched but could not be parsed. The null that
		// follows shows the success callback still runs afterwards, with no info.
		assertEquals(-3, calls.get(1));
		assertNull(calls.get(2));

		calls.clear();
		// With the server stopped the connection fails, and that case reports -1 instead.
		server.stop(0);
		runStreamTask(uri);
		assertEquals(uri, calls.get(0));
		assertEquals(-1, calls.get(1));
		assertNull(calls.get(2));
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The 64 zero bytes carry no tags. The file only supplies a descriptor that the shadow
			// retriever can key its metadata to.
			out.write(new byte[64]);
		}
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The data source must match the descriptor, offset and length the task hands to the
		// retriever, or the registered tags would not be found.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		new AssetInfoTask(info -> calls.add(info)).execute(afd);
		shadowOf(Looper.getMainLooper()).idle();

		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Song", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
		// Genre was never registered, and the task reports it as an empty string rather than null.
		assertEquals("", info.genre);
	}

	@Test
	public void cancelledTaskCallsNothingBack() {
		page = "<html><body>1,1,1,1,1,128,Song</body></html>";
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamListener);
		// The synchronous executor has already run the background work here, so the cancel lands
		// between that work and the delivery of the result on the main looper.
		task.execute(streamUri());
		task.cancel(true);
		// A cancelled task gets onCancelled instead of onPostExecute, so the listener is never
		// called.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}
}
