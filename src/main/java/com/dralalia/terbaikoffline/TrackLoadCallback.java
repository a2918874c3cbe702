package com.dralalia.terbaikoffline;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
    final Audio559876 audio;
    final AudioItem item;
    
    TrackLoadCallback(final Audio559876 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audio559876.handleDownloadResult(this.audio, this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String errorMessage, final int n) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (n == -3 || n == -1) {
            this.audio.errorMessage = errorMessage;
        }
    }
}
