/*
 * Robolectric tests that drive AudioCacheService through DOWNLOAD and DELETE start intents and
 * direct calls, against a local HTTP server that sends a 3000-byte body in two writes. Services
 * the cache service starts are taken in order from the shadow application's started-service queue
 * and run by hand with runNext, so each test's sequence of runNext types must match the order the
 * code under test starts them. Local broadcasts are gathered into one list, which startCache
 * clears. The tests then check item states, files on disk and which broadcasts arrived.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app435370.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache as the screens use it: DOWNLOAD / DELETE intents and the bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Same name is passed to registerCache and setCurrentFile, and is expected back in the saved
	 * broadcast's EXTRA_FILENAME.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Content length 3000; the first 1000 bytes are written, then the other 2000, and downloads
	 * are compared to it byte for byte.
	 */
	private static final byte[] AUDIO = new byte[3000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver only when the main looper is idled, because LocalBroadcastManager
	 * delivers through a main-thread handler.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Counted down once a /slow exchange has flushed its first 1000 bytes.
	 */
	private final CountDownLatch slowSent = new CountDownLatch(1);
	/**
	 * Holds a /slow exchange mid-body until a test or tearDown counts it down; the wait gives up
	 * after 5 seconds.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Every controller made by startCache, destroyed in tearDown.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		AudioCacheService.registerCache(CACHE_FILE, null);
		// Port 0 lets the system choose a free port; url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange gets its own thread, so a blocked /slow exchange does not hold up another
		// request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html get text/html, which htmlAnswerIsRefusedWithAnError depends
			// on; all others get audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The full 3000-byte length is declared before any body is written.
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, 1000);
			out.flush();
			if (path.startsWith("/slow")) {
				slowSent.countDown();
				try {
					// The result of the wait is ignored, so an exchange also finishes after the
					// 5-second timeout.
					slowRelease.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			out.write(AUDIO, 1000, AUDIO.length - 1000);
			out.close();
		});
		server.start();
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter(AudioCacheService.INTENT_ERROR, AudioCacheService.INTENT_SAVED,
				"com.mivorio.dev378700.app435370.AudioCache.broadcast.DELETED",
				FileDownloader.BROADCAST_ERROR));
	}

	@After
	public void tearDown() {
		// Releases any /slow exchange still blocked before the server stops.
		slowRelease.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives the test: its receivers go with it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> controller : services)
			controller.destroy();
	}

	@Test
	public void autoplayDownloadIsCachedSavedAndLoadedAgain() throws Exception {
		AudioCacheService service = startCache();
		String key = url("/track.mp3");
		Intent play = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY").setPackage(app.getPackageName());
		// onStartCommand is called directly with start id 1; the service itself only queues the
		// FileDownloader start that runNext then executes.
		service.onStartCommand(download(key)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
						PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		runNext(FileDownloader.class);

		// The autoplay PendingIntent was sent, which appears as a started service with the PLAY
		// action.
		assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
		CacheItem item = service.getItem(key);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.marked);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));

		// The save runs only after the download, as the next queued service.
		runNext(AudioCacheSaver.class);
		assertEquals(CACHE_FILE, received(AudioCacheService.INTENT_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// A new process: the service reads the saved file.
		AudioCacheService.registerCache(CACHE_FILE, null);
		// startCache runs AudioCacheLoader, so this instance reads what AudioCacheSaver wrote.
		AudioCacheService again = startCache();
		item = again.getItem(key);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.marked);
		assertEquals(service.getItemPath(key), again.getItemPath(key));
		// Asked again, the cached track downloads nothing and puts up no download notification.
		assertTrue(again.startDownload(key, false, false, null));
		assertNull(shadowOf(again).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = startCache();
		String key = url("/track.mp3");
		service.onStartCommand(download(key), 0, 1);
		runNext(FileDownloader.class);
		File file = new File(service.getItemPath(key));
		assertTrue(file.exists());

		// The delete intent names the item by the same EXTRA_FROM_URI key as the download.
		service.onStartCommand(new Intent(AudioCacheService.DELETE_ACTION, null, app, AudioCacheService.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, key), 0, 2);
		// The delete is not waited on by onStartCommand, so this polls until a broadcast shows up.
		waitForBackground();

		assertFalse(file.exists());
		assertFalse(service.getItem(key).marked);
		assertEquals(key, received("com.mivorio.dev378700.app435370.AudioCache.broadcast.DELETED")
				.getStringExtra(FileDownloader.EXTRA_FROM_URI));
	}

	@Test
	public void htmlAnswerIsRefusedWithAnError() throws Exception {
		AudioCacheService service = startCache();
		String key = url("/page.html");
		service.onStartCommand(download(key), 0, 1);
		runNext(FileDownloader.class);

		assertEquals(CacheState.ERROR, service.getItem(key).state);
		assertFalse(new File(service.getItemPath(key)).exists());
		String message = received(AudioCacheService.INTENT_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
		assertTrue(message, message.contains("text/html"));
	}

	@Test
	public void cancelledDownloadLeavesNoFileAndTheQueuedOneRuns() throws Exception {
		AudioCacheService service = startCache();
		String key = url("/slow.mp3");
		String other = url("/track.mp3");
		// Two downloads queue two FileDownloader starts, slow first, then track.
		service.onStartCommand(download(key), 0, 1);
		service.onStartCommand(download(other), 0, 2);
		// The downloader's worker takes its requests in turn, as Android runs an IntentService.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Only once the slow body is half sent is the cancel issued, so it hits a running
		// download.
		assertTrue(slowSent.await(5, TimeUnit.SECONDS));

		service.cancelDownload(key);
		// The cancel request also reaches the worker: it is not an invalid request.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		slowRelease.countDown();
		// Reflection reads IntentService's private worker looper so its remaining queued work can
		// be run to completion here.
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		worker.setAccessible(true);
		shadowOf((Looper) worker.get(downloader.get())).idle();
		// Delivers the local broadcasts posted by the worker before the asserts read them.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheState.CANCELLED, service.getItem(key).state);
		assertFalse(new File(service.getItemPath(key)).exists());
		assertEquals(CacheState.DOWNLOADED, service.getItem(other).state);
		for (Intent intent : broadcasts) {
			// A cancelled download must not be reported as a downloader error.
			assertFalse(intent.getAction(), FileDownloader.BROADCAST_ERROR.equals(intent.getAction()));
		}
	}

	/** As a screen does once bound: the shared cache file, then the loader the service starts. */
	private AudioCacheService startCache() throws Exception {
		// Only create is run; no start command reaches the cache service here.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		AudioCacheService service = controller.get();
		// Setting the file makes the service start AudioCacheLoader, which runNext expects as the
		// next started service.
		service.setCurrentFile(CACHE_FILE);
		runNext(AudioCacheLoader.class);
		// Drops the loader's broadcasts so each test sees only its own.
		broadcasts.clear();
		return service;
	}

	private Intent download(String key) {
		return new Intent(AudioCacheService.DOWNLOAD_ACTION, null, app, AudioCacheService.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, key);
	}

	/** Runs the next started service as Android does: created, then its worker handles the intent. */
	private void runNext(Class<? extends IntentService> type) throws Exception {
		// Takes the service off the queue; a start of another type first makes the assert fail.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		IntentService service = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is called on the test thread, so the work finishes before runNext returns
		// instead of on a worker looper.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// Lets broadcasts and main-thread posts from the work run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForBackground() throws InterruptedException {
		// At most 50 rounds of 20 ms, about one second; it returns at once if a broadcast is
		// already in the list.
		for (int i = 0; i < 50 && broadcasts.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the first broadcast with that action, or fails listing all received ones.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction()))
				return intent;
		}
		throw new AssertionError("no " + action + " in " + broadcasts);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// DEFAULT is added as a category alongside the given actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}
}
