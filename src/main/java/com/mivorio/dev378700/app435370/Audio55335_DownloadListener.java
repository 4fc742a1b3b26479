/*
 * Passes the results of a RemoteTrackInfoTask download for one AudioItem to its Audio55335 owner:
 * downloaded info goes to showTrackInfo, and for error statuses -3 and -1 the response body is
 * kept in owner.lastBadHtml, while other errors are ignored.
 */
package com.mivorio.dev378700.app435370;

final class Audio55335_DownloadListener implements
		RemoteTrackInfoTask.DownloadListener
{
	final Audio55335 owner;
	final AudioItem item;

	Audio55335_DownloadListener(final Audio55335 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 info)
	{
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String responseContent, final int status)
	{
		if (status == -3
				|| status == -1)
		{
			owner.lastBadHtml = responseContent;
		}
	}
}
