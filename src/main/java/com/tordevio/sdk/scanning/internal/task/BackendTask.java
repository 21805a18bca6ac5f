/*
 * Subclasses choose the path and, optionally, the body and its content type. perform reports
 * onBegin at once and queues the request; on a reply it runs onSuccess before the listener's
 * onComplete, and on failure it reports onError with the HTTP status.
 */
package com.tordevio.sdk.scanning.internal.task;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.IConfig;

import java.util.Collections;
import java.util.Map;

/** One POST to the backend for a document, with the session's backend token. */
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

  /**
   * Appended directly to the base URL, so it starts with "/".
   */
  protected abstract String getPath();

  /** The request body, or null; runs on Volley's network thread, where an exception becomes onError. */
  protected byte[] getBody() {
    return null;
  }

  protected String getBodyContentType() {
    return "application/json; charset=utf-8";
  }

  /** Runs before the listener's onComplete. */
  protected void onSuccess() {
  }

  public void perform(final BackendTaskEventListener listener) {
    listener.onBegin(this);
    // The null JSON body only selects a constructor; the overrides below supply the real body and
    // content type.
    mRequestQueue.add(new JsonObjectRequest(Request.Method.POST, mConfig.getBackendUrl() + getPath(), (String) null,
        response -> {
          // Runs first, so any state it writes, such as a page's uploaded flag, is in place when
          // the listener looks for the next step.
          onSuccess();
          listener.onComplete(this, response);
        },
        error -> {
          // 0 means no HTTP reply arrived at all, as with a timeout or a refused connection.
          int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
          // Only 401 and 403 count as auth errors; a 500 gives a message ending in "(HTTP 500)"
          // and false.
          listener.onError(this, error + " (HTTP " + status + ")", status == 401 || status == 403);
        }) {
      @Override
      public Map<String, String> getHeaders() {
        // The header reads "Token " followed by the session's backend token, read each time Volley
        // asks for headers.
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
}
