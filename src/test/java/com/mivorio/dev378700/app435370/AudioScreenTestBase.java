/*
 * Tests one audio screen from end to end. A subclass names the activity, its title, its row count
 * and the rows holding the asset and the live stream. Before each test, setUp creates AudioService
 * and AudioCacheService, has the screen's binds return their binders, and starts a local HTTP
 * server. Each test opens the screen from MainActivity and acts on rows, buttons, menu items and
 * context menus. After each action, settle() runs the services the app started until none is left.
 * Results are read from the bound AudioService, the cache registry, the adapter, toasts, dialogs
 * and started intents.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of an audio screen, run on the screen as the launcher opens it, with its services bound
 * and its manager run as the app starts them. A screen's test is a subclass naming its rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTestBase {
	/** The "playlist" entries of the track arrays name http://localhost:8089/AudioNNNNN/playlist.m3u. */
	private static final int PLAYLIST_PORT = 8089;
	/**
	 * Served for any path ending in "/playlist.m3u". Its two entries "First" and "Second" expand
	 * an expandable screen's list.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:-1,First\none.mp3\n#EXTINF:-1,Second\ntwo.mp3\n";
	/**
	 * Served for every other path, with no content type. The info test expects 12 and 9 as the
	 * listener counts and "Song title" as the track title.
	 */
	private static final String STATUS = "<html><body>12,1,30,100,9,128,Song title</body></html>";

	/**
	 * The screen under test. Its index in MainActivity.SCREENS is the launcher row that open()
	 * clicks.
	 */
	protected abstract Class<? extends Activity> screen();

	/**
	 * The string resource the opened screen's title must equal.
	 */
	protected abstract int titleRes();

	/** Rows once the list is shown. */
	protected abstract int rows();

	/**
	 * A row that plays a bundled asset. The row after it must exist too, since next and autoplay
	 * move to it.
	 */
	protected abstract int assetRow();

	/**
	 * The live stream's row; the row before it is taken as the remote file.
	 */
	protected abstract int streamRow();

	/** Every playlist holds its remote file just before its live stream. */
	private int remoteRow() {
		return streamRow() - 1;
	}

	/** Whether the list goes through the screen's PlaylistManager. */
	protected boolean expandable() {
		// When true, the server binds the fixed PLAYLIST_PORT instead of a free port.
		return false;
	}

	/** The tag the info dialog shows in its third (year) slot: "Jazz" where the screen reads the genre, "Tagged" its title. */
	protected String thirdTag() {
		return "1999";
	}

	private Application app;
	private AudioService audio;
	private HttpServer server;
	private ActivityController<? extends Activity> opened;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	/**
	 * Counted on the server's threads, hence atomic. The expand test expects one fetch on open and
	 * a second on refresh.
	 */
	private final AtomicInteger playlistFetches = new AtomicInteger();
	/**
	 * Every intent settle() took from the started-service queue, in order. The ringtone test reads
	 * the last one.
	 */
	private final List<Intent> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the cache registry is static: an earlier test's downloads would stay in it
		AudioCacheService.registerCache("audio_cache.dat", null);
		// doInBackground runs at execute(); onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source reports a 60 s duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// every asset descriptor reads as the one tagged source
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// One AudioService serves the whole test. settle() hands it the screen's start intents,
		// and the screen's bind with this START intent gets its binder.
		audioController = Robolectric.buildService(AudioService.class).create();
		audio = audioController.get();
		bind(new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, app, AudioService.class), audio.onBind(null));
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService cache = cacheController.get();
		bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
		// Expandable screens fetch from the fixed port; the others get any free port, since no
		// playlist fetch should reach it.
		startServer(expandable() ? PLAYLIST_PORT : 0);
	}

	@After
	public void tearDown() {
		// a screen left started keeps its receivers on the process-wide LocalBroadcastManager
		if (opened != null) opened.pause().stop().destroy();
		// and so does a service: a later test's downloads would reach this cache service too
		audioController.destroy();
		cacheController.destroy();
		server.stop(0);
	}

	private void bind(Intent intent, android.os.IBinder binder) {
		// Has a bindService with this intent connect to the given binder instead of a real
		// service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	private void startServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// A playlist fetch is counted before the body is sent.
			boolean playlist = exchange.getRequestURI().getPath().endsWith("/playlist.m3u");
			if (playlist) playlistFetches.incrementAndGet();
			byte[] body = (playlist ? M3U : STATUS).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** Opens the screen from the launcher and lets its services and manager answer. */
	private Activity open() throws Exception {
		// Clicks the screen's row in the launcher and builds the screen from the intent the
		// launcher started, so it gets the launcher's extras.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen());
		list.performItemClick(null, position, position);
		opened = Robolectric.buildActivity(screen(), shadowOf(launcher).getNextStartedActivity()).setup();
		Activity activity = opened.get();
		settle();
		return activity;
	}

	/** Runs the main looper and the started AudioService, manager and ringtone intents until quiet. */
	private void settle() throws Exception {
		// Runs posted main-thread work first, since that is what starts services. Each started
		// intent is recorded. Those for AudioService go to the shared instance; those for a
		// "_PlaylistManager", SetRingtoneService or FileDownloader run on a fresh IntentService
		// through onHandleIntent. Any other is only recorded. The main looper is idled after each,
		// because handling can post broadcasts and start more services, which the loop then
		// drains.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())
					|| name.equals(FileDownloader.class.getName())) {
				// A new service instance for each intent. Its onHandleIntent runs on the test
				// thread, so its work is done when the call returns.
				IntentService service = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static RecyclerView list(Activity activity) {
		// The screen's list view, whose adapter is the PlaylistAdapter the tests read items from.
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private static AudioItem item(Activity activity, int row) {
		return ((PlaylistAdapter) list(activity).getAdapter()).getItem(row);
	}

	private static View row(Activity activity, int row) {
		// Scrolls to the row, then measures and lays out the list at its current size. Without the
		// layout pass, the view holder for that row could be missing.
		RecyclerView list = list(activity);
		list.scrollToPosition(row);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks an entry of the row's context menu, as a long press would offer it; it must be offered. */
	private void contextAction(Activity activity, int row, int titleRes) throws Exception {
		// Fills a context menu from the row's view and selects every entry whose title matches the
		// string. It fails if none matched, then settles whatever the choice started.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, row).createContextMenu(menu);
		boolean offered = false;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem entry = menu.getItem(i);
			if (entry.getTitle().toString().equals(activity.getString(titleRes))) {
				offered = true;
				activity.onContextItemSelected(entry);
			}
		}
		assertTrue(activity.getString(titleRes) + " not offered", offered);
		settle();
	}

	private static String dialogText(int id) {
		// Reads a text view from the most recent dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsTitleAndRowsAndUpReturns() throws Exception {
		// The title comes from titleRes(), the row count from the adapter, and the asset row's
		// view shows its item's title.
		Activity activity = open();
		assertEquals(activity.getString(titleRes()), activity.getTitle().toString());
		assertEquals(rows(), list(activity).getAdapter().getItemCount());
		assertEquals(item(activity, assetRow()).title, ((TextView) row(activity, assetRow()).findViewById(R.id.row_title)).getText().toString());

		// Up leads back to the launcher
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappedRowPlaysThenPausesAndNextActs() throws Exception {
		Activity activity = open();
		row(activity, assetRow()).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(item(activity, assetRow()).title, text(activity, R.id.track_title));

		activity.findViewById(R.id.pause).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());

		activity.findViewById(R.id.next).performClick();
		settle();
		assertEquals(item(activity, assetRow() + 1).title, text(activity, R.id.track_title));

		// the screen made anew (as on rotation) finds the service's track again
		opened.recreate();
		settle();
		assertEquals(item(opened.get(), assetRow() + 1).title, text(opened.get(), R.id.track_title));
	}

	@Test
	public void autoplayRunsOnAFreshLaunchOnlyAndInterruptsNoTrack() throws Exception {
		// "AutoPlayTrack" asks the screen to play assetRow() + 1 at launch; stop then leaves the
		// service stopped.
		opened = Robolectric.buildActivity(screen(), new Intent(app, screen()).putExtra("AutoPlayTrack", assetRow() + 1)).setup();
		settle();
		assertEquals(item(opened.get(), assetRow() + 1).title, text(opened.get(), R.id.track_title));
		shadowOf(opened.get()).clickMenuItem(R.id.stop);
		settle();

		// made anew (as on rotation), the screen does not play its launch track again
		opened.recreate();
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

		// a new launch leaves the track that plays alone
		row(opened.get(), assetRow() + 1).performClick();
		settle();
		// The screen is destroyed and opened again from the launcher without the extra. The track
		// playing from the row tap must keep playing and be shown.
		opened.pause().stop().destroy();
		Activity activity = open();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(item(activity, assetRow() + 1).title, text(activity, R.id.track_title));
	}

	@Test
	public void menuStopsThePlayerAndGoesToTheCurrentTrack() throws Exception {
		Activity activity = open();
		row(activity, assetRow()).performClick();
		settle();
		shadowOf(activity).clickMenuItem(R.id.stop);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatCycleWithTheirToasts() throws Exception {
		Activity activity = open();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// From the fresh service's OFF state, repeat cycles ONE_TRACK, ALL_TRACKS and back to OFF,
		// each with its toast.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < toasts.length; i++) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], audio.getRepeatMode());
		}
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Tags are stored under "asset", the name the descriptor transform gives every asset, so
		// the asset row's retriever finds them.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		Activity activity = open();
		contextAction(activity, assetRow(), R.string.audio_context_menu_track_info);
		assertEquals("Artist", dialogText(R.id.artist_text));
		assertEquals("Album", dialogText(R.id.album_text));
		assertEquals(thirdTag(), dialogText(R.id.year_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusLines() throws Exception {
		Activity activity = open();
		// The stream row is pointed at the local server, whose answer is the STATUS body. The
		// dialog must start with the online status and show 12 and 9 as listeners.
		item(activity, streamRow()).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		contextAction(activity, streamRow(), R.string.audio_context_menu_track_info);
		String lines = dialogText(R.id.shoutcast_text);
		assertTrue(lines, lines.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(lines, lines.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(dialogText(R.id.title_text).endsWith("Song title"));
	}

	@Test
	public void setAsRingtoneHandsTheItemToSetRingtoneService() throws Exception {
		// The permissions and mounted storage are granted first. The last intent settle() ran must
		// be SetRingtoneService's, carrying the row's item, and a default ringtone must then be
		// set.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = open();
		contextAction(activity, assetRow(), R.string.audio_context_menu_ringtone);
		Intent handed = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), handed.getComponent().getClassName());
		assertEquals(item(activity, assetRow()).uri, ((AudioItem) handed.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		// Share must start an ACTION_SEND whose text is listening_to filled with the row's title.
		Activity activity = open();
		contextAction(activity, assetRow(), R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, item(activity, assetRow()).title), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void remoteRowIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
		// The remote row is pointed at the local server. The download is run by settle(), and the
		// cache must then hold a ready file for the URI.
		Activity activity = open();
		AudioItem remote = item(activity, remoteRow());
		remote.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
		contextAction(activity, remoteRow(), R.string.audio_context_menu_download);
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(cache.isReady(remote.uri));
		File file = new File(cache.getPath(remote.uri));
		assertTrue(file.isFile());

		// Tapped again, the row plays from the cached file, so nothing streams.
		row(activity, remoteRow()).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertFalse(audio.isStreaming());

		// Deleting from the cache must remove the file and the ready mark.
		contextAction(activity, remoteRow(), R.string.audio_context_menu_delete_from_cache);
		assertFalse(file.exists());
		assertFalse(cache.isReady(remote.uri));
	}

	@Test
	public void listIsExpandedThroughItsManagerOrBuiltFromItsArrays() throws Exception {
		// An expandable screen saves its list as "<screen>_playlist.json" and puts the M3U's
		// "First" at row rows() − 2; refresh fetches once more. A fixed screen must leave no such
		// file and never fetch.
		Activity activity = open();
		if (!expandable()) {
			// A fixed list is built on the screen from its arrays: no manager, no saved list.
			assertFalse(app.getFileStreamPath(screen().getSimpleName() + "_playlist.json").exists());
			assertEquals(0, playlistFetches.get());
			return;
		}
		assertEquals("First", item(activity, rows() - 2).title);
		assertTrue(app.getFileStreamPath(screen().getSimpleName() + "_playlist.json").exists());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		assertEquals(2, playlistFetches.get());
	}
}
