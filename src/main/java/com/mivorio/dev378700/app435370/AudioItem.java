/*
 * Describes one playlist track: its uri, its display texts and its TrackType, with the checks
 * other code uses to decide how to open or cache it. Identity goes by uri alone (areSame), while
 * hasSameContent compares every field. Instances are parcelled field by field in a fixed order,
 * which CREATOR reads back in the same order; the type travels as its enum name or as null.
 */
package com.mivorio.dev378700.app435370;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state, hence Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, parsed from the strings of the R.array.AudioNNNNN_track_types arrays:
	 * <ul>
	 * <li>"asset": a file in the playlist's asset folder; its uri is relative to Playlist.folder
	 * (played from folder + "/" + uri).</li>
	 * <li>"remote": an http(s) audio file; it can be downloaded into the cache.</li>
	 * <li>"stream": a live (Shoutcast) stream at an http(s) url; never cached.</li>
	 * <li>"playlist": a remote M3U playlist at an http(s) url. It is the one expandable type: a
	 * playlist manager's worker thread fetches it and puts its tracks, of type "remote", in its
	 * place (see Playlist.PlaylistExpander).</li>
	 * </ul>
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == PLAYLIST;
		}

		/** "asset", "remote", "stream" or "playlist", as written in the track type arrays. */
		public static TrackType parse(String value) {
			// Trimming and upper-casing in Locale.US make " remote " parse as REMOTE on any device
			// locale; an unknown word makes valueOf throw IllegalArgumentException.
			return valueOf(value.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	/**
	 * Its uri is null, so areSame never matches it, not even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The "no item" sentinel: it matches no item, itself included. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that can be downloaded into the cache (not a live stream). */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** The uri is a web link (http or https). */
	public boolean isRemote() {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	/** Two items are the same track when both have the same non-empty uri. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null or empty uri never matches, even itself. Example: two items with uri "a.mp3"
		// match whatever their titles are.
		return a != null && b != null && a.uri != null && !"".equals(a.uri) && a.uri.equals(b.uri);
	}

	boolean hasSameContent(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title)
				&& equal(description, other.description) && equal(artist, other.artist)
				&& equal(album, other.album) && equal(year, other.year) && type == other.type;
	}

	static boolean equal(Object a, Object b) {
		// Null-safe equality: two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel: uri, title, description,
		// artist, album, year, type.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so they read uri, title and description
			// in that order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// The stored name gives the same constant back; a null name leaves the type null.
			item.type = (type != null ? TrackType.valueOf(type) : null);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
