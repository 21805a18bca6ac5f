package com.tordevio.sdk.util;

/** Settings the SDK reads. */
public interface IConfig {
  /** The backend's base URL, without a trailing slash. */
  String getBackendUrl();
}
