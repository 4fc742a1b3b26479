/*
 * Hands a RemoteTrackInfoTask result for one AudioItem to its Audio55331: a success goes to
 * showTrackInfo, and some errors only record a message.
 */
package com.mivorio.dev378700.app435370;

final class Audio55331DownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Audio55331 owner;
	final AudioItem item;

	Audio55331DownloadListener(Audio55331 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;

	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int code)
	{
		// Only codes -3 and -1 store the message on the owner. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			// This overwrites any earlier message, and nothing is displayed or dismissed here.
			owner.errorMessage = errorMessage;

		}

	}
}
