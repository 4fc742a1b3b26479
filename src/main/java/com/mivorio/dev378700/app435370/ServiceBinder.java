/*
 * Wraps a service in a Binder for in-process binding. Clients call serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.mivorio.dev378700.app435370;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound local service to its clients; weak, so a leaked connection keeps no service. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
