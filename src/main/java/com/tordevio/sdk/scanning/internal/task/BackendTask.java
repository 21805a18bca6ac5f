package com.tordevio.sdk.scanning.internal.task;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.IConfig;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/** One POST to the backend for a document, sent on the Volley queue with the session's backend token. */
public abstract class BackendTask {
  protected final Document mDocument;
  private final Authentication mAuthentication;
  private final IConfig mConfig;
  private final RequestQueue mRequestQueue;

  protected BackendTask(Document document, Authentication authentication, IConfig config, RequestQueue requestQueue) {
    mDocument = document;
    mAuthentication = authentication;
    mConfig = config;
    mRequestQueue = requestQueue;
  }

  /** The path below the backend's URL. */
  protected abstract String getPath();

  /** The request body, or null for none. Runs on Volley's network thread. */
  protected byte[] getBody() {
    return null;
  }

  protected String getBodyContentType() {
    return "application/json; charset=utf-8";
  }

  /** Runs on success, before the listener's onComplete. */
  protected void onSuccess() {
  }

  public void perform(final BackendTaskEventListener listener) {
    listener.onBegin(this);
    mRequestQueue.add(new JsonObjectRequest(Request.Method.POST, mConfig.getBackendUrl() + getPath(), (String) null,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            onSuccess();
            listener.onComplete(BackendTask.this, response);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
            listener.onError(BackendTask.this, error.toString() + " (HTTP " + status + ")", status == 401 || status == 403);
          }
        }) {
      @Override
      public Map<String, String> getHeaders() {
        return Collections.singletonMap("Authorization", "Token " + mAuthentication.getDriveAxleToken());
      }

      @Override
      public String getBodyContentType() {
        return BackendTask.this.getBodyContentType();
      }

      @Override
      public byte[] getBody() {
        return BackendTask.this.getBody();
      }
    });
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + getPath();
  }
}
