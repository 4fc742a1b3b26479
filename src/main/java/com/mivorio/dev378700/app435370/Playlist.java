/*
 * Models a screen's track list with its current row, shuffle and repeat modes, keeping the
 * shuffled playback order apart from the row order. PlaylistExpander builds instances: screens
 * fill it from resource arrays, and playlist managers on a worker thread fill it from string
 * arrays, fetching remote M3U files for "playlist" entries. build() then copies the fields over,
 * restores a remembered asset folder and makes a fresh shuffle. PlaylistLoader saves a playlist as
 * JSON in a private file and reads it back. A compare-and-set state lets a cancel from the main
 * thread win over a read or write that is still running. The static folders map is the only state
 * shared across instances.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks, with its current track and its shuffle and repeat modes.
 * <p>
 * getItem(i) always gives the rows in list order. The playback order that next() and previous()
 * walk is the list order in SEQUENTIAL mode; in SHUFFLE mode it is a shuffled permutation of the
 * rows, made by shuffle() (which puts the current track first, so that next() plays every other
 * track once before the end of the order).
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why next() is called: the user asked (MANUAL) or the current track ended (COMPLETED). */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/** Owner screen's class name: the same for a list and the expanded list that replaces it. */
	public String id;
	/** Asset sub-folder "AudioNNNNN/playlist_K" that asset track uris are relative to. */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Row index of the current track, -1 for none. */
	public int currentIndex = -1;
	/**
	 * Kept on the list so the adapter can draw the play or pause marker and so the state is saved
	 * with the list.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	public String title;
	/** The metadata the playlist managers copy from a list into the expander that replaces it. */
	public String author;
	public String description;
	public String imageUrl;
	public String link;

	private final List<AudioItem> tracks = new ArrayList<>();
	/** Playback order in SHUFFLE mode: a permutation of the row indexes. */
	private int[] order;

	/**
	 * Shared by every playlist; java.util.Random may be used from several threads.
	 */
	private static final Random random = new Random();

	/**
	 * Asset folder of each playlist id, noted when a screen builds a list with its folder. The
	 * managers build an expanded list from an id and a title only, and the screens take it as it
	 * comes, so an expanded list gets its folder back from here and its asset tracks still play
	 * from folder + "/" + uri.
	 */
	private static final Map<String, String> folders = new ConcurrentHashMap<>();

	/**
	 * Package-private: outside this package, playlists come only from PlaylistExpander.build() and
	 * PlaylistLoader.
	 */
	Playlist() {
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public int getCurrentIndex() {
		// The stored value may be stale or out of range, since setCurrentIndex does not check it;
		// readers get -1 in that case.
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// Any value is stored as given. An index outside the rows is later read as "no current
		// track" by getCurrentIndex, getItem and next().
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 or any out-of-range value is never current, even if currentIndex holds it.
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			// Matching is decided by AudioItem.areSame; with duplicates, the first matching row
			// wins.
			if (AudioItem.areSame(item, tracks.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// A null uri matches nothing, not even a track whose uri is null.
			if (uri != null && uri.equals(tracks.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new shuffled playback order that starts with the current track. */
	public void shuffle() {
		int n = tracks.size();
		order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Fisher–Yates: each position i, from the end, swaps with a random j in 0..i, so every
		// permutation is equally likely.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int row = order[i];
			order[i] = order[j];
			order[j] = row;
		}
		// The current row is then swapped to position 0. With order {2,0,1} and currentIndex 1,
		// the position is 2, so order becomes {1,0,2} and next() plays rows 0 and 2 before the
		// end.
		if (isValidIndex(currentIndex)) {
			int position = positionOf(order, currentIndex);
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	/**
	 * Moves to the next track of the playback order. With no current track it moves to the first
	 * one. ONE_TRACK repeat keeps the current track when it COMPLETED (a MANUAL advance moves on as
	 * with OFF); ALL_TRACKS goes from the last track back to the first.
	 *
	 * @return false when there is no next track (the current index is then unchanged)
	 */
	public boolean next(AdvanceReason reason) {
		int n = tracks.size();
		if (n == 0) {
			return false;
		}
		// Null stands for list order, where a position and its row are the same number.
		int[] playOrder = playOrder();
		// With no valid current track, position 0 is taken: row 0 in list order, or the first
		// shuffled row.
		if (!isValidIndex(currentIndex)) {
			currentIndex = rowAt(playOrder, 0);
			return true;
		}
		// A finished track under ONE_TRACK keeps its index and returns true, so the caller plays
		// it again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
			return true;
		}
		// Example, SEQUENTIAL with 4 rows and current row 3: position 4 is not below 4, so OFF
		// returns false and ALL_TRACKS wraps to row 0. A row missing from the order gives -1 + 1,
		// that is position 0.
		int position = positionOf(playOrder, currentIndex) + 1;
		if (position < n) {
			currentIndex = rowAt(playOrder, position);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = rowAt(playOrder, 0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track of the playback order (a user's step: ONE_TRACK does not hold
	 * it). With no current track it moves to the first one; ALL_TRACKS goes from the first track
	 * to the last.
	 *
	 * @return false when there is no previous track (the current index is then unchanged)
	 */
	public boolean previous() {
		int n = tracks.size();
		if (n == 0) {
			return false;
		}
		int[] playOrder = playOrder();
		if (!isValidIndex(currentIndex)) {
			currentIndex = rowAt(playOrder, 0);
			return true;
		}
		// Example, SEQUENTIAL with current row 0: position -1 fails, so OFF and ONE_TRACK return
		// false, while ALL_TRACKS moves to row n - 1.
		int position = positionOf(playOrder, currentIndex) - 1;
		if (position >= 0) {
			currentIndex = rowAt(playOrder, position);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = rowAt(playOrder, n - 1);
			return true;
		}
		return false;
	}

	/** The shuffled order in SHUFFLE mode (made if missing), null for the list order. */
	private int[] playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		// A missing order, or one made for a different number of rows (such as a loaded list saved
		// without "order"), is rebuilt, which also moves the current track to the front.
		if (order == null || order.length != tracks.size()) {
			shuffle();
		}
		return order;
	}

	private static int rowAt(int[] playOrder, int position) {
		return playOrder != null ? playOrder[position] : position;
	}

	/**
	 * Gives -1 for a row that the order does not hold.
	 */
	private static int positionOf(int[] playOrder, int row) {
		if (playOrder == null) {
			return row;
		}
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == row) {
				return i;
			}
		}
		return -1;
	}

	/** Full equality: the same id, state, fields and tracks, in the same playback order. */
	public boolean matches(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// hasSameOrder also compares sizes, so by the loop below both lists have the same length
		// and playlist.tracks.get(i) stays in range.
		if (!AudioItem.equal(id, playlist.id) || playerState != playlist.playerState
				|| !AudioItem.equal(folder, playlist.folder) || source != playlist.source
				|| shuffleMode != playlist.shuffleMode || repeatMode != playlist.repeatMode
				|| currentIndex != playlist.currentIndex || !AudioItem.equal(title, playlist.title)
				|| !AudioItem.equal(author, playlist.author)
				|| !AudioItem.equal(description, playlist.description)
				|| !AudioItem.equal(imageUrl, playlist.imageUrl) || !AudioItem.equal(link, playlist.link)
				|| !hasSameOrder(playlist)) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			// Beyond the uri compared by hasSameOrder, each track's other content is compared by
			// hasSameContent.
			if (!tracks.get(i).hasSameContent(playlist.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same list: both have the same id (the owner screen's class name). */
	public boolean isSameAs(Playlist other) {
		// Two lists with null ids are never the same, not even a list with itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same playback order (true for the very object). */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		// Each side uses its own playback order, and playOrder() may create a shuffle on either
		// list as a side effect. A shuffled list matches a sequential one only if its shuffle
		// leaves the rows in place.
		int[] playOrder = playOrder();
		int[] otherOrder = other.playOrder();
		for (int i = 0; i < tracks.size(); i++) {
			// Only uris are compared here, position by position in playback order.
			if (!AudioItem.equal(getUri(rowAt(playOrder, i)), other.getUri(rowAt(otherOrder, i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the track types array holds an expandable entry ("playlist"): such a list is
	 * loaded or expanded by the screen's playlist manager instead of being built on the screen.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Only the positions both arrays have are checked; extra entries in the longer array are
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a Playlist. On a screen: set the fields, addTracks(Context, ...) from the four
	 * resource arrays (or none, for the seed handed to a manager), build(). On a manager's worker
	 * thread: (id, title), copy the metadata, addTracks(String[] ...), which fetches and expands
	 * the "playlist" entries, build(). cancel() may be called from the main thread meanwhile.
	 */
	public static class PlaylistExpander {
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		/**
		 * Used for both the connect and the read timeout, each on its own, in milliseconds.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		/** Becomes Playlist.id. */
		public String ownerClassName;
		/** The fields below are copied into the Playlist by build(). */
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;

		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Written by cancel() on the main thread and read by the worker between entries and lines;
		 * volatile makes the write visible there.
		 */
		private volatile boolean cancelled;
		private volatile int step = PENDING;
		/**
		 * Set only inside addTracks; build() reads it afterwards on the same thread.
		 */
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.ownerClassName = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of the four resource arrays. Nothing is fetched here: an
		 * expandable ("playlist") entry is left out, only a manager's addTracks(String[] ...)
		 * expands it (the screens send such lists to their manager, see Playlist.isExpandable).
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// types, titles and descriptions are indexed by the length of files, so each must have
			// at least as many entries.
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (!type.isExpandable()) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/**
		 * Adds one track per entry, and for an expandable ("playlist") entry the tracks of the
		 * remote M3U playlist at its url, as "remote" tracks titled by their #EXTINF line (else
		 * by the entry's title) with the entry's description. Runs on a worker thread; it stops
		 * when cancelled. A playlist that cannot be fetched makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// RUNNING lets the main thread see through isRunning() that an expansion is under way.
			step = RUNNING;
			// The loop stops at the first failure or cancel. Tracks added up to then stay in the
			// expander, but build() returns null.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
				if (type.isExpandable()) {
					try {
						addRemotePlaylist(files[i], titles[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
					}
				} else {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			step = DONE;
			return this;
		}

		private void addRemotePlaylist(String location, String title, String description)
				throws IOException {
			// A malformed url throws MalformedURLException, an IOException, so it fails the same
			// way as a network error.
			URL base = new URL(location);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any status other than 200 counts as a failed fetch.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String trackTitle = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						// A line "#EXTINF:180,Some Title" gives "Some Title"; a line with no comma
						// leaves the next track with no title of its own.
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							trackTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// Relative lines are resolved against the playlist's own url, so
							// "b.mp3" inside ".../dir/list.m3u" becomes ".../dir/b.mp3".
							String uri = new URL(base, line).toString();
							boolean titled = (trackTitle != null && trackTitle.length() > 0);
							tracks.add(new AudioItem(uri, titled ? trackTitle : title, description,
									AudioItem.TrackType.REMOTE));
							// Cleared so an #EXTINF title names only the one uri line after it.
							trackTitle = null;
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when the expander was cancelled or a fetch failed. */
		public Playlist build() {
			// step becomes DONE even when null is returned, so isRunning() turns false either way.
			step = DONE;
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = currentIndex;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			// A folder given here replaces the one remembered for the id. A null folder is filled
			// from the map, or stays null if that id never had one.
			if (playlist.id != null) {
				if (playlist.folder != null) {
					folders.put(playlist.id, playlist.folder);
				} else {
					playlist.folder = folders.get(playlist.id);
				}
			}
			playlist.tracks.addAll(tracks);
			// Example: currentIndex 5 on a three-track list becomes -1, so next() starts at the
			// first track.
			if (!playlist.isValidIndex(playlist.currentIndex)) {
				playlist.currentIndex = -1;
			}
			// The shuffle runs after the rows and current index are in place, so the order covers
			// every row and begins with the current track.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Called from the main thread; the expansion stops at its next line or entry. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return step == PENDING;
		}

		public boolean isRunning() {
			return step == RUNNING;
		}
	}

	/**
	 * Saves a playlist as JSON in an app-private file, with its save time, and loads it back.
	 * CANCELLED may be set on state from the main thread at any time; a read or write in progress
	 * then stops and leaves it.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, READING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * This makes moveTo an atomic compare-and-set on the field named "state", which must keep
		 * that name and stay a volatile LoaderState for the updater to work.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> stateUpdater =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		/** Save time in ms: set by save() and by load(). */
		public long timestamp;
		public volatile LoaderState state = LoaderState.PENDING;

		private Playlist playlist;
		/**
		 * Holds the parsed file between load() and createPlaylist().
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Moves from one state to another unless the state changed meanwhile (to CANCELLED). */
		private boolean moveTo(LoaderState from, LoaderState to) {
			return stateUpdater.compareAndSet(this, from, to);
		}

		/**
		 * Reads the file and its timestamp; createPlaylist() then makes the playlist. Does
		 * nothing once cancelled.
		 *
		 * @throws FileNotFoundException when the file does not exist
		 * @throws IOException when it cannot be read or is not a saved playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// Only a PENDING loader starts. A used or cancelled loader returns at once, so each
			// loader performs a single load or save.
			if (!moveTo(LoaderState.PENDING, LoaderState.READING)) {
				return;
			}
			try {
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) >= 0) {
						// The cancel check runs after each 4096-char chunk. On return the state
						// stays CANCELLED and json stays null, so createPlaylist() gives null.
						if (state == LoaderState.CANCELLED) {
							return;
						}
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
				JSONObject object = new JSONObject(text.toString());
				// A file without a numeric "timestamp" throws JSONException, which becomes an
				// IOException with the state FAILED.
				timestamp = object.getLong("timestamp");
				json = object;
				moveTo(LoaderState.READING, LoaderState.DONE);
			} catch (JSONException e) {
				moveTo(LoaderState.READING, LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				// FileNotFoundException lands here too. FAILED is set only if the state is still
				// READING, so a cancel stays CANCELLED while the exception still propagates.
				moveTo(LoaderState.READING, LoaderState.FAILED);
				throw e;
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist createPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			try {
				return fromJson(json);
			} catch (JSONException e) {
				e.printStackTrace();
				// Set directly, not by compare-and-set, so this FAILED overwrites any earlier
				// state, CANCELLED included.
				state = LoaderState.FAILED;
				return null;
			}
		}

		/** Writes the playlist with the current time as its timestamp. Does nothing once cancelled. */
		public void save(Context context, String filename) throws IOException {
			if (!moveTo(LoaderState.PENDING, LoaderState.WRITING)) {
				return;
			}
			try {
				long now = System.currentTimeMillis();
				// The bytes are made before the file is opened, so a cancel during serialisation
				// returns without touching the existing file.
				byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
				if (state == LoaderState.CANCELLED) {
					return;
				}
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				// The timestamp changes only after a complete write.
				timestamp = now;
				moveTo(LoaderState.WRITING, LoaderState.DONE);
			} catch (JSONException e) {
				moveTo(LoaderState.WRITING, LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				moveTo(LoaderState.WRITING, LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.READING || state == LoaderState.WRITING;
		}

		/*
		 * File format: {"timestamp": ms, "id": ..., "playerState": ..., "metadata": {"folder",
		 * "source", "shuffleMode", "repeatMode", "currentIndex", "title", "author", "description",
		 * "imageUrl", "link" (those that are set)}, "items": [{"uri", "title", "description",
		 * "artist", "album", "year", "type"}], "order": [row, ...] (the shuffled order, if any)}.
		 */
		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject object = new JSONObject();
			object.put("timestamp", timestamp);
			object.put("id", playlist.id);
			// Under org.json, putting a null value leaves the key out. Unset fields are therefore
			// absent, and fromJson's has and isNull checks read them back as their defaults.
			object.put("playerState", playlist.playerState != null ? playlist.playerState.name() : null);
			JSONObject metadata = new JSONObject();
			metadata.put("folder", playlist.folder);
			metadata.put("source", playlist.source != null ? playlist.source.name() : null);
			metadata.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
			metadata.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
			// Always written, -1 included, as an int is never null.
			metadata.put("currentIndex", playlist.currentIndex);
			metadata.put("title", playlist.title);
			metadata.put("author", playlist.author);
			metadata.put("description", playlist.description);
			metadata.put("imageUrl", playlist.imageUrl);
			metadata.put("link", playlist.link);
			object.put("metadata", metadata);
			JSONArray items = new JSONArray();
			for (AudioItem track : playlist.tracks) {
				JSONObject item = new JSONObject();
				item.put("uri", track.uri);
				item.put("title", track.title);
				item.put("description", track.description);
				item.put("artist", track.artist);
				item.put("album", track.album);
				item.put("year", track.year);
				item.put("type", track.type != null ? track.type.name() : null);
				items.put(item);
			}
			object.put("items", items);
			// An order exists once shuffle() has run, so a list shuffled earlier and now
			// SEQUENTIAL still saves it.
			if (playlist.order != null) {
				JSONArray order = new JSONArray();
				for (int row : playlist.order) {
					order.put(row);
				}
				object.put("order", order);
			}
			return object;
		}

		private static Playlist fromJson(JSONObject object) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = optString(object, "id");
			String playerState = optString(object, "playerState");
			if (playerState != null) {
				playlist.playerState = AudioService.PlaybackState.valueOf(playerState);
			}
			// "metadata" and "items" are required: getJSONObject and getJSONArray throw
			// JSONException when either is missing.
			JSONObject metadata = object.getJSONObject("metadata");
			playlist.folder = optString(metadata, "folder");
			if (metadata.has("source")) {
				playlist.source = PlaylistSource.valueOf(metadata.getString("source"));
			}
			if (metadata.has("shuffleMode")) {
				playlist.shuffleMode = ShuffleMode.valueOf(metadata.getString("shuffleMode"));
			}
			if (metadata.has("repeatMode")) {
				playlist.repeatMode = RepeatMode.valueOf(metadata.getString("repeatMode"));
			}
			// An absent key keeps -1. A saved index is not range-checked here; getCurrentIndex
			// treats an out-of-range one as none.
			if (metadata.has("currentIndex")) {
				playlist.currentIndex = metadata.getInt("currentIndex");
			}
			playlist.title = optString(metadata, "title");
			playlist.author = optString(metadata, "author");
			playlist.description = optString(metadata, "description");
			playlist.imageUrl = optString(metadata, "imageUrl");
			playlist.link = optString(metadata, "link");
			JSONArray items = object.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String type = optString(item, "type");
				AudioItem track = new AudioItem(optString(item, "uri"), optString(item, "title"),
						optString(item, "description"), type != null ? AudioItem.TrackType.valueOf(type) : null);
				track.artist = optString(item, "artist");
				track.album = optString(item, "album");
				track.year = optString(item, "year");
				playlist.tracks.add(track);
			}
			JSONArray order = object.optJSONArray("order");
			// An order of the wrong length is dropped, and in SHUFFLE mode playOrder() then makes
			// a new one.
			if (order != null && order.length() == playlist.tracks.size()) {
				playlist.order = new int[order.length()];
				for (int i = 0; i < order.length(); i++) {
					playlist.order[i] = order.getInt(i);
				}
			}
			return playlist;
		}

		private static String optString(JSONObject object, String name) throws JSONException {
			// isNull is true for a missing key and for JSON null alike, so both read as Java null;
			// any other value comes back as a string.
			return object.isNull(name) ? null : object.getString(name);
		}
	}
}
