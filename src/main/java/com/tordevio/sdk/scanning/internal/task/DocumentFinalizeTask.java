/*
 * Posts the document's page count to its finalize path, which is built from the backend uuid.
 */
package com.tordevio.sdk.scanning.internal.task;

import com.android.volley.RequestQueue;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.IConfig;

public class DocumentFinalizeTask extends BackendTask {
  public DocumentFinalizeTask(Document document, Authentication authentication, IConfig config, RequestQueue requestQueue) {
    super(document, authentication, config, requestQueue);
  }

  @Override
  protected String getPath() {
    return "/documents/" + mDocument.getUuid() + "/finalize";
  }

  @Override
  protected byte[] getBody() {
    // Counts every page loaded for the document, uploaded or not, so two pages give {"page_count":
    // 2}.
    return ("{\"page_count\": " + mDocument.getPages().size() + "}").getBytes();
  }
}
