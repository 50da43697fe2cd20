/*
 * Runnable meant to fire after a delay. If the wrapped Future has not finished, it cancels the
 * Future with interruption, logs a warning and then runs the optional timeout callback. A Future
 * that has already completed is left untouched and the callback is skipped.
 */
package app.billing;

import app.permission.Logger;

import java.util.concurrent.Future;

public final class TimeoutCanceller implements Runnable {

    public final Future future;
    public final Runnable timeoutTask;

    public TimeoutCanceller(Future future, Runnable timeoutTask) {
        this.future = future;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public final void run() {
        Future future = this.future;
        Runnable runnable = this.timeoutTask;
        if (!future.isDone() && !future.isCancelled()) {
            future.cancel(true);
            Logger.warn("BillingClient", "Async task is taking too long, cancel it!", null);
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
