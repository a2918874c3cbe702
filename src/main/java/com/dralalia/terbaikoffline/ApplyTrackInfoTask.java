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
        Audio559876.clearTrackState(this.audio);
        // Here prepareTrackInfo runs before the new id and path are assigned.
        Audio559876.prepareTrackInfo(this.audio);
        this.audio.trackId = this.item.id;
        // All text fields are left empty.
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.title = "";
        this.audio.genre = "";
        this.audio.path = this.item.path;
        Audio559876.refreshTrackDisplay(this.audio);
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
