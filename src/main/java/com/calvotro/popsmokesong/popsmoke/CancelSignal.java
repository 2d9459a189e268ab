package com.calvotro.popsmokesong.popsmoke;

/**
 * A flag that one thread raises to stop work running on another.
 */
public interface CancelSignal {

    void cancel();

    boolean isCancelled();
}
