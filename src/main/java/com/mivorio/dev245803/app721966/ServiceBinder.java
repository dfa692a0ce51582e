package com.mivorio.dev245803.app721966;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service only weakly, so a bound
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
