// Stand-in for the map navigator's route answer: {"distanceMeters":int,"durationSeconds":int,"polyline":"lat,lon;lat,lon"}.
package com.tyczj.mapnavigator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Directions {

	private final String fullDirectionsResponse;
	private int distanceInMeters;
	private int durationInSeconds;
	private String routePolyline;

	/** Reads the route service's JSON; null or unreadable text gives an empty route. */
	public Directions(String rawJson) {
		fullDirectionsResponse = rawJson;
		if (rawJson == null || rawJson.trim().length() == 0)
			return;
		try {
			JsonObject json = JsonParser.parseString(rawJson).getAsJsonObject();
			distanceInMeters = json.has("distanceMeters") ? json.get("distanceMeters").getAsInt() : 0;
			durationInSeconds = json.has("durationSeconds") ? json.get("durationSeconds").getAsInt() : 0;
			JsonElement polyline = json.get("polyline");
			routePolyline = polyline != null && !polyline.isJsonNull() ? polyline.getAsString() : null;
		} catch (RuntimeException ex) {
			distanceInMeters = 0;
			durationInSeconds = 0;
			routePolyline = null;
		}
	}

	/** The JSON text this route was read from. */
	public String getFullDirectionsResponse() {
		return fullDirectionsResponse;
	}

	public int getDistanceInMeters() {
		return distanceInMeters;
	}

	public void setDistanceInMeters(int distanceInMeters) {
		this.distanceInMeters = distanceInMeters;
	}

	public int getDurationInSeconds() {
		return durationInSeconds;
	}

	public void setDurationInSeconds(int durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}

	/** Points as "lat,lon;lat,lon". */
	public String getRoutePolyline() {
		return routePolyline;
	}

	public void setRoutePolyline(String routePolyline) {
		this.routePolyline = routePolyline;
	}

	@Override
	public String toString() {
		return "Directions{distanceInMeters=" + distanceInMeters + ", durationInSeconds=" + durationInSeconds + ", routePolyline=" + routePolyline + "}";
	}
}
