package io.fabric.sdk.android.services.concurrency.n;

/**
 * A back-off: the delay before the next attempt, given how many retries have been made.
 */
public interface a_2 {
    long a(int retries);
}
