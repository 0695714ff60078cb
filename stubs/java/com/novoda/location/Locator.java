// Stand-in for the Novoda location library's Locator, on Android's LocationManager.
package com.novoda.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.novoda.location.exception.NoProviderAvailable;

public class Locator implements LocationListener {

	/** Extra of the broadcast Intent holding the fresh Location. */
	public static final String EXTRA_LOCATION = "location";

	private Context context;
	private LocatorSettings settings;
	private LocationManager manager;
	private Location location;
	private boolean running;

	Locator() {
	}

	/** Keeps the context and settings; nothing is requested until e(). */
	public void d(Context context, LocatorSettings settings) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.settings = settings;
		this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts updates from every enabled provider. */
	public synchronized void e() throws NoProviderAvailable {
		if (manager == null)
			throw new NoProviderAvailable("Locator has no context");
		if (running)
			return;
		int started = 0;
		for (String provider : manager.getProviders(true)) {
			// The passive provider repeats the fixes asked of the others
			if (LocationManager.PASSIVE_PROVIDER.equals(provider))
				continue;
			try {
				manager.requestLocationUpdates(provider, settings.updatesInterval, settings.updatesDistance, this, Looper.getMainLooper());
				started++;
			} catch (SecurityException | IllegalArgumentException ex) {
				// no permission for this provider, or it went away: try the next one
			}
		}
		if (started == 0)
			throw new NoProviderAvailable("No location provider is enabled and permitted");
		running = true;
	}

	/** Stops the updates. */
	public synchronized void c() {
		if (manager != null)
			manager.removeUpdates(this);
		running = false;
	}

	/** The last fix, or the newest last-known fix of the providers when none came yet. */
	public synchronized Location getLocation() {
		if (location == null && manager != null) {
			for (String provider : manager.getProviders(true)) {
				try {
					Location known = manager.getLastKnownLocation(provider);
					if (known != null && (location == null || known.getTime() > location.getTime()))
						location = known;
				} catch (SecurityException ex) {
					// not permitted: no last-known fix from it
				}
			}
		}
		return location;
	}

	@Override
	public void onLocationChanged(Location fix) {
		synchronized (this) {
			location = fix;
		}
		Intent intent = new Intent(settings.action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_LOCATION, fix);
		context.sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
