package com.tordevio.sdk.scanning.internal.task;

import org.json.JSONObject;

/** Hears a BackendTask's progress; the callbacks come on the main thread, onBegin on the caller's. */
public interface BackendTaskEventListener {
  void onBegin(BackendTask task);

  void onUpdate(BackendTask task, int progress);

  void onComplete(BackendTask task, JSONObject resp);

  void onError(BackendTask task, String error, boolean authError);
}
