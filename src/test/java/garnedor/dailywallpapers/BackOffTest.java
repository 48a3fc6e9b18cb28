package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;

import io.fabric.sdk.android.services.concurrency.n.a_2;
import io.fabric.sdk.android.services.concurrency.n.c;

import org.junit.Test;

public class BackOffTest {

    @Test
    public void delayGrowsExponentiallyWithTheRetries() {
        a_2 backOff = new c(1000, 2);
        assertEquals(1000, backOff.a(0));
        assertEquals(8000, backOff.a(3));
    }

    @Test
    public void fractionsAreTruncated() {
        assertEquals(333, new c(1000, 3).a(-1));
    }
}
