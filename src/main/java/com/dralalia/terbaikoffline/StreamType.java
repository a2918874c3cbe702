/*
 * Tells live from on-demand playback; isLive is true only for LIVE, so STREAM counts as on-demand.
 */
package com.dralalia.terbaikoffline;

/**
 * How a track reaches the player: an on-demand stream (a bundled asset, a downloaded or a remote
 * file) or a live stream, which has no end and cannot be downloaded.
 */
public enum StreamType {
    STREAM,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
