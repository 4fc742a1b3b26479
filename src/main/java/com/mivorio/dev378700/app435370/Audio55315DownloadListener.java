/*
 * Result callback for a RemoteTrackInfoTask started for one item on Audio55315. A downloaded
 * result goes to showTrackInfo together with that item, and the error path never shows anything
 * itself.
 */
package com.mivorio.dev378700.app435370;

final class Audio55315DownloadListener implements RemoteTrackInfoTask.DownloadListener
{
	final Audio55315 activity;
	final AudioItem item;

	Audio55315DownloadListener(final Audio55315 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int resultCode)
	{
		// Only result codes -3 and -1 keep the error message. Other failures are ignored here.
		if (resultCode == -3 || resultCode == -1)
		{
			activity.lastHtml = errorMessage;
		}
	}
}
