/*
 * Runnable that opens the owning Audio55322's track-info dialog (id 2) for one AudioItem with no
 * tag data. The file name comes from the item's title, the description from the item, and every
 * other field is blank.
 */
package com.mivorio.dev378700.app435370;

final class Audio55322TrackInfoFallback implements Runnable
{
	private final AudioItem item;
	private final Audio55322 owner;
    
	Audio55322TrackInfoFallback(Audio55322 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() 
	{
		// Same result as a null TrackInfo: blank tags and the item description, but the
		// dialog is prepared first.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.infoFile = item.title;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
