/*
 * Computes retry delays as initialDelay times multiplier raised to the retry count. The arithmetic
 * runs in double and is cast back to long.
 */
package io.fabric.sdk.android.services.concurrency.internal;

/**
 * Example: delay 1000, multiplier 2, retries 3 gives 8000; fractions are truncated.
 */
public class ExponentialBackoff implements Backoff {
    private final long initialDelay;
    private final int multiplier;

    public ExponentialBackoff(long initialDelay, int multiplier) {
        this.initialDelay = initialDelay;
        this.multiplier = multiplier;
    }

    // Delay grows exponentially with the number of retries
    @Override
    public long getDelayMillis(int retries) {
        // Math.pow works in doubles, so very large results lose precision, and the cast clamps
        // anything beyond Long.MAX_VALUE. A negative retry count gives a fraction of the initial
        // delay.
        return (long) (this.initialDelay * Math.pow(this.multiplier, retries));
    }
}
