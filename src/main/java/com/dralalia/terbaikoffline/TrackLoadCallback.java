/*
 * Routes the outcome of a stream-info lookup for one item to Audio559876. Success passes the item
 * and stream info to showTrackInfo; a failure can record the URI in lastBadHtml.
 */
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
    public final void onLoadError(final String baseUri, final int errCode) {
        // Only these two codes store the URI; any other code is ignored.
        if (errCode == StreamInfoTask.ERROR_NOT_A_STATUS_PAGE || errCode == StreamInfoTask.ERROR_CONNECTION) {
            this.audio.lastBadHtml = baseUri;
        }
    }
}
