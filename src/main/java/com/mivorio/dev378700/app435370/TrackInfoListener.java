package com.mivorio.dev378700.app435370;

/** Receives the tags read by AssetInfoTask or RemoteInfoTask, on the main thread. */
public interface TrackInfoListener {
	/** @param info the tags read, or null when the track could not be read */
	void onTrackInfoLoaded(TrackInfo info);
}
