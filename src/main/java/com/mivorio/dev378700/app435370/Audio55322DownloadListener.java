/*
 * Passes a downloaded TrackInfo2 for one AudioItem to the owning Audio55322's showTrackInfo, and
 * on a -3 or -1 error stores the failing URL on the owner.
 */
package com.mivorio.dev378700.app435370;

final class Audio55322DownloadListener implements RemoteTrackInfoTask.DownloadListener
{
	private final AudioItem item;
	private final Audio55322 owner;
    
	Audio55322DownloadListener(Audio55322 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoDownloaded(TrackInfo2 ti)
	{
		owner.showTrackInfo(item, ti);
	}

	@Override
	public void onError(String url, int code)
	{
		// Remember the URL when the download failed
		if (code == -3 || code == -1) 
		{
			// Other codes leave any earlier recorded URL in place.
			owner.trackInfoErrorUrl = url;
		}
	}
}
