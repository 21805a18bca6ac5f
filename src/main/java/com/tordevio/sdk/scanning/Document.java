/*
 * Holds one row of the documents table as DocumentManager read it; the id, the uuids and the
 * closed and uploaded flags are fixed at read time, so a changed row needs a fresh lookup. Pages
 * are loaded lazily through the manager and cached until refreshPages, and renumbering writes each
 * page's new number back through DocumentPage.
 */
package com.tordevio.sdk.scanning;

import java.util.List;

public class Document {
  private final DocumentManager mManager;
  private final long mId;
  private final String mLocalUuid;
  private final String mUuid;
  private final boolean mClosed;
  private final boolean mUploaded;
  /**
   * setAttempted changes only this field; the row's attempted_at is written by
   * DocumentManager.setAttempted.
   */
  private Long mAttemptedAt;
  private List<DocumentPage> mPages;

  Document(DocumentManager manager, long id, String localUuid, String uuid, boolean closed, boolean uploaded, Long attemptedAt) {
    mManager = manager;
    mId = id;
    mLocalUuid = localUuid;
    mUuid = uuid;
    mClosed = closed;
    mUploaded = uploaded;
    mAttemptedAt = attemptedAt;
  }

  public long getId() {
    return mId;
  }

  public String getLocalUuid() {
    return mLocalUuid;
  }

  public String getUuid() {
    return mUuid;
  }

  /**
   * The uuid column stays null until DocumentManager.setDocumentInitialized stores one.
   */
  public boolean isInitialized() {
    return mUuid != null;
  }

  public boolean isClosed() {
    return mClosed;
  }

  /**
   * Reads the row's uploaded flag.
   */
  public boolean isFinalized() {
    return mUploaded;
  }

  /**
   * Loaded once on first access; pages added or renumbered later are seen only after refreshPages.
   */
  public List<DocumentPage> getPages() {
    if (mPages == null) {
      refreshPages();
    }
    return mPages;
  }

  public void refreshPages() {
    mPages = mManager.findPages(mId);
  }

  public void updatePageNumbers() {
    // Numbers follow the current list order, which is by page_number, so pages numbered 1 and 3
    // become 1 and 2.
    int pageNumber = 1;
    for (DocumentPage page : getPages()) {
      page.setPageNumber(pageNumber++);
    }
  }

  public void setAttempted() {
    mAttemptedAt = System.currentTimeMillis();
  }

  @Override
  public String toString() {
    return "Document{id=" + mId + ", localUuid=" + mLocalUuid + ", uuid=" + mUuid + ", closed=" + mClosed
        + ", uploaded=" + mUploaded + ", attemptedAt=" + mAttemptedAt + "}";
  }
}
