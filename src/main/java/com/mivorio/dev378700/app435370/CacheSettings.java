/*
 * Fixed switches for the download cache: every method always returns true, and the private
 * constructor keeps the class from being instantiated.
 */
package com.mivorio.dev378700.app435370;

/** The download cache's settings. The app has no screen to change them: they are fixed. */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Downloads into and deletes from the cache are allowed. */
	public static boolean isEnabled() {
		return true;
	}

	/** Downloaded files stay marked as cached while their file exists. */
	public static boolean isCachingEnabled() {
		return true;
	}

	/** Items left QUEUED are queued again when a screen syncs its cache. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
