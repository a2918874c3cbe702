/*
 * Removes dialog 3, ends the owner's request and opens dialog 2 showing only the item's title and
 * description. Artist, album, year and shoutcast are set to empty strings.
 */
package com.dralalia.terbaikoffline;

final class TrackInfoUpdaterA implements Runnable
{
	final Audio559876 owner;
	final AudioItem item;
	
	TrackInfoUpdaterA(Audio559876 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.destroyTrackInfoRequest();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
