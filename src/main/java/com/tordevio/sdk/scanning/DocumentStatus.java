/*
 * Carries what a watcher is shown: the upload stage and, for page uploads, the page and the
 * percent done; the short constructor sets both numbers to 0.
 */
package com.tordevio.sdk.scanning;

public class DocumentStatus {
  public enum Status { PREPARING, UPLOADING }

  private final Status mStatus;
  private final int mProgress;
  private final int mPage;

  public DocumentStatus(Document doc, Status status) {
    this(doc, status, 0, 0);
  }

  public DocumentStatus(Document doc, Status status, int progress, int page) {
    mStatus = status;
    mProgress = progress;
    mPage = page;
  }

  public Status getStatus() {
    return mStatus;
  }

  public int getProgress() {
    return mProgress;
  }

  public int getPage() {
    return mPage;
  }
}
