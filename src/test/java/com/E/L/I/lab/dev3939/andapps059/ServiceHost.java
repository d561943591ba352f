package com.E.L.I.lab.dev3939.andapps059;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for services under Robolectric, which neither creates a service that is
 * bound nor delivers the intents that are started: one instance of each service, AudioService's
 * binder handed to bindService, and the started intents delivered to them.
 */
final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	ServiceHost() {
		// The screens bind AudioService alone
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				get(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	<T extends Service> T get(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/** Delivers the started intents, waiting for the services' worker threads, for up to the given time. */
	void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				get(type).onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	void destroy() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
	}
}
