/*
 * Gives the backend base URL that every request path is appended to.
 */
package com.tordevio.sdk.util;

public interface IConfig {
  /** The backend's base URL, without a trailing slash. */
  String getBackendUrl();
}
