// Stand-in for the Novoda location library's locator factory.
package com.novoda.location;

public class LocatorFactory {

	public static Locator a() {
		return new Locator();
	}
}
