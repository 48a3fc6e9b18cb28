/*
 * Defines how long to wait before the next attempt, given the number of retries so far.
 */
package io.fabric.sdk.android.services.concurrency.internal;

/**
 * A back-off: the delay before the next attempt, given how many retries have been made.
 */
public interface Backoff {
    long getDelayMillis(int retries);
}
