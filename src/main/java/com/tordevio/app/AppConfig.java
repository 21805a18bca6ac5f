package com.tordevio.app;

import android.content.Context;

import com.tordevio.sdk.util.IConfig;

/** Reads the settings from the app's resources. */
public class AppConfig implements IConfig {
  private final Context mContext;

  public AppConfig(Context context) {
    mContext = context;
  }

  @Override
  public String getBackendUrl() {
    return mContext.getString(R.string.backend_url);
  }
}
