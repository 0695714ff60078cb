/*
 * Orders GeoLocation values by straight-line distance in metres from a reference point given at
 * construction, for javolution collections that take a FastComparator. Locations with a zero
 * coordinate count as very far away, and two points that are both 2 km or more away compare as
 * equal.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.comparators;

import android.location.Location;

import javolution.util.FastComparator;

import lt.velsanix.android.util.geo.Geo;

public class LocationsComparator extends FastComparator<Geo.GeoLocation> {

	private double latitude = 0.0, longitude = 0.0;

	public LocationsComparator(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}

	@Override
	public boolean areEqual(Geo.GeoLocation o1, Geo.GeoLocation o2) {
		return false;
	}

	@Override
	public int compare(Geo.GeoLocation o1, Geo.GeoLocation o2) {
		int result = 0;
		// A reference point with either coordinate at 0.0 is treated as unset, so every pair
		// compares equal.
		if (latitude != 0.0 && longitude != 0.0) {
			float[] results1 = new float[1];
			// Integer.MAX_VALUE stays as the distance of a location with a zero coordinate, which
			// places it after any real point closer than 2 km.
			results1[0] = Integer.MAX_VALUE;
			float[] results2 = new float[1];
			results2[0] = Integer.MAX_VALUE;
			if (o1.latitude != 0.0 && o1.longitude != 0.0) {
				Location.distanceBetween(o1.latitude, o1.longitude, latitude, longitude, results1);
			}
			if (o2.latitude != 0.0 && o2.longitude != 0.0) {
				Location.distanceBetween(o2.latitude, o2.longitude, latitude, longitude, results2);
			}
			float diff = results1[0] - results2[0];
			if (results1[0] >= 2000 && results2[0] >= 2000) {
				result = 0;
			} else {
				// The int cast truncates toward zero, so distances less than one metre apart tie;
				// e.g. 1500.7 minus 1200.2 gives 300.
				result = (int) diff;
			}
		}
		return result;
	}

	@Override
	public int hashCodeOf(Geo.GeoLocation object) {
		return 0;
	}
}
