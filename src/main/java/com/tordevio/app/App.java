/*
 * Creates the dependency graph from AppModule when the application starts, and serves inject calls
 * from it, so InjectingService subclasses get their fields filled; inject works only once onCreate
 * has run.
 */
package com.tordevio.app;

import android.app.Application;

import com.tordevio.sdk.util.inject.Injector;

import dagger.ObjectGraph;

/** Builds the object graph that the SDK's services are injected from. */
public class App extends Application implements Injector {
  private ObjectGraph mObjectGraph;

  @Override
  public void onCreate() {
    super.onCreate();
    mObjectGraph = ObjectGraph.create(new AppModule(this));
  }

  @Override
  public void inject(Object instance) {
    mObjectGraph.inject(instance);
  }
}
