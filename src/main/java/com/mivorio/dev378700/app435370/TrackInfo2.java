/*
 * Adds the numbers of a stream status line to the tag set; RemoteTrackInfoTask.parse fills them
 * field by field, and the inherited tags stay empty.
 */
package com.mivorio.dev378700.app435370;

/** A live stream's SHOUTCAST status, as its 7.html page gives it. */
public class TrackInfo2 extends TrackInfo {
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	/** Stream status: 0 offline, otherwise online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** "No status": the one instance, compared by reference. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song now playing, or an empty string. */
	public String getSongTitle() {
		return songTitle;
	}

	void setSongTitle(String songTitle) {
		// Null becomes an empty string, which keeps getSongTitle non-null.
		this.songTitle = songTitle != null ? songTitle : "";
	}
}
