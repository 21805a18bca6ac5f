/*
 * Drives UploadService through the application's own graph against a local backend server, started
 * once per class, which stores uploaded pages and a finalized marker under target/backend by the
 * document's uuid. Each test seeds a session, builds a service with Robolectric, writes document
 * rows and image files, starts the service and pumps the main looper until the database or the
 * server's files show the expected state. Watchers are wrapped in proxies that record the
 * callbacks the service makes.
 */
package com.tordevio.sdk.scanning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevio.app.ProgressActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.*;
import com.tordevio.sdk.auth.event.*;
import com.tordevio.sdk.scanning.internal.task.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** UploadService through the app's own graph, against the backend stand-in started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
  /**
   * The server's data directory, where stored() looks for files.
   */
  private static final File BACKEND_DATA = new File("target/backend");
  private static Process backend;

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private final List<UploadService> services = new ArrayList<>();
  private DocumentManager documents;

  @BeforeClass
  public static void startBackend() throws Exception {
    // Starts the server in a separate JVM from a single source file, on port 8180, with its output
    // in target/backend.log.
    backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendServer.java", "8180",
        BACKEND_DATA.getPath()).redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
    // Polls up to 200 times, 100 ms apart, so the server has about 20 seconds to accept a
    // connection.
    for (int tries = 0; tries < 200; tries++) {
      try (Socket socket = new Socket("localhost", 8180)) {
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    fail("The backend stand-in did not start");
  }

  @AfterClass
  public static void stopBackend() {
    backend.destroy();
  }

  @After
  public void destroyServices() {
    // Calls onDestroy on every service that create() built, so no service outlives its test.
    for (UploadService service : services) {
      service.onDestroy();
    }
  }

  /** A token the stand-in issued, as the app's sign-in gets one. */
  private static String issuedToken() throws Exception {
    // Makes the same /auth request that AuthManager makes and returns the token from the reply.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8180/auth").openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write("{\"username\": \"user\", \"token\": \"secret\"}".getBytes());
    // The "\\A" delimiter makes next() return the whole body at once.
    return new JSONObject(new Scanner(connection.getInputStream()).useDelimiter("\\A").next()).getString("token");
  }

  /**
   * Stores the session before the service is built; a null backend token leaves the session
   * unauthenticated.
   */
  private UploadService create(String driveAxleToken) {
    Authentication authentication = new Authentication("user", "secret");
    authentication.setDriveAxleToken(driveAxleToken);
    new SessionManager(app).setAuthentication(authentication);
    return create();
  }

  private UploadService create() {
    // Creating the service runs its onCreate, which injects it from the App's graph.
    UploadService service = Robolectric.buildService(UploadService.class).create().get();
    services.add(service);
    // The test reads and writes through the service's own DocumentManager.
    documents = service.mDocumentManager.get();
    return service;
  }

  /** Rows and image files as the scanning side leaves them. */
  private long addDocument(boolean closed, String... pages) throws IOException {
    long id = DocumentManagerTest.insertDocument(documents.getWritableDatabase(), closed, false);
    for (int n = 1; n <= pages.length; n++) {
      // Image files are named <id>-<n>.jpg and hold the page text as bytes.
      File image = new File(app.getFilesDir(), id + "-" + n + ".jpg");
      Files.write(image.toPath(), pages[n - 1].getBytes());
      DocumentManagerTest.insertPage(documents.getWritableDatabase(), id, n, image.getPath());
    }
    return id;
  }

  private long upload(UploadService service, String... pages) throws Exception {
    long id = addDocument(true, pages);
    service.onStartCommand(null, 0, 1);
    idleUntil(() -> uploaded(id));
    return id;
  }

  private boolean uploaded(long id) {
    // Also waits for the static mCurrentlyUploading to drop, so the upload thread has finished.
    return documents.findDocument(id, false).isFinalized() && !UploadService.mCurrentlyUploading;
  }

  private boolean attempted(long id) {
    return DatabaseUtils.longForQuery(documents.getReadableDatabase(),
        "SELECT count(*) FROM documents WHERE attempted_at IS NOT NULL AND _id = ?", new String[] {"" + id}) == 1;
  }

  private File stored(long id, String name) {
    // The server keeps a document's files in a directory named by its backend uuid.
    return new File(new File(BACKEND_DATA, documents.findDocument(id, false).getUuid()), name);
  }

  /**
   * Wraps whatever watcher is set in a proxy that records each call and passes it on, so
   * ProgressActivity still updates; entries look like "onProgress UPLOADING 1 100", or just
   * "onComplete".
   */
  private List<String> watch(UploadService service) {
    List<String> heard = new ArrayList<>();
    UploadService.UploadWatcher shown = service.mWatcher;
    service.setWatcher((UploadService.UploadWatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {UploadService.UploadWatcher.class}, (proxy, method, args) -> {
          // onBegin and onProgress carry a DocumentStatus as the second argument, while onComplete
          // has only the document.
          DocumentStatus status = args.length > 1 ? (DocumentStatus) args[1] : null;
          heard.add(method.getName() + (status == null ? "" : " " + status.getStatus() + " " + status.getPage() + " " + status.getProgress()));
          // When no watcher was set, returns null for these void methods.
          return shown == null ? null : method.invoke(shown, args);
        }));
    return heard;
  }

  /** Volley and the service's handler deliver on the main looper. */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Gives up after 20 seconds; each pass drains the main looper, where replies and handler posts
    // arrive, then sleeps so background threads can run.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void startWithoutSessionStopsAndWithOneCreatesChannels() throws Exception {
    // Without a stored session the service stops itself and shows no notification.
    UploadService alone = create();
    alone.onStartCommand(null, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(alone).isStoppedBySelf());
    assertEquals(0, shadowOf(notifications).size());

    // With a session it keeps running and creates both notification channels.
    assertFalse(shadowOf(create("token")).isStoppedBySelf());
    assertNotNull(notifications.getNotificationChannel(UploadService.CHANNEL_ID));
    assertNotNull(notifications.getNotificationChannel(UploadService.PENDING_CHANNEL_ID));
  }

  @Test
  public void uploadsPendingDocument() throws Exception {
    // With a token the server issued, both pages reach the server, the document is finalized and
    // its local images are deleted.
    long id = upload(create(issuedToken()), "page one", "page two");

    assertEquals("page one", new String(Files.readAllBytes(stored(id, "1.jpg").toPath())));
    assertEquals("page two", new String(Files.readAllBytes(stored(id, "2.jpg").toPath())));
    assertTrue(stored(id, "finalized").exists());
    assertFalse(new File(app.getFilesDir(), id + "-1.jpg").exists() || new File(app.getFilesDir(), id + "-2.jpg").exists());
    Notification notification = shadowOf(notifications).getNotification(UploadService.NOTIFICATION_ID);
    // The last notification shows the uploaded title and opens ProgressActivity, the class bound
    // under "progress-activity".
    assertEquals(app.getString(R.string.notification_content_uploaded_title), notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(ProgressActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void authenticatesBeforeUploading() throws Exception {
    // Starting without a backend token still completes the upload, and afterwards the stored
    // session holds one.
    upload(create(null), "page one");
    assertTrue(new SessionManager(app).getAuthentication().isDriveAxleAuthenticated());
  }

  @Test
  public void unclosedDocumentIsRetriedUntilClosed() throws Exception {
    UploadService service = create(issuedToken());
    // An open document has its page uploaded and is stamped as attempted, but it is not finalized.
    long id = addDocument(false, "page one");
    service.onStartCommand(null, 0, 1);
    idleUntil(() -> attempted(id));
    assertTrue(stored(id, "1.jpg").exists());
    assertFalse(stored(id, "finalized").exists());

    // Closing it is enough for the running service to finish it without another start command.
    documents.getWritableDatabase().execSQL("UPDATE documents SET closed = 1");
    idleUntil(() -> uploaded(id));
    assertTrue(stored(id, "finalized").exists());

    // Discarded while its page uploads: the thread still finishes.
    long discarded = addDocument(false, "page one");
    service.onStartCommand(null, 0, 1);
    idleUntil(() -> documents.findDocument(discarded, false).getUuid() != null && stored(discarded, "1.jpg").exists());
    // Removing every row mid-upload must still let the upload thread end.
    documents.getWritableDatabase().delete("documents", null, null);
    idleUntil(() -> !UploadService.mCurrentlyUploading);
  }

  @Test
  public void backendErrorLeavesDocumentPending() throws Exception {
    // The server rejects this token, so nothing is uploaded.
    UploadService service = create("never-issued");
    List<String> heard = watch(service);
    long id = addDocument(true, "page one");
    service.onStartCommand(null, 0, 1);
    idleUntil(() -> shadowOf(notifications).size() == 1);

    // The notification counts the one document still pending.
    assertEquals("1 document pending", shadowOf(notifications).getNotification(UploadService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
    // Two onBegin calls with PREPARING are recorded for the one document.
    assertEquals(Arrays.asList("onBegin PREPARING 0 0", "onBegin PREPARING 0 0"), heard);
    assertTrue(attempted(id));
    assertFalse(documents.findDocument(id, false).isFinalized());
    // Ends the upload thread instead of waiting out ERROR_DELAY.
    documents.setUploaded(documents.findDocument(id, false));
    service.mMutex.release();
    idleUntil(() -> !UploadService.mCurrentlyUploading);
  }

  @Test
  public void unauthorizedTaskReportsAuthError() throws Exception {
    UploadService service = create("never-issued");
    List<Object> authErrors = new ArrayList<>();
    // Runs an initialize request directly with the rejected token; the proxy records only
    // onError's authError argument.
    new DocumentInitializeTask(documents.findDocument(addDocument(true), false), service.mSessionManager.getAuthentication(),
        service.mConfig, service.mRequestQueue).perform((BackendTaskEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BackendTaskEventListener.class}, (proxy, method, args) -> method.getName().equals("onError") && authErrors.add(args[2])));
    idleUntil(() -> !authErrors.isEmpty());
    // Exactly one error, flagged as an auth error, which BackendTask reports only for 401 or 403.
    assertEquals(Arrays.asList(true), authErrors);
  }

  @Test
  public void progressActivityWatchesUpload() throws Exception {
    UploadService service = create(issuedToken());
    // Makes bindService hand the activity this service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), service.onBind(null));
    ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
    // Waits until the connection callback has made the activity the watcher.
    idleUntil(() -> service.mWatcher == activity);
    List<String> heard = watch(service);
    long id = addDocument(true, "page one");
    service.onStartCommand(null, 0, 1);
    // Delivers the auth-succeeded event straight to the service's handler.
    service.onEvent(new DriveAxleAuthSucceededEvent());
    idleUntil(() -> uploaded(id));

    // For one page: onBegin while preparing, onProgress for page 1 at 100, then onComplete.
    assertEquals(Arrays.asList("onBegin PREPARING 0 0", "onProgress UPLOADING 1 100", "onComplete"), heard);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The activity's TextView is the only child of its content view.
    assertEquals("Uploaded", ((TextView) content.getChildAt(0)).getText().toString());
  }

  @Test
  public void logoutCancelsNotification() throws Exception {
    UploadService service = create(issuedToken());
    upload(service, "page one");
    assertEquals(1, shadowOf(notifications).size());
    // The check follows without idling the looper, so the notification is cancelled during the
    // post itself.
    service.mEventBus.post(new LogoutEvent());
    assertEquals(0, shadowOf(notifications).size());
    service.onDestroy();
    // After onDestroy the service no longer receives events from the bus.
    assertFalse(service.mEventBus.isRegistered(service));
  }
}
