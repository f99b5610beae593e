/*
 * The binder holds only a weak reference, so keeping the binder does not keep the service alive,
 * and get() may return null.
 */
package com.Music.CNCO.Offline;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client a reference to its service.
 */
public class ServiceBinder<T> extends Binder {
    public final Reference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
