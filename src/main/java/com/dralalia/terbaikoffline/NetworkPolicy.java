/*
 * Both checks return true unconditionally, so callers are always allowed mobile caching and
 * automatic downloads.
 */
package com.dralalia.terbaikoffline;

/**
 * The app's rules for the download cache: downloaded tracks are kept, and queued downloads
 * resume on their own.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isCacheOnMobileAllowed() {
        return true;
    }

    static boolean isAutoDownloadAllowed() {
        return true;
    }
}
