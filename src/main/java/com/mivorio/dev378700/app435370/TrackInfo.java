/*
 * Holds five text tags and fills them from a MediaMetadataRetriever. Each missing tag becomes an
 * empty string, so callers never need null checks.
 */
package com.mivorio.dev378700.app435370;

import android.media.MediaMetadataRetriever;

/** Tags of a track. A tag the track lacks is an empty string. */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year stays text exactly as the retriever gives it and is not parsed.
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata returns null for a key the track lacks.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
