/*
 * When track info for the item arrives, removes dialog 3 and ends the owner's request. It then
 * fills the owner's track fields from the item and the result, resets scrolling, and opens dialog
 * 2.
 */
package com.dralalia.terbaikoffline;

final class TrackInfoHandlerB implements TrackInfoListener
{
	final Audio571738 owner;
	final AudioItem item;
	
	TrackInfoHandlerB(Audio571738 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.destroyTrackInfoRequest();
		owner.trackTitle = item.title;
		
		// A null result blanks artist, album and year, so values left over from an earlier track
		// are not shown.
		if(info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
