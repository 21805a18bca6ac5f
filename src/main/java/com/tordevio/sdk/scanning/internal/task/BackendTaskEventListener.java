/*
 * The callbacks BackendTask.perform makes for one request: onBegin first, then either onComplete
 * with the parsed reply or onError.
 */
package com.tordevio.sdk.scanning.internal.task;

import org.json.JSONObject;

/** onBegin comes on the caller's thread, the others on the main thread. */
public interface BackendTaskEventListener {
  void onBegin(BackendTask task);

  void onUpdate(BackendTask task, int progress);

  void onComplete(BackendTask task, JSONObject resp);

  /**
   * authError is true when the backend answered 401 or 403.
   */
  void onError(BackendTask task, String error, boolean authError);
}
