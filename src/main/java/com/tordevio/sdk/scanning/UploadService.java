/*
 * Runs a background Android service that uploads locally stored scanned documents one at a time:
 * each is initialized on the backend, has its pages uploaded, and is finalized once closed.
 * onStartCommand, or an auth-success event, calls sendPrepareMessage; that posts PREPARE_UPLOADING
 * to msgHandler, which starts a worker thread running uploadNextDocument and reports state to an
 * optional watcher and to notifications. Each backend step is an asynchronous task whose listener
 * releases the shared semaphore that the worker blocks on, so the steps run strictly in sequence.
 * The worker and the task callbacks share mShouldContinue, mDocumentCount and the static
 * mCurrentlyUploading flag, and report back to the handler through Messages that carry the
 * document's localUuid.
 */
package com.tordevio.sdk.scanning;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.auth.event.DriveAxleAuthSucceededEvent;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.scanning.internal.task.BackendTask;
import com.tordevio.sdk.scanning.internal.task.BackendTaskEventListener;
import com.tordevio.sdk.scanning.internal.task.DocumentFinalizeTask;
import com.tordevio.sdk.scanning.internal.task.DocumentInitializeTask;
import com.tordevio.sdk.scanning.internal.task.DocumentPageUploadTask;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingService;

import dagger.Lazy;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadService extends InjectingService {

  // Message details:
  // arg1 == progress; page_number and localUuid travel in the data bundle.
  private static final String LOG_TAG = UploadService.class.getCanonicalName();

  /**
   * Callbacks made from msgHandler on the handler's thread: onBegin for PREPARE_UPLOADING and
   * ERROR_UPLOADING (both with PREPARING status), onProgress only for progress above zero, and
   * onComplete after a successful finalize.
   */
  public interface UploadWatcher {
    void onBegin(Document doc, DocumentStatus status);
    void onProgress(Document doc, DocumentStatus status);
    void onComplete(Document doc);
  }

  /**
   * Set true when the handler processes PREPARE_UPLOADING and false on FINISH_UPLOADING;
   * sendPrepareMessage and the handler both check it so only one worker loop runs. Being static,
   * it is shared by every instance of the service. The worker also reads it to pick the retry
   * delay.
   */
  protected static boolean mCurrentlyUploading = false;
  /**
   * Remaining document count, refreshed by sendPrepareMessage and at the start of each document;
   * ERROR_UPLOADING casts it to int as the plural quantity for the pending notification title.
   */
  protected long mDocumentCount = 0;

  protected final IBinder mBinder = new LocalBinder();
  protected UploadWatcher mWatcher = null;
  /**
   * Starts with zero permits, so each acquire in initializeDoc, uploadPage and finalizeDoc blocks
   * until that task's listener releases one permit, either at once on completion or after
   * ERROR_DELAY on error.
   */
  protected final Semaphore mMutex = new Semaphore(0, true);
  /**
   * Reset to true for each document; the error callbacks set it false, which ends the page loop
   * and skips finalizing and purging for that document.
   */
  protected Boolean mShouldContinue = true;

  /**
   * Values of Message.what handled by msgHandler; UPLOAD_STARTED has no case of its own and falls
   * through to the default branch.
   */
  protected static final int FINISH_UPLOADING = 2;
  protected static final int UPLOAD_PROGRESS = 3;
  protected static final int UPLOAD_STARTED = 4;
  protected static final int UPLOAD_COMPLETE = 5;
  protected static final int ERROR_UPLOADING = 6;
  protected static final int START_UPLOADING = 1;
  protected static final int PREPARE_UPLOADING = 7;
  protected static final int UNFINISHED = 8;

  /**
   * Milliseconds: 5 s between retries of a still-open document, 30 s after a task error, and 30 s
   * for retries once ten loops have passed or the uploading flag is false.
   */
  protected static final int NORMAL_DELAY = (5 * 1000);
  protected static final int ERROR_DELAY = (30 * 1000);

  /**
   * Completion notices go to CHANNEL_ID at high importance; pending and error notices go to
   * PENDING_CHANNEL_ID at low importance. Both are registered in createNotificationChannel on API
   * 26 and above.
   */
  public static final String CHANNEL_ID = "Document Notifications Channel";
  public static final String PENDING_CHANNEL_ID = "Prending Documents Notification Channel";

  /**
   * Both the completion and the pending notices use this one id, so each replaces the other, and a
   * LogoutEvent cancels whichever is shown.
   */
  protected static final int NOTIFICATION_ID = 9898;

  private Logger LOG;

  @Inject protected IConfig mConfig;
  @Inject protected AuthManager mAuthManager;
  @Inject protected SessionManager mSessionManager;
  @Inject protected Lazy<DocumentManager> mDocumentManager;
  @Inject protected RequestQueue mRequestQueue;
  @Inject protected EventBus mEventBus;
  /**
   * Activity opened by the PendingIntent attached to every notification this service posts.
   */
  @Inject @Named("progress-activity") protected Class mProgressActivity;

  protected Notification mNotification;
  protected NotificationManager mNotificationManager;

  /**
   * Returned from onBind so that in-process clients can reach the service instance and call
   * setWatcher.
   */
  public class LocalBinder extends Binder {
    public UploadService getService() {
      return UploadService.this;
    }
  }

  @Override
  public void onCreate() {
    // Inject...
    super.onCreate();

    // User session isn't valid for some reason, stop ourself.
    if( mSessionManager.getAuthentication() == null ) {
      // stopSelf only requests the stop, so the setup below still runs and onDestroy's unregister
      // has a matching register.
      this.stopSelf();
    }

    LOG = LoggerFactory.getLogger(UploadService.class);
    // Subscribes the two onEvent methods, for DriveAxleAuthSucceededEvent and LogoutEvent, until
    // onDestroy.
    mEventBus.register(this);

    mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // The channels must exist before any notify call on API 26 and above.
    createNotificationChannel();
  }

  @Override
  public void onDestroy() {
    mEventBus.unregister(this);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(LOG_TAG, "UploadService recieved a start notification");

    // When already authenticated, preparation starts at once. Otherwise authentication is
    // requested, and the DriveAxleAuthSucceededEvent that follows calls sendPrepareMessage.
    if (mSessionManager.getAuthentication() != null && mSessionManager.getAuthentication().isDriveAxleAuthenticated()) {
      sendPrepareMessage();
    } else {
      mAuthManager.authenticateDriveAxle(mSessionManager.getAuthentication());
    }

    // START_STICKY_COMPATIBILITY lets the system recreate the service after it has been killed.
    return START_STICKY_COMPATIBILITY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public void setWatcher(UploadWatcher watcher) {
    mWatcher = watcher;
  }

  /**
   * uploadNextDocument blocks on the semaphore and sleeps, so it runs on its own thread. On the
   * handler's thread it would stall delivery of the very messages it posts.
   */
  private Runnable uploadThread = new Runnable() {
    @Override
    public void run() {
      try {
        Log.d(LOG_TAG, "UploadService starting upload thread " + Thread.currentThread().getName());
        uploadNextDocument();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  };

  public void onEvent(DriveAxleAuthSucceededEvent event) {
    sendPrepareMessage();
  }

  public void onEvent(LogoutEvent event) {
    mNotificationManager.cancel(NOTIFICATION_ID);
  }

  /**
   * The flag is set only when the handler processes the message, so two calls in quick succession
   * can both post; the handler checks the flag again and ignores the second. If the count is 0,
   * nothing is posted. With a count of 3, the next document's localUuid goes in the message so
   * that the watcher's onBegin receives that document.
   */
  protected void sendPrepareMessage() {
    if (!mCurrentlyUploading) {
      mDocumentCount = mDocumentManager.get().remainingDocumentCount();
      if (mDocumentCount > 0) {
        Document doc = mDocumentManager.get().getNextDocument();
        Message msg = new Message();
        msg.what = PREPARE_UPLOADING;
        msg.getData().putString("localUuid", doc.getLocalUuid());
        msgHandler.sendMessage(msg);
      }
    }
  }

  /**
   * Created on the service's creating thread, so every case here runs there, one message at a
   * time. START_UPLOADING and FINISH_UPLOADING carry no localUuid, so for them doc stays null.
   */
  private final Handler msgHandler = new Handler() {
    Thread threadHandle;
    @Override
    public void handleMessage(Message msg) {
      Log.d(LOG_TAG, "UploadService received a message:" + msg.toString() + ", " + msg.what);

      Intent intent = new Intent(UploadService.this, mProgressActivity);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(UploadService.this, 0, intent, 0);

      Document doc = null;
      if (msg.getData().containsKey("localUuid")) {
        String localUuid = msg.getData().getString("localUuid");
        doc = mDocumentManager.get().findDocumentByLocalUuid(localUuid);
      }

      switch(msg.what) {
        case PREPARE_UPLOADING:
          if (mCurrentlyUploading) break;
          mCurrentlyUploading = true;
          // Queued behind the current message, so the watcher's onBegin below runs before the
          // worker thread starts.
          sendEmptyMessage(START_UPLOADING);
          if (mWatcher != null) {
            DocumentStatus status = new DocumentStatus(doc, DocumentStatus.Status.PREPARING);
            mWatcher.onBegin(doc, status);
          }
          break;
        case START_UPLOADING:
          // Each START_UPLOADING starts a new thread; threadHandle keeps only the most recent one.
          threadHandle = new Thread(uploadThread);
          threadHandle.start();
          //That should kick off the uploading.
          break;
        case UNFINISHED:
          // The document is not closed yet; nothing to do here, uploading keeps going.
          break;
        case FINISH_UPLOADING:
          // Clearing the flag lets a later sendPrepareMessage start a fresh run.
          mCurrentlyUploading = false;
          break;
        case UPLOAD_PROGRESS:
          int progress = msg.arg1;
          int page = msg.getData().getInt("page_number");
          // Skips the 0 that uploadPage sends from onBegin; the 100 sent on completion still
          // reaches the watcher.
          if (mWatcher != null && progress > 0) {
            DocumentStatus status = new DocumentStatus(doc, DocumentStatus.Status.UPLOADING, progress, page);
            mWatcher.onProgress(doc, status);
          }
          break;
        case UPLOAD_COMPLETE:
          if (mWatcher != null) mWatcher.onComplete(doc);
          Notification.Builder notificationCompleteBuilder = new Notification.Builder(UploadService.this)
              .setContentIntent(pendingIntent)
              .setSmallIcon(R.drawable.ic_holo_dark_custom_content_document)
              .setContentTitle(getString(R.string.notification_content_uploaded_title))
              .setContentText(getString(R.string.notification_content_uploaded_confirmation));

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationCompleteBuilder.setChannelId(CHANNEL_ID);
          }
          mNotification = notificationCompleteBuilder.build();

          // addNotificationFlags assigns flags and replaces the ones the builder set;
          // FLAG_AUTO_CANCEL removes the notice when tapped.
          addNotificationFlags(mNotification);
          mNotificationManager.notify(NOTIFICATION_ID, mNotification);
          //TODO: Persist that the uploadedand cleaned up?
          break;
        case ERROR_UPLOADING:
          // The count serves as both the plural quantity and the format argument: for 3, the
          // quantity 3 picks the plural form and 3 is formatted into the title.
          String error_formatted = getResources().getQuantityString(R.plurals.notification_content_pending_documents,(int)mDocumentCount, (int)mDocumentCount);
          //TODO: Handle an actual error if it is important.
          if (mWatcher != null) {
            // After an error the watcher is given the document in PREPARING status again, the same
            // as at the start of a run.
            DocumentStatus status = new DocumentStatus(doc, DocumentStatus.Status.PREPARING);
            mWatcher.onBegin(doc, status);
          }
          Notification.Builder notificationErrorBuilder = new Notification.Builder(UploadService.this)
          .setContentIntent(pendingIntent)
          .setSmallIcon(R.drawable.ic_holo_dark_custom_content_document)
          .setContentTitle(error_formatted)
          .setContentText(getString(R.string.notification_content_pending_documents));

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationErrorBuilder.setChannelId(PENDING_CHANNEL_ID);
          }
          mNotification = notificationErrorBuilder.build();

          addNotificationFlags(mNotification);
          mNotificationManager.notify(NOTIFICATION_ID, mNotification);
          break;
        default:
          // UPLOAD_STARTED, posted by initializeDoc, ends up here.
          super.handleMessage(msg);
      }
    }
  };

  /**
   * Loops until getNextDocument returns null, then posts FINISH_UPLOADING. loopNumber counts the
   * iterations in which mShouldContinue stayed true, across documents. For example, a document
   * that stays open gets 5 s waits on iterations 0 to 9 and 30 s waits from the 10th onward.
   */
  protected void uploadNextDocument() throws InterruptedException{
    Document doc = mDocumentManager.get().getNextDocument();
    int loopNumber = 0;

    while (doc != null) {
      Log.v(LOG_TAG, mDocumentManager.get().remainingDocumentCount() + " documents remaining");
      Log.v(LOG_TAG, "UploadService processing document: " + doc.toString());
      mShouldContinue = true;

      // Refreshed here so that an error notice shows the current pending count.
      mDocumentCount = mDocumentManager.get().remainingDocumentCount();
      if (!doc.isInitialized()) {
        Log.v(LOG_TAG, "Initializing document");
        initializeDoc(doc);
      } else {
        Log.v(LOG_TAG, "Document already initialized; skipping");
      }

      // Since doc is a copy of field data, take a fresh copy of it (so the DB is
      // always used), and upload remaining pages (if any).

      Document freshDoc = mDocumentManager.get().findDocument(doc.getId(), true);

      // Ends when no page is left, or when a failed upload has cleared mShouldContinue.
      while (mShouldContinue) {
        DocumentPage nextPage = mDocumentManager.get().getNextDocumentPage(freshDoc);
        if (nextPage != null) {
          Log.v(LOG_TAG, "Next page to upload: " + nextPage);
          uploadPage(freshDoc, nextPage);
        } else {
          break;
        }
      }

      Log.v(LOG_TAG, "All current pages uploaded");

      if (mShouldContinue) {
        // A closed document is finalized once. A closed document that is already finalized needs
        // no step and goes straight to the purge.
        if (freshDoc.isClosed() && !freshDoc.isFinalized()) {
          // Done uploading pages; clean up.
          Log.v(LOG_TAG, "Finalizing document");
          finalizeDoc(freshDoc);
        } else if(!freshDoc.isClosed()) {
          Log.v(LOG_TAG, "Document not yet closed; retrying");
          // Marks the document attempted and returns the next one to report. If there is none, the
          // loop ends here.
          Document nextDocument = mDocumentManager.get().setAttempted(freshDoc);
          // With no next document, the outer loop ends here and FINISH_UPLOADING is still posted.
          if (nextDocument == null) {
            break;
          }
          // The handler treats UNFINISHED as a no-op; the message only carries the next document's
          // id.
          Message msg = new Message();
          msg.what = UNFINISHED;
          msg.getData().putString("localUuid", nextDocument.getLocalUuid());
          msgHandler.sendMessage(msg);
          try {
            if (mCurrentlyUploading && loopNumber < 10) {
              Thread.sleep(NORMAL_DELAY);
            } else {
              Thread.sleep(ERROR_DELAY);
            }
          } catch (InterruptedException e) {
          }
        }
        loopNumber++;

        // Purging runs before the fetch so that documents it removes are not handed out next.
        mDocumentManager.get().purgeOrphanedDocuments();
        doc = mDocumentManager.get().getNextDocument();
      } else {
        // After an error, handleError has already marked the document attempted and the error
        // callback has already waited ERROR_DELAY, so the loop just moves to the next document.
        doc = mDocumentManager.get().getNextDocument();
      }
    }
    msgHandler.sendEmptyMessage(FINISH_UPLOADING);
  }

  protected void initializeDoc(final Document doc) throws InterruptedException {
    // Blocks the worker until the listener releases the semaphore, exactly once per call.
    new DocumentInitializeTask(doc, mSessionManager.getAuthentication(), mConfig, mRequestQueue)
      .perform(new BackendTaskEventListener() {
        @Override
        public void onBegin(BackendTask task) {
          Message msg = new Message();
          msg.what = UPLOAD_STARTED;
          msg.getData().putString("localUuid", doc.getLocalUuid());
          msgHandler.sendMessage(msg);
        }

        @Override
        public void onUpdate(BackendTask task, int progress) {
        }

        @Override
        public void onComplete(BackendTask task, JSONObject resp) {
          // Save the new UUID for the document.
          try {
            // Stores the server-assigned "uuid" from the response. If that field is missing or not
            // parseable, the error path runs, but the permit is released at once with no delay.
            Document newDoc = mDocumentManager.get().setDocumentInitialized(doc, resp.getString("uuid"));
            Log.d(LOG_TAG, "Document UUID set to " + newDoc.getUuid());
            newDoc.refreshPages();
            List<DocumentPage> pages = doc.getPages();
            Log.d(LOG_TAG, "Document has " + pages.size() + " pages.");
            LOG.info("DOCUMENT-UPLOAD - Document Initialized: " + newDoc.toString());
          } catch (JSONException e) {
            mShouldContinue = false;
            handleError(doc, e.getMessage());
          }
          mMutex.release();
        }

        @Override
        public void onError(BackendTask task, String error, boolean authError) {
          Log.d(LOG_TAG, "Document Initialize errored: " + doc.toString());
          LOG.info("DOCUMENT-UPLOAD - Document Initialize errored: " + doc.toString());

          handleError(doc, error);
          mShouldContinue = false;

          // The 30 s wait runs on a separate thread so the callback returns at once, while the
          // worker stays blocked and pauses before the next document.
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(ERROR_DELAY);
              } catch (InterruptedException e) {}
              mMutex.release();
            }
          }).start();
        }
      });

    mMutex.acquire();
  }

  protected void uploadPage(final Document doc, final DocumentPage page) throws InterruptedException {
    Log.d(LOG_TAG, "Uploading page " + page  +" for document " + doc.getUuid());

    // Progress goes to the handler as 0 on begin, the task's value during the upload, and 100 on
    // completion, each tagged with the page number.
    new DocumentPageUploadTask(doc, page, mSessionManager.getAuthentication(), mConfig, mRequestQueue)
      .perform(new BackendTaskEventListener() {
        @Override
        public void onBegin(BackendTask task) {
          Message msg = new Message();
          msg.what = UPLOAD_PROGRESS;
          msg.arg1 = 0;
          msg.getData().putString("localUuid", doc.getLocalUuid());
          msg.getData().putInt("page_number", page.getPageNumber());
          msgHandler.sendMessage(msg);
        }

        @Override
        public void onUpdate(BackendTask task, int progress) {
          Message msg = new Message();
          msg.what = UPLOAD_PROGRESS;
          msg.arg1 = progress;
          msg.getData().putString("localUuid", doc.getLocalUuid());
          msg.getData().putInt("page_number", page.getPageNumber());
          msgHandler.sendMessage(msg);
        }

        @Override
        public void onComplete(BackendTask task, JSONObject resp) {
          Message msg = new Message();
          msg.what = UPLOAD_PROGRESS;
          msg.arg1 = 100;
          msg.getData().putString("localUuid", doc.getLocalUuid());
          msg.getData().putInt("page_number", page.getPageNumber());
          msgHandler.sendMessage(msg);
          LOG.info("DOCUMENT-UPLOAD - Page Uploaded: " + doc.toString());
          mMutex.release();
        }

        @Override
        public void onError(BackendTask task, String error, boolean authError) {
          Log.e(LOG_TAG, error);
          LOG.info("DOCUMENT-UPLOAD - Page upload errored: " + doc.toString());

          handleError(doc, error);
          mShouldContinue = false;

          // Same delayed release as in initializeDoc; mShouldContinue is already false, so the
          // page loop ends after the release.
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(ERROR_DELAY);
              } catch (InterruptedException e) {}
              mMutex.release();
            }
          }).start();
        }
      });

    mMutex.acquire();
  }

  protected void finalizeDoc(final Document doc) throws InterruptedException {
    if (doc == null) {
      return;
    }

    // Update local page numbers.
    doc.refreshPages();
    doc.updatePageNumbers();

    // Perform the finalize task.
    new DocumentFinalizeTask(doc, mSessionManager.getAuthentication(), mConfig, mRequestQueue)
      .perform(new BackendTaskEventListener() {
        @Override
        public void onBegin(BackendTask task) {
          Log.v(LOG_TAG, "Beginning finalization of " + task.toString());
        }

        @Override
        public void onUpdate(BackendTask task, int progress) {
        }

        @Override
        public void onComplete(BackendTask task, JSONObject resp) {
          // The document is marked uploaded before its local page images are deleted, and then the
          // UPLOAD_COMPLETE notification is posted.
          mDocumentManager.get().setUploaded(doc);
          // Tell the DocumentManager that the pages have been uploaded.
          doc.refreshPages();
          for (DocumentPage page : doc.getPages()) {
            ImageSet set = page.getImageSet();
            set.deleteImages();
          }

          Message msg = new Message();
          msg.what = UPLOAD_COMPLETE;
          msg.getData().putString("localUuid", doc.getLocalUuid());
          msgHandler.sendMessage(msg);
          LOG.info("DOCUMENT-UPLOAD - Document finalized: " + doc.toString());
          mMutex.release();
        }

        @Override
        public void onError(BackendTask task, String error, boolean authError) {
          Log.e(LOG_TAG, "Error encountered: " + error);
          // Unlike the other two error paths, mShouldContinue stays true, so after the delayed
          // release uploadNextDocument still purges and moves on.
          mDocumentManager.get().setAttempted(doc);
          doc.setAttempted();
          LOG.info("DOCUMENT-UPLOAD - Document finalize errored: " + doc.toString());

          handleError(doc, error);

          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(ERROR_DELAY);
              } catch (InterruptedException e) {}
              mMutex.release();
            }
          }).start();
        }
      });

    mMutex.acquire();
  }

  /**
   * Marks the document attempted, then posts ERROR_UPLOADING so the handler shows the pending
   * notice and notifies the watcher.
   */
  protected void handleError(Document doc, String error) {
    mDocumentManager.get().setAttempted(doc);

    Message msg = new Message();
    msg.what = ERROR_UPLOADING;
    msg.getData().putString("localUuid", doc.getLocalUuid());
    msgHandler.sendMessage(msg);
  }

  private void addNotificationFlags(Notification notification) {
    // The LED blinks 400 ms on and 1000 ms off in the colour from the led_pending_upload resource.
    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
    notification.ledOffMS = 1000;
    notification.ledOnMS = 400;
    notification.ledARGB = getResources().getColor(R.color.led_pending_upload);
    notification.tickerText = getString(R.string.notification_ticker_uploaded_documents);
  }

  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.document_channel_name);
      String description = getString(R.string.document_channel_description);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      mNotificationManager.createNotificationChannel(channel);

      // A second, low-importance channel holds the pending-documents notices shown on error.
      CharSequence pendingName = getString(R.string.pending_document_channel_name);
      String pendingDescription = getString(R.string.pending_document_channel_description);
      int pendingImportance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel pendingChannel = new NotificationChannel(PENDING_CHANNEL_ID, pendingName, pendingImportance);
      pendingChannel.setDescription(pendingDescription);
      mNotificationManager.createNotificationChannel(pendingChannel);
    }
  }
}
