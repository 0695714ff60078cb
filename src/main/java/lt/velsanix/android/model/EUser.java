/*
 * Holds a user's phone and pin, which are fixed at construction, plus mutable names, email, and
 * social login ids and tokens. A user is built either from explicit values or from an org.json
 * object. Only the JSON path derives hasPin from the pin itself.
 */
package lt.velsanix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EUser {

	private final String phone;
	private final String pin;
	private String firstName;
	private String lastName;
	private String email;
	private String facebookId;
	private String facebookToken;
	private String googleId;
	private String googleToken;
	/**
	 * False after the explicit-value constructors whatever the pin; only the JSON constructor or
	 * setHasPin can make it true.
	 */
	private boolean hasPin;

	public EUser(String phone, String pin) {
		this(phone, pin, null, null, null, null, null, null, null);
	}

	public EUser(String phone, String pin, String firstName, String lastName, String email, String facebookId,
			String facebookToken, String googleId, String googleToken) {

		this.phone = phone;
		this.pin = pin;
		this.hasPin = false;

		setFirstName(firstName);
		setLastName(lastName);
		setEmail(email);
		setFacebookId(facebookId);
		setFacebookToken(facebookToken);
		setGoogleId(googleId);
		setGoogleToken(googleToken);
	}

	/**
	 * Each key is read on its own, so a missing key, or one whose getString throws JSONException,
	 * leaves just that field null. A null json gives a user with every field null and hasPin
	 * false.
	 */
	public EUser(JSONObject json) {
		String firstName = null;
		String lastName = null;
		String email = null;
		String facebookId = null;
		String facebookToken = null;
		String googleId = null;
		String googleToken = null;
		String phone = null;
		String pin = null;
		if (json != null) {
			if (json.has("firstName")) {
				try {
					firstName = json.getString("firstName");
					setFirstName(firstName);
				} catch (JSONException jsone) {
				}
			}
			if (json.has("lastName")) {
				try {
					lastName = json.getString("lastName");
					setLastName(lastName);
				} catch (JSONException jsone) {
				}
			}
			if (json.has("email")) {
				try {
					email = json.getString("email");
					setEmail(email);
				} catch (JSONException jsone) {
				}
			}
			// The Facebook id is read from the key spelled facebokId exactly.
			if (json.has("facebokId")) {
				try {
					facebookId = json.getString("facebokId");
					setFacebookId(facebookId);
				} catch (JSONException jsone) {
				}
			}
			if (json.has("facebookToken")) {
				try {
					facebookToken = json.getString("facebookToken");
					setFacebookToken(facebookToken);
				} catch (JSONException jsone) {
				}
			}
			if (json.has("googleId")) {
				try {
					googleId = json.getString("googleId");
					setGoogleId(googleId);
				} catch (JSONException jsone) {
				}
			}
			if (json.has("googleToken")) {
				try {
					googleToken = json.getString("googleToken");
					setGoogleToken(googleToken);
				} catch (JSONException jsone) {
				}
			}
			// phone and pin are collected in locals because those fields are final and can be
			// assigned only once, at the end.
			if (json.has("phone")) {
				try {
					phone = json.getString("phone");
				} catch (JSONException jsone) {
				}
			}
			if (json.has("pin")) {
				try {
					pin = json.getString("pin");
				} catch (JSONException jsone) {
				}
			}
		}
		// For example, pin "1234" gives hasPin true, while an empty or missing pin gives false.
		this.hasPin = pin != null && pin.length() > 0;
		this.pin = pin;
		this.phone = phone;
	}

	public String getEmail() {
		return this.email;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getPin() {
		return this.pin;
	}

	/**
	 * Each setter returns the value it stored, unchanged.
	 */
	public String setEmail(String email) {
		this.email = email;
		return email;
	}

	public String setFacebookId(String facebookId) {
		this.facebookId = facebookId;
		return facebookId;
	}

	public String setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
		return facebookToken;
	}

	public String setFirstName(String firstName) {
		this.firstName = firstName;
		return firstName;
	}

	public String setGoogleId(String googleId) {
		this.googleId = googleId;
		return googleId;
	}

	public String setGoogleToken(String googleToken) {
		this.googleToken = googleToken;
		return googleToken;
	}

	public String setLastName(String lastName) {
		this.lastName = lastName;
		return lastName;
	}

	/**
	 * Overrides hasPin regardless of the pin held.
	 */
	public void setHasPin(boolean b) {
		hasPin = b;
	}

}
