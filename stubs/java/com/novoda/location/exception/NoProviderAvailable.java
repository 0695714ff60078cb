// Stand-in for the Novoda location library's "no location provider" exception.
package com.novoda.location.exception;

public class NoProviderAvailable extends Exception {

	public NoProviderAvailable(String message) {
		super(message);
	}
}
