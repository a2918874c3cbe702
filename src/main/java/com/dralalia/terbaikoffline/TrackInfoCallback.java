/*
 * Fills the track-info fields of the given Audio559876 once a lookup finishes, then closes dialog
 * 3 and shows dialog 2. Title and description come from the item; artist, album and year come from
 * the lookup result.
 */
package com.dralalia.terbaikoffline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio559876 audio;
    final AudioItem item;
    
    TrackInfoCallback(final Audio559876 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.destroyTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        // With no result the three fields become empty strings rather than null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream section is always cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // The showing flag is set before the looked-up item is dropped.
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoItem();
        this.audio.showDialog(2);
    }
}
