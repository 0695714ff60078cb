// Stand-in for the map navigator: a straight-line route between two points, drawn on the map.
package com.tyczj.mapnavigator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

public class Navigator {

	public interface OnPathSetListener {
		void onPathSetListener(Directions directions);
	}

	/** Speed the duration is reckoned at: 30 km/h, in metres per second. */
	private static final double SPEED = 30000.0 / 3600.0;
	private static final double EARTH_RADIUS = 6371000.0;

	private final GoogleMap map;
	private final LatLng start;
	private final LatLng end;
	private final ArrayList<Polyline> pathLines = new ArrayList<Polyline>();
	private int pathColor = 0xff0000ff;
	private int borderColor;
	private float lineWidth = 10f;
	private OnPathSetListener listener;

	/** Language and country only matter to a road route service, so a straight line ignores them. */
	public Navigator(GoogleMap map, LatLng start, LatLng end, String language, String country) {
		this.map = map;
		this.start = start;
		this.end = end;
	}

	/** Colours of the route and of two alternatives; a straight line has no alternatives. */
	public void setPathColor(int first, int second, int third) {
		pathColor = first;
	}

	/** Colours of the route's border and of two alternatives' borders; 0 draws no border. */
	public void setPathBorderColor(int first, int second, int third) {
		borderColor = first;
	}

	public void setPathLineWidth(float width) {
		lineWidth = width;
	}

	public void setOnPathSetListener(OnPathSetListener listener) {
		this.listener = listener;
	}

	/** The lines drawn for the route, so they can be removed. */
	public ArrayList<Polyline> getPathLines() {
		return pathLines;
	}

	/** Draws the route and reports it to the listener on the main thread, after the caller returns. */
	public void findDirections(boolean alternatives, final boolean logging) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Directions directions = new Directions(routeJson());
				if (logging)
					Log.d("Navigator", "route " + directions.getFullDirectionsResponse());
				if (borderColor != 0)
					pathLines.add(map.addPolyline(new PolylineOptions().add(start, end).color(borderColor).width(lineWidth + 4)));
				pathLines.add(map.addPolyline(new PolylineOptions().add(start, end).color(pathColor).width(lineWidth)));
				if (listener != null)
					listener.onPathSetListener(directions);
			}
		});
	}

	private String routeJson() {
		double distance = greatCircle(start, end);
		JsonObject json = new JsonObject();
		json.addProperty("distanceMeters", (int) Math.round(distance));
		json.addProperty("durationSeconds", (int) Math.round(distance / SPEED));
		json.addProperty("polyline", String.format(Locale.ROOT, "%.6f,%.6f;%.6f,%.6f", start.latitude, start.longitude, end.latitude, end.longitude));
		return json.toString();
	}

	/** Metres along the earth's surface between two points. */
	private static double greatCircle(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
