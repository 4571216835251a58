package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to the screens of this process; the weak reference lets the service go
 * when it is destroyed while a screen still holds the binder.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
