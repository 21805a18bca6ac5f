/*
 * Uploads one page's image as a JPEG body to a path made from the document's backend uuid and the
 * page number, and marks the page uploaded once the backend accepts it.
 */
package com.tordevio.sdk.scanning.internal.task;

import com.android.volley.RequestQueue;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.util.IConfig;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DocumentPageUploadTask extends BackendTask {
  private final DocumentPage mPage;

  public DocumentPageUploadTask(Document document, DocumentPage page, Authentication authentication, IConfig config, RequestQueue requestQueue) {
    super(document, authentication, config, requestQueue);
    mPage = page;
  }

  @Override
  protected String getPath() {
    // Page 2 of a document goes to "/documents/<uuid>/pages/2", so the uuid must already be set.
    return "/documents/" + mDocument.getUuid() + "/pages/" + mPage.getPageNumber();
  }

  @Override
  protected byte[] getBody() {
    try (RandomAccessFile image = new RandomAccessFile(mPage.getImageSet().getImage(), "r")) {
      // The whole file is read into memory at once.
      byte[] bytes = new byte[(int) image.length()];
      image.readFully(bytes);
      return bytes;
    } catch (IOException e) {
      // Wrapped because getBody cannot throw a checked IOException.
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected String getBodyContentType() {
    return "image/jpeg";
  }

  /** Marks the page uploaded, so that getNextDocumentPage moves on. */
  @Override
  protected void onSuccess() {
    mPage.setUploaded();
  }
}
