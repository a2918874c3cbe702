/*
 * RemoteInfoTask calls this single callback from onPostExecute with its result.
 */
package com.dralalia.terbaikoffline;

/**
 * Receives a track's metadata on the main thread; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
