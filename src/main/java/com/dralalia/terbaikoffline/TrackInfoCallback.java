package com.dralalia.terbaikoffline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio559876 audio;
    final AudioItem item;
    
    TrackInfoCallback(final Audio559876 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
        this.audio.removeDialog(3);
        Audio559876.clearTrackState(this.audio);
        this.audio.trackId = this.item.id;
        // Without info, fields are cleared to empty strings so no values remain from the previous
        // track.
        if (trackInfo != null) {
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
            this.audio.title = trackInfo.title;
        }
        else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.title = "";
        }
        // Genre is always reset.
        this.audio.genre = "";
        this.audio.path = this.item.path;
        Audio559876.refreshTrackDisplay(this.audio);
        // The loaded flag is set before prepareTrackInfo runs.
        this.audio.trackInfoLoaded = true;
        Audio559876.prepareTrackInfo(this.audio);
        this.audio.showDialog(2);
    }
}
