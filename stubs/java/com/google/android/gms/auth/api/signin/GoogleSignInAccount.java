// Stand-in for Play services' GoogleSignInAccount: a signed-in Google user (never made here: no account).
package com.google.android.gms.auth.api.signin;

/**
 * Only four values; the Play services class also gives a photo URL.
 */
public final class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }
}
