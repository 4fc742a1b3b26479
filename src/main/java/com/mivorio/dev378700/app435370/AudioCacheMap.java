/*
 * Keeps per-track cache state across runs. read and write use an int count, then for each entry
 * its key, state name, marked flag, file name and progress. Setters hold the lock only while
 * changing the entry, then trim and notify outside it, so file deletion and listeners run
 * unlocked. Getters return copies, never stored entries.
 */
package com.mivorio.dev378700.app435370;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev378700.app435370.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file by key (a track's URI). It holds at most maxSize entries: one more
 * drops the least recently used entry and deletes its file, which is reported to deleteListener.
 * Every state change is reported to statusListener. Worker threads read and write it.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, any entry a setter creates here is trimmed at once; for example, setState
	 * adds one entry, trim sees size 1 > 0 and drops it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The listeners are volatile so that setters running on other threads see the latest listener
	 * without taking the lock.
	 */
	public volatile DeleteListener deleteListener;
	public volatile StatusListener statusListener;

	private final int maxSize;
	/**
	 * The access order is true, so every get or put moves that key to the end. The iterator's
	 * first entry is then the least recently used one. isPresent uses containsKey, which does not
	 * count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/** The app's folder on external storage; no Context reaches the map, so it is built by hand. */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	public synchronized boolean isPresent(String key) {
		return items.containsKey(key);
	}

	/** Marked as holding the whole file, with a file name. */
	public synchronized boolean isReady(String key) {
		CacheItem item = items.get(key);
		// An empty file name means not ready, even when marked.
		return item != null && item.marked && item.fileName.length() > 0;
	}

	/** A copy of the entry, or an empty item. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The copy keeps callers from changing the stored entry outside the lock.
		return item != null ? copyOf(item) : CacheItem.empty();
	}

	/**
	 * The entry's file path. A key that has no entry is taken for a path: an absolute one is
	 * returned as it is, a bare file name is resolved against the cache directory.
	 */
	public synchronized String getPath(String key) {
		// For example, an unknown key "a.mp3" becomes the cache directory plus "a.mp3", while
		// "/x/a.mp3" is returned as it is.
		if (key == null || key.length() == 0)
			return "";
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name.length() == 0 || new File(name).isAbsolute())
			return name;
		return new File(getCacheDirectory(), name).getPath();
	}

	public void setPath(String key, String path) {
		synchronized (this) {
			// A null path is stored as "", so trim and write never meet a null file name.
			obtain(key).fileName = path != null ? path : "";
		}
		trim();
	}

	/** The download target for key: the file keeps this name once downloaded. */
	public String getTempPath(String key) {
		// The hex hash prefix separates URLs that guess the same file name, unless their hashes
		// collide.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getCacheDirectory(), name).getPath();
	}

	/** The download target for key, with any file left there by an earlier download removed. */
	public String createTempPath(String key) {
		String path = getTempPath(key);
		// The result of the delete is ignored, and a missing file is fine.
		new File(path).delete();
		return path;
	}

	public synchronized CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	public void setState(String key, CacheState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		trim();
		// The listener hears of the change after trim, so with a small maxSize the key may already
		// be gone.
		notifyStatus(key, state);
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			obtain(key).progress = progress;
		}
		// Progress changes alone never notify the status listener.
		trim();
	}

	public void setProgressAndState(String key, int progress, CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.progress = progress;
			item.state = state;
		}
		trim();
		notifyStatus(key, state);
	}

	public void setMarked(String key, boolean marked) {
		synchronized (this) {
			obtain(key).marked = marked;
		}
		trim();
	}

	/** Copies the entries of other into this map; they replace entries of the same key. */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under other's lock and stored under this one, and the two locks are
		// never held at once.
		LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.put(entry.getKey(), copyOf(entry.getValue()));
			}
		}
		synchronized (this) {
			// In access order, putAll makes merged keys the most recent, so the trim that follows
			// drops this map's older entries first.
			items.putAll(entries);
		}
		trim();
	}

	/** Reads a map written by write(File). */
	static AudioCacheMap read(File file, int maxSize) throws IOException {
		// The loaded map has no delete listener. Entries go straight into items with no trim, so a
		// file holding more than maxSize entries stays over the limit until the next setter runs.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String key = in.readUTF();
				CacheItem item = CacheItem.empty();
				item.state = CacheState.valueOf(in.readUTF());
				item.marked = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// Entries are put in file order. write saved them oldest first, so recency
				// survives a round trip.
				map.items.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * The lock keeps entries from changing mid-write. writeUTF fails on strings whose encoding
	 * exceeds 65535 bytes.
	 */
	synchronized void write(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.marked);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Callers hold the lock, and a missing key gets a fresh empty entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copyOf(CacheItem item) {
		CacheItem copy = CacheItem.empty();
		copy.state = item.state;
		copy.marked = item.marked;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}

	private void notifyStatus(String key, CacheState state) {
		// The listener is read once into a local so that a concurrent change cannot null it
		// between the check and the call.
		StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	/** Drops the least recently used entries above maxSize and deletes their files. */
	private void trim() {
		// One eldest entry is removed per pass under the lock, and its file is deleted after the
		// lock is released.
		while (true) {
			String key;
			String path;
			synchronized (this) {
				if (items.size() <= maxSize)
					return;
				Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
				key = eldest.getKey();
				path = eldest.getValue().fileName;
				items.remove(key);
			}
			File file = new File(path);
			// The delete listener hears only of files that existed, so entries without a file are
			// dropped silently.
			if (path.length() > 0 && file.exists()) {
				boolean success = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDelete(key, path, success);
			}
		}
	}
}
