/*
 * Lets a same-process client cast the IBinder from onServiceConnected and call getService to reach
 * the service object directly.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.os.Binder;

/**
 * Binder for a service bound from the same process: it hands the service itself back.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
