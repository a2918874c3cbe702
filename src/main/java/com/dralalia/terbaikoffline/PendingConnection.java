package com.dralalia.terbaikoffline;

/**
 * A cache request that waits for the cache service connection; a lost connection drops it.
 */
final class PendingConnection {
}
