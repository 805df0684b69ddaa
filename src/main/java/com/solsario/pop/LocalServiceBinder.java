/*
 * Lets a client bound in the same process reach the service object itself: getService returns the
 * service the constructor stored.
 */
package com.solsario.pop;

import android.os.Binder;

/**
 * The Binder a local service hands to its clients; it hands back the service itself.
 */
public class LocalServiceBinder<S> extends Binder {

    private final S service;

    public LocalServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return this.service;
    }
}
