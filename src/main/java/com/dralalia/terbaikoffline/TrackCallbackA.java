/*
 * Relays stream-info lookups for one AudioItem back to its Audio559876 owner: success shows the
 * track info, and a not-a-status-page or connection error stores the failing URI in the owner's
 * lastBadHtml, while other errors change nothing.
 */
package com.dralalia.terbaikoffline;

final class TrackCallbackA implements StreamInfoTask.LoadCallback
{
	final Audio559876 owner;
	final AudioItem item;
	
	TrackCallbackA(Audio559876 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onLoadError(String baseUri, int errCode)
	{
		// Only these two error codes keep the failing URI
		switch(errCode)
		{
		case StreamInfoTask.ERROR_NOT_A_STATUS_PAGE:
		case StreamInfoTask.ERROR_CONNECTION:
			owner.lastBadHtml = baseUri;
			break;
		}
	}
}
