/*
 * When track info for the item arrives, removes dialog 3 and ends the owner's request. It then
 * fills the owner's trackInfo fields from the item and the result, resets scrolling, and opens
 * dialog 2.
 */
package com.dralalia.terbaikoffline;

final class TrackInfoHandlerA implements TrackInfoListener
{
	final Audio559876 owner;
	final AudioItem item;
	
	TrackInfoHandlerA(Audio559876 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.destroyTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so values left over from an earlier track
		// are not shown.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
