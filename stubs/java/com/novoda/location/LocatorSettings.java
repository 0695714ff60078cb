// Stand-in for the Novoda location library's locator settings.
package com.novoda.location;

public class LocatorSettings {

	final String action;
	long updatesInterval;
	float updatesDistance;

	/** @param action the broadcast action sent with every fresh fix */
	public LocatorSettings(String action) {
		this.action = action;
	}

	/** Least time between updates, in milliseconds. */
	public void g(long interval) {
		updatesInterval = interval;
	}

	/** Least distance between updates, in metres. */
	public void f(float distance) {
		updatesDistance = distance;
	}
}
