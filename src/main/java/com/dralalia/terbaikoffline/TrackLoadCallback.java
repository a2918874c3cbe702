package com.dralalia.terbaikoffline;

final class TrackLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio559876 audio;
    final AudioItem item;
    
    TrackLoadCallback(final Audio559876 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onLoadError(final String errorMessage, final int n) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = errorMessage;
        }
    }
}
