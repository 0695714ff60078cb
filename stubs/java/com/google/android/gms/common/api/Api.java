// Stand-in for Play services' Api: names a service a GoogleApiClient can use, with options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
