/*
 * Orders search list entries by the distance of their GeoLocation payload from a reference point,
 * returning only -1, 0 or 1. Entries whose payload is null or not a GeoLocation compare as equal.
 * So do all pairs when the reference point has a zero coordinate, and any pair whose comparison
 * throws. Unlike the plain location comparator, there is no 2 km cutoff, so every distance is
 * ranked.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.comparators;

import android.location.Location;

import javolution.util.FastComparator;

import lt.velsanix.android.ui.adapter.SearchListAdapter;
import lt.velsanix.android.util.geo.Geo;

public class LocationsComparatorSecondary extends FastComparator<SearchListAdapter.SearchListAdapterEntry> {

	private double latitude = 0.0, longitude = 0.0;

	public LocationsComparatorSecondary(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}

	@Override
	public boolean areEqual(SearchListAdapter.SearchListAdapterEntry o1, SearchListAdapter.SearchListAdapterEntry o2) {
		return false;
	}

	/**
	 * Returns -1 when o1 is strictly closer to the reference point, 1 when o2 is strictly closer,
	 * and 0 otherwise.
	 */
	@Override
	public int compare(SearchListAdapter.SearchListAdapterEntry o1, SearchListAdapter.SearchListAdapterEntry o2) {
		int result = 0;
		try {
			if (o1.payload != null && o2.payload != null) {
				if (o1.payload instanceof Geo.GeoLocation && o2.payload instanceof Geo.GeoLocation) {
					Geo.GeoLocation l1 = (Geo.GeoLocation) o1.payload;
					Geo.GeoLocation l2 = (Geo.GeoLocation) o2.payload;
					// A zero coordinate marks the reference point as unset, leaving the result at
					// 0.
					if (latitude != 0.0 && longitude != 0.0) {
						float[] results1 = new float[1];
						// A payload with a zero coordinate keeps Integer.MAX_VALUE as its
						// distance, so it sorts after any real point, and two such payloads tie.
						results1[0] = Integer.MAX_VALUE;
						float[] results2 = new float[1];
						results2[0] = Integer.MAX_VALUE;
						if (l1.latitude != 0.0 && l1.longitude != 0.0) {
							Location.distanceBetween(l1.latitude, l1.longitude, latitude, longitude, results1);
						}
						if (l2.latitude != 0.0 && l2.longitude != 0.0) {
							Location.distanceBetween(l2.latitude, l2.longitude, latitude, longitude, results2);
						}
						if (results1[0] < results2[0]) {
							result = -1;
						} else if (results1[0] > results2[0]) {
							result = 1;
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

	@Override
	public int hashCodeOf(SearchListAdapter.SearchListAdapterEntry object) {
		return 0;
	}
}
