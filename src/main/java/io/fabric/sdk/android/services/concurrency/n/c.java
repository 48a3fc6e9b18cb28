package io.fabric.sdk.android.services.concurrency.n;

/**
 * Example: delay 1000, multiplier 2, retries 3 gives 8000; fractions are truncated.
 */
public class c implements a_2 {
    private final long a;
    private final int b;

    public c(long initialDelay, int multiplier) {
        this.a = initialDelay;
        this.b = multiplier;
    }

    // Delay grows exponentially with the number of retries
    @Override
    public long a(int retries) {
        return (long) (this.a * Math.pow(this.b, retries));
    }
}
