/*
 * Counts from 1 in a process-wide AtomicInteger, so concurrent calls get different codes; a new
 * process starts again at 1.
 */
package com.dralalia.terbaikoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents that differ only in their extras
 * do not replace each other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
