/*
 * Bind result for services in the same process: clients call serviceRef.get() and must handle null
 * once the service has been garbage collected.
 */
package com.privinor.hiphoprapmusic;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands to its clients on bind. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
