/*
 * Request codes come from one process-wide atomic counter that starts at 1 and counts up, so
 * callers on different threads get distinct values.
 */
package com.Music.CNCO.Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents of the same
 * intent do not replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
