/*
 * Binder handed to bound clients that holds its service only through a WeakReference, so get() can
 * return null.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.os.Binder;

import java.lang.ref.WeakReference;

class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
