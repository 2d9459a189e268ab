package com.calvotro.popsmokesong.popsmoke;

import android.os.Binder;

/**
 * Binder that hands the bound service back to a client in the same process.
 */
public class AudioCacheServiceBinder<T> extends Binder {

    private final T service;

    public AudioCacheServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
