/*
 * Represents one row of the pages table; changes are written straight to the database through
 * DocumentManager.update, and only the page number is also kept in memory.
 */
package com.tordevio.sdk.scanning;

public class DocumentPage {
  private final DocumentManager mManager;
  private final long mId;
  private int mPageNumber;
  private final ImageSet mImageSet;

  DocumentPage(DocumentManager manager, long id, int pageNumber, ImageSet imageSet) {
    mManager = manager;
    mId = id;
    mPageNumber = pageNumber;
    mImageSet = imageSet;
  }

  public int getPageNumber() {
    return mPageNumber;
  }

  public ImageSet getImageSet() {
    return mImageSet;
  }

  /**
   * Writes only the row, so the next getNextDocumentPage call skips this page.
   */
  public void setUploaded() {
    mManager.update(DocumentManager.PAGES, mId, "uploaded", 1);
  }

  void setPageNumber(int pageNumber) {
    // The row is written before the field, so a write that throws leaves the object unchanged.
    mManager.update(DocumentManager.PAGES, mId, "page_number", pageNumber);
    mPageNumber = pageNumber;
  }

  @Override
  public String toString() {
    return "DocumentPage{id=" + mId + ", pageNumber=" + mPageNumber + "}";
  }
}
