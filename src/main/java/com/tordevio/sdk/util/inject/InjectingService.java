/*
 * A subclass's injected fields are ready only after super.onCreate returns, and the application
 * must implement Injector or the cast fails.
 */
package com.tordevio.sdk.util.inject;

import android.app.Service;

/** A Service whose @Inject fields are filled from the application's object graph in onCreate. */
public abstract class InjectingService extends Service {
  @Override
  public void onCreate() {
    super.onCreate();
    ((Injector) getApplication()).inject(this);
  }
}
