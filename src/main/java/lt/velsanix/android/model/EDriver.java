/*
 * Holds one driver's position, heading and selected flag, read from a JSON object in an estimate
 * response. Each field is a boxed type, so null marks a value that was absent or could not be
 * read.
 */
package lt.velsanix.android.model;

import org.json.JSONObject;

public class EDriver {

	private String id;
	private Double latitude;
	private Double longitude;
	private Integer direction;
	private Boolean selected;

	public EDriver(JSONObject json){
		parse(json);
	}

	private void parse(JSONObject json){
		// All fields are reset first, so a null json gives a driver with every field null.
		setId(null);
		setLatitude(null);
		setLongitude(null);
		setDirection(null);
		setSelected(null);
		if(json != null){
			// Each key is read on its own. A value that fails to convert leaves just that field
			// null, and the remaining keys still parse.
			if(json.has("ID")){
				try {
					setId(json.getString("ID"));
				} catch (Exception e) {

				}
			}
			if(json.has("Latitude")){
				try {
					setLatitude(json.getDouble("Latitude"));
				} catch (Exception e) {

				}
			}
			if(json.has("Longitude")){
				try {
					setLongitude(json.getDouble("Longitude"));
				} catch (Exception e) {

				}
			}
			if(json.has("Direction")){
				try {
					setDirection(json.getInt("Direction"));
				} catch (Exception e) {

				}
			}
			if(json.has("IsSelected")){
				try {
					setSelected(json.getBoolean("IsSelected"));
				} catch (Exception e) {

				}
			}
		}
	}

	public Integer getDirection() {
		return direction;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns null when IsSelected was missing or unreadable, so unboxing the result directly can
	 * throw.
	 */
	public Boolean isSelected() {
		return selected;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
