/*
 * Passes downloaded track details for one AudioItem to the owner's showTrackInfo, and on failure
 * keeps the response body only for selected codes.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

	private final Audio55327 owner;
	private final AudioItem item;
	
	TrackInfoDownloadListener (Audio55327 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onDownloaded(ContentTrackInfo contentTrackInfo) {
		owner.showTrackInfo(item, contentTrackInfo);
	}

	/**
	 * Keep the body text for the result codes -3 and -1
	 */
	@Override
	public void onFailed(String bodyText, int httpResponse) {
		// For any other code the failure does nothing here, so lastBadHtml keeps its earlier
		// value.
		if (httpResponse == -3
		|| httpResponse == -1) {
			owner.lastBadHtml = bodyText;
		}
		
	} 
}
