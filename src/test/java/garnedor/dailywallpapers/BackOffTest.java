/*
 * Plain unit tests of ExponentialBackoff's arithmetic: exact powers, and truncation of a
 * fractional delay.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;

import io.fabric.sdk.android.services.concurrency.internal.Backoff;
import io.fabric.sdk.android.services.concurrency.internal.ExponentialBackoff;

import org.junit.Test;

public class BackOffTest {

    @Test
    public void delayGrowsExponentiallyWithTheRetries() {
        Backoff backOff = new ExponentialBackoff(1000, 2);
        assertEquals(1000, backOff.getDelayMillis(0));
        assertEquals(8000, backOff.getDelayMillis(3));
    }

    @Test
    public void fractionsAreTruncated() {
        // With multiplier 3 and retries -1, the delay is 1000 / 3 = 333.33, which the cast
        // truncates to 333.
        assertEquals(333, new ExponentialBackoff(1000, 3).getDelayMillis(-1));
    }
}
