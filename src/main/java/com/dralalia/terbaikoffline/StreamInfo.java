/*
 * Holds one parsed status page as immutable fields. StreamInfoTask fills it from the page's fields
 * in constructor order: status, current, unique, peak and max listeners, bitrate, song.
 */
package com.dralalia.terbaikoffline;

/**
 * A SHOUTcast server's status: online or not, listeners, bitrate and the song on air.
 */
final class StreamInfo {
    /**
     * All zeros with an empty song. Callers must compare with empty() by identity, because a
     * parsed page with the same values is a different object.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String currentSong;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String currentSong) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The shared value that stands for no stream data; compared by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return currentSong;
    }
}
