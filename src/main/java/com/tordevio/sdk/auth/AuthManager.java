/*
 * Trades the app's sign-in credentials for a backend token: posts them with Volley, stores the
 * returned token in the Authentication, saves it through SessionManager and announces it on the
 * EventBus. Results arrive asynchronously in Volley's listeners, and failures are only logged.
 */
package com.tordevio.sdk.auth;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordevio.sdk.auth.event.DriveAxleAuthSucceededEvent;
import com.tordevio.sdk.util.IConfig;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {
  private static final String LOG_TAG = AuthManager.class.getCanonicalName();

  private final IConfig mConfig;
  private final RequestQueue mRequestQueue;
  private final SessionManager mSessionManager;
  private final EventBus mEventBus;

  public AuthManager(IConfig config, RequestQueue requestQueue, SessionManager sessionManager, EventBus eventBus) {
    mConfig = config;
    mRequestQueue = requestQueue;
    mSessionManager = sessionManager;
    mEventBus = eventBus;
  }

  /** Gets a backend token for the session's user, saves it and posts DriveAxleAuthSucceededEvent. */
  public void authenticateDriveAxle(final Authentication authentication) {
    // A null session is ignored, with no request and no log.
    if (authentication == null) {
      return;
    }
    Map<String, String> credentials = new HashMap<>();
    credentials.put("username", authentication.getUsername());
    credentials.put("token", authentication.getToken());
    // The body is {"username": ..., "token": ...}, posted to the configured base URL plus "/auth".
    mRequestQueue.add(new JsonObjectRequest(Request.Method.POST, mConfig.getBackendUrl() + "/auth", new JSONObject(credentials),
        response -> {
          try {
            // The reply must carry a string "token"; without one nothing is saved and no event is
            // posted.
            authentication.setDriveAxleToken(response.getString("token"));
          } catch (JSONException e) {
            Log.e(LOG_TAG, "No token in the answer", e);
            return;
          }
          // Saved before the event is posted, so subscribers that read the session already find
          // the backend token.
          mSessionManager.setAuthentication(authentication);
          mEventBus.post(new DriveAxleAuthSucceededEvent());
        },
        error -> Log.e(LOG_TAG, "Authentication failed", error)));
  }
}
