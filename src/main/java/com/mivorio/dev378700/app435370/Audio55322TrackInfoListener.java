/*
 * Fills the owning Audio55322's info fields from a loaded TrackInfo for one AudioItem, then opens
 * dialog 2 in place of dialog 3. The fields are cleared and then reassigned.
 * prepareTrackInfoDialog and showDialog(2) run only after every field has been set.
 */
package com.mivorio.dev378700.app435370;

final class Audio55322TrackInfoListener implements TrackInfoListener
{
	private final AudioItem item;
	private final Audio55322 owner;
    
	Audio55322TrackInfoListener(Audio55322 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo ti)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		
		owner.clearTrackInfo(); 
		
		owner.infoFile = item.title; 
		// A null result still opens the info dialog, with blank title, artist and album.
		if (ti != null)
		{
		owner.infoTitle = ti.title;
		owner.infoArtist = ti.artist;
		owner.infoAlbum = ti.album;
		}
		else
		{
			owner.infoTitle = "";
	        owner.infoArtist = "";
	        owner.infoAlbum = "";
		}
		// infoComment is always set to empty, even when ti is non-null.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog(); 
		owner.showDialog(2);
		
	}

}
