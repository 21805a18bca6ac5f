/*
 * Supplies the singletons that the SDK's services are built with: configuration read from
 * resources, the stored session, the authenticator, the document database, a Volley queue and the
 * default EventBus. AuthManager is wired from the other providers, so it shares the same queue,
 * session store and bus as everything injected from this graph.
 */
package com.tordevio.app;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.IConfig;

import dagger.Module;
import dagger.Provides;

import de.greenrobot.event.EventBus;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Dagger 1 injects only the classes listed here; UploadService is the one entry point.
 */
@Module(injects = UploadService.class)
public class AppModule {
  private final Context mContext;

  public AppModule(Context context) {
    mContext = context;
  }

  @Provides @Singleton IConfig provideConfig() {
    // The lambda reads the string resource on every call, so this IConfig keeps no value of its
    // own.
    return () -> mContext.getString(R.string.backend_url);
  }

  @Provides @Singleton SessionManager provideSessionManager() {
    return new SessionManager(mContext);
  }

  @Provides @Singleton AuthManager provideAuthManager(IConfig config, RequestQueue requestQueue, SessionManager sessionManager, EventBus eventBus) {
    return new AuthManager(config, requestQueue, sessionManager, eventBus);
  }

  @Provides @Singleton DocumentManager provideDocumentManager() {
    return new DocumentManager(mContext);
  }

  @Provides @Singleton RequestQueue provideRequestQueue() {
    return Volley.newRequestQueue(mContext);
  }

  @Provides @Singleton EventBus provideEventBus() {
    // The process-wide default bus, so posts from any component reach subscribers injected from
    // this graph.
    return EventBus.getDefault();
  }

  /**
   * Bound under the name "progress-activity", so an injection point asking for that name gets
   * ProgressActivity's class.
   */
  @Provides @Singleton @Named("progress-activity") Class provideProgressActivity() {
    return ProgressActivity.class;
  }
}
