/*
 * Holds the signed-in user's name and sign-in token, which never change, and the backend token,
 * which starts null and is set once AuthManager's request succeeds or SessionManager reloads it.
 */
package com.tordevio.sdk.auth;

/** The signed-in user, handed in by the app's sign-in, and the backend token once it is had. */
public class Authentication {
  private final String mUsername;
  private final String mToken;
  private String mDriveAxleToken;

  public Authentication(String username, String token) {
    mUsername = username;
    mToken = token;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getToken() {
    return mToken;
  }

  public String getDriveAxleToken() {
    return mDriveAxleToken;
  }

  public void setDriveAxleToken(String driveAxleToken) {
    mDriveAxleToken = driveAxleToken;
  }

  /**
   * True as soon as any backend token is set, whether or not the backend still accepts it.
   */
  public boolean isDriveAxleAuthenticated() {
    return mDriveAxleToken != null;
  }
}
