/*
 * Removes dialog 3, ends the owner's request and opens dialog 2 with only the item's title and
 * description. Artist, album, year and shoutcast are left empty.
 */
package com.dralalia.terbaikoffline;

final class TrackInfoUpdaterB implements Runnable
{
	final Audio571738 owner;
	final AudioItem item;
	
	TrackInfoUpdaterB(Audio571738 owner, AudioItem item)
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
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
