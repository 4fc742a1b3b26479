/*
 * Callback that receives a cache entry's key together with its new CacheState.
 */
package com.mivorio.dev378700.app435370;

/** Told of every state change of an AudioCacheMap entry. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
