/*
 * Runs as an AsyncTask. The worker thread opens the first URL with MediaMetadataRetriever and
 * reads it through TrackInfo.read. onPostExecute then hands the result to the listener on the main
 * thread; the result is null after any runtime failure.
 */
package com.dralalia.terbaikoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's metadata from its URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // This overload takes a network URL plus request headers; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
