/*
 * Exercises DocumentManager against a Robolectric database: the order that getNextDocument and
 * setAttempted produce, page order and renumbering, and which documents the purge removes. The
 * insert helpers write raw rows and are also used by UploadServiceTest.
 */
package com.tordevio.sdk.scanning;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
  private final DocumentManager documents = new DocumentManager(RuntimeEnvironment.getApplication());
  private final SQLiteDatabase db = documents.getWritableDatabase();

  static long insertDocument(SQLiteDatabase db, boolean closed, boolean uploaded) {
    ContentValues values = new ContentValues();
    // A random local_uuid satisfies the column's UNIQUE constraint for any number of rows.
    values.put("local_uuid", UUID.randomUUID().toString());
    values.put("closed", closed);
    values.put("uploaded", uploaded);
    return db.insertOrThrow("documents", null, values);
  }

  static void insertPage(SQLiteDatabase db, long documentId, int pageNumber, String imagePath) {
    ContentValues values = new ContentValues();
    values.put("document_id", documentId);
    values.put("page_number", pageNumber);
    values.put("image_path", imagePath);
    db.insertOrThrow("pages", null, values);
  }

  @Test
  public void nextDocumentIsNeverAttemptedThenLeastRecentlyAttempted() throws Exception {
    // The third document is uploaded, so it is never chosen and never counted.
    long first = insertDocument(db, true, false);
    long second = insertDocument(db, true, false);
    insertDocument(db, true, true);

    Document next = documents.getNextDocument();
    assertEquals(first, next.getId());
    // Stamping the first leaves the second as the only NULL, which sorts first.
    next = documents.setAttempted(next);
    assertEquals(second, next.getId());
    // The pause keeps the two stamps in different milliseconds, so the order comes from
    // attempted_at and not from a tie broken by id.
    Thread.sleep(5);
    // Now the first holds the older stamp, so it comes back.
    next = documents.setAttempted(next);
    assertEquals(first, next.getId());
    Thread.sleep(5);
    assertEquals(second, documents.setAttempted(next).getId());
    // Two, because the third row is uploaded.
    assertEquals(2, documents.remainingDocumentCount());
  }

  @Test
  public void pagesGoInPageOrderAndRenumberWithoutGaps() {
    long id = insertDocument(db, true, false);
    // Inserted out of order, so the result depends on page_number and not on row id.
    insertPage(db, id, 3, "three.jpg");
    insertPage(db, id, 1, "one.jpg");
    Document doc = documents.findDocument(id, true);

    DocumentPage page = documents.getNextDocumentPage(doc);
    assertEquals(1, page.getPageNumber());
    page.setUploaded();
    page = documents.getNextDocumentPage(doc);
    assertEquals(3, page.getPageNumber());
    page.setUploaded();
    assertNull(documents.getNextDocumentPage(doc));

    // Renumbering turns 1 and 3 into 1 and 2, and refreshPages rereads them from the rows.
    doc.updatePageNumbers();
    doc.refreshPages();
    assertEquals(2, doc.getPages().get(1).getPageNumber());
    assertEquals("three.jpg", doc.getPages().get(1).getImageSet().getImage().getPath());
  }

  @Test
  public void purgeDeletesOnlyClosedDocumentsWithoutPages() {
    // One document for each purge case; only the closed, not-uploaded one without pages is
    // deleted.
    long orphan = insertDocument(db, true, false);
    long open = insertDocument(db, false, false);
    long uploaded = insertDocument(db, true, true);
    long withPage = insertDocument(db, true, false);
    insertPage(db, withPage, 1, "one.jpg");

    documents.purgeOrphanedDocuments();

    assertNull(documents.findDocument(orphan, false));
    assertNotNull(documents.findDocument(open, false));
    assertNotNull(documents.findDocument(uploaded, false));
    assertNotNull(documents.findDocument(withPage, false));
  }
}
