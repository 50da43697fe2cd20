/*
 * Checks the billing parameter builders and TimeoutCanceller using plain FutureTasks, with no
 * billing service involved.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingParamsTest {

    @Test
    public void paramsCarryTheirValueAndRejectAMissingOne() {
        assertEquals("t1", ConsumeParams.newBuilder().setPurchaseToken("t1").build().getPurchaseToken());
        assertEquals("inapp", ProductParams.newBuilder().setProductType("inapp").build().getProductType());
        // build() without its one required value throws IllegalArgumentException for both
        // builders.
        assertThrows(IllegalArgumentException.class, () -> ConsumeParams.newBuilder().build());
        assertThrows(IllegalArgumentException.class, () -> ProductParams.newBuilder().build());
    }

    @Test
    public void timeoutCancellerCancelsOnlyAPendingFutureThenRunsItsTask() {
        AtomicInteger timeouts = new AtomicInteger();
        // Never run, so it is still pending when the canceller fires.
        FutureTask<Void> pending = new FutureTask<>(() -> null);
        new TimeoutCanceller(pending, timeouts::incrementAndGet).run();
        assertTrue(pending.isCancelled());
        assertEquals(1, timeouts.get());

        FutureTask<Void> done = new FutureTask<>(() -> null);
        done.run();
        // done has already completed and pending is now cancelled, so neither canceller runs its
        // task and the counter stays at 1.
        new TimeoutCanceller(done, timeouts::incrementAndGet).run();
        new TimeoutCanceller(pending, timeouts::incrementAndGet).run();
        assertFalse(done.isCancelled());
        assertEquals(1, timeouts.get());
        // A null task with a pending future must not throw.
        new TimeoutCanceller(new FutureTask<>(() -> null), null).run();
    }
}
