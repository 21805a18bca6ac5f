package com.tordevio.sdk.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.tordevio.app.ProgressActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UploadService through the app's own graph, against the backend stand-in started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
  private static final File BACKEND_DATA = new File("target/backend");
  private static Process backend;

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private final List<UploadService> services = new ArrayList<>();
  private DocumentManager documents;

  @BeforeClass
  public static void startBackend() throws Exception {
    backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendServer.java", "8180",
        BACKEND_DATA.getPath()).redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
    for (int tries = 0; ; tries++) {
      try (Socket socket = new Socket("localhost", 8180)) {
        return;
      } catch (IOException e) {
        if (tries == 200) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopBackend() {
    backend.destroy();
  }

  @After
  public void unregister() {
    for (UploadService service : services) {
      EventBus.getDefault().unregister(service);
    }
  }

  /** A token the stand-in issued, as the app's sign-in gets one. */
  private static String issuedToken() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8180/auth").openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write("{\"username\": \"user\", \"token\": \"secret\"}".getBytes());
    return new JSONObject(new Scanner(connection.getInputStream()).useDelimiter("\\A").next()).getString("token");
  }

  private UploadService create(String driveAxleToken) {
    Authentication authentication = new Authentication("user", "secret");
    authentication.setDriveAxleToken(driveAxleToken);
    new SessionManager(app).setAuthentication(authentication);
    return create();
  }

  private UploadService create() {
    UploadService service = Robolectric.buildService(UploadService.class).create().get();
    services.add(service);
    documents = service.mDocumentManager.get();
    return service;
  }

  /** A document with a page for each text, its rows and image files as the scanning side leaves them. */
  private long addDocument(boolean closed, String... pages) throws IOException {
    long id = DocumentManagerTest.insertDocument(documents.getWritableDatabase(), closed, false);
    for (int n = 1; n <= pages.length; n++) {
      File image = new File(app.getFilesDir(), id + "-" + n + ".jpg");
      Files.write(image.toPath(), pages[n - 1].getBytes());
      DocumentManagerTest.insertPage(documents.getWritableDatabase(), id, n, image.getPath());
    }
    return id;
  }

  private boolean uploaded(long id) {
    return documents.findDocument(id, false).isFinalized() && !UploadService.mCurrentlyUploading;
  }

  private File stored(long id, String name) {
    return new File(new File(BACKEND_DATA, documents.findDocument(id, false).getUuid()), name);
  }

  /** Volley and the service's handler deliver on the main looper. */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void uploadsPendingDocument() throws Exception {
    UploadService service = create(issuedToken());
    long id = addDocument(true, "page one", "page two");
    List<DocumentPage> pages = documents.findDocument(id, true).getPages();

    service.onStartCommand(null, 0, 1);
    idleUntil(() -> uploaded(id));

    assertEquals("page one", new String(Files.readAllBytes(stored(id, "1.jpg").toPath())));
    assertEquals("page two", new String(Files.readAllBytes(stored(id, "2.jpg").toPath())));
    assertTrue(stored(id, "finalized").exists());
    for (DocumentPage page : pages) {
      assertFalse(page.getImageSet().getImage().exists());
    }
    Notification notification = shadowOf(notifications).getNotification(UploadService.NOTIFICATION_ID);
    assertEquals(app.getString(R.string.notification_content_uploaded_title), notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(ProgressActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
