/*
 * Binds UploadService in onCreate and, once the binding connects, registers itself as the
 * service's watcher, so the service's callbacks rewrite the single TextView; the binding is
 * released in onDestroy.
 */
package com.tordevio.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentStatus;
import com.tordevio.sdk.scanning.UploadService;

/** Shows the upload's progress: binds UploadService and watches it. */
public class ProgressActivity extends Activity implements UploadService.UploadWatcher {
  private TextView mStatusView;

  /**
   * The binder is cast to UploadService.LocalBinder, so this works only with a service running in
   * the same process.
   */
  private final ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ((UploadService.LocalBinder) binder).getService().setWatcher(ProgressActivity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStatusView = new TextView(this);
    setContentView(mStatusView);
    // BIND_AUTO_CREATE creates the service if it is not running yet; the watcher is set later,
    // when onServiceConnected arrives.
    bindService(new Intent(this, UploadService.class), mConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    unbindService(mConnection);
    super.onDestroy();
  }

  @Override
  public void onBegin(Document doc, DocumentStatus status) {
    mStatusView.setText(status.getStatus().toString());
  }

  @Override
  public void onProgress(Document doc, DocumentStatus status) {
    // For a status of UPLOADING on page 1 at 100 this shows "UPLOADING: page 1, 100%".
    mStatusView.setText(status.getStatus() + ": page " + status.getPage() + ", " + status.getProgress() + "%");
  }

  @Override
  public void onComplete(Document doc) {
    mStatusView.setText("Uploaded");
  }
}
