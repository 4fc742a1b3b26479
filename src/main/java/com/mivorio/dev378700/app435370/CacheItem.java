/*
 * Holds one cache entry's state, file name, whole-file mark and resume position, which default to
 * NONE, an empty name, unmarked and 0.
 */
package com.mivorio.dev378700.app435370;

/** One entry of an AudioCacheMap. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file at fileName holds the whole track. */
	public boolean marked;
	public String fileName = "";
	/** Resume position in ms. */
	public int progress;

	public static CacheItem empty() {
		// Each call returns a new item that the caller may change.
		return new CacheItem();
	}
}
