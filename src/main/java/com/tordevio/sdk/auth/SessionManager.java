/*
 * Saves and restores one Authentication in a private preferences file named "session", under the
 * keys username, token and drive_axle_token.
 */
package com.tordevio.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the session in SharedPreferences, so that a restarted service finds it. */
public class SessionManager {
  private final SharedPreferences mPreferences;

  public SessionManager(Context context) {
    mPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  /** The session, or null when nobody is signed in. */
  public Authentication getAuthentication() {
    String username = mPreferences.getString("username", null);
    // The username alone marks a stored session; a missing sign-in token comes back as null.
    if (username == null) {
      return null;
    }
    Authentication authentication = new Authentication(username, mPreferences.getString("token", null));
    // May be null, which leaves isDriveAxleAuthenticated false.
    authentication.setDriveAxleToken(mPreferences.getString("drive_axle_token", null));
    return authentication;
  }

  public void setAuthentication(Authentication authentication) {
    // commit writes synchronously, so the session is on disk before this method returns.
    mPreferences.edit()
        .putString("username", authentication.getUsername())
        .putString("token", authentication.getToken())
        .putString("drive_axle_token", authentication.getDriveAxleToken())
        .commit();
  }
}
