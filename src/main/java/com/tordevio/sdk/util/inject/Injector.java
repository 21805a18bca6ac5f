/*
 * Lets SDK code reach the application's dependency graph by casting the Application object,
 * without knowing its concrete class.
 */
package com.tordevio.sdk.util.inject;

/** Implemented by the application: injects an object from its object graph. */
public interface Injector {
  void inject(Object instance);
}
