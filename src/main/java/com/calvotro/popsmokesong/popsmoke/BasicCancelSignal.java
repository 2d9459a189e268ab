package com.calvotro.popsmokesong.popsmoke;

/**
 * Cancel signal held in a volatile flag, so a cancel on the main thread is seen by the worker.
 */
public class BasicCancelSignal implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
