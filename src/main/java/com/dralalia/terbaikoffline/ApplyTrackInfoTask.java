package com.dralalia.terbaikoffline;

/**
 * Same steps as the info callback, minus the track info.
 */
final class ApplyTrackInfoTask implements Runnable {
    final Audio559876 audio;
    final AudioItem item;

    ApplyTrackInfoTask(final Audio559876 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.destroyTrackInfoRequest();
        // Here the looked-up item is dropped before the new title and description are assigned.
        this.audio.clearTrackInfoItem();
        this.audio.trackInfoTitle = this.item.title;
        // All metadata fields are left empty.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
