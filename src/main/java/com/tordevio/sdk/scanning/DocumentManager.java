/*
 * Keeps scanned documents and their pages in a SQLite database and hands them out as Document and
 * DocumentPage objects, which point back here for lazy page loads and single-column updates.
 * Upload order comes from getNextDocument and getNextDocumentPage, while per-page uploaded flags
 * and per-document attempted_at times record progress.
 */
package com.tordevio.sdk.scanning;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The scanned documents and their pages, with their upload state. */
public class DocumentManager extends SQLiteOpenHelper {
  /**
   * Package-visible so that DocumentPage can name the table in its update calls.
   */
  static final String DOCUMENTS = "documents";
  static final String PAGES = "pages";
  /**
   * The order of these columns is the cursor index order that queryDocument reads.
   */
  private static final String[] DOCUMENT_COLUMNS = {"_id", "local_uuid", "uuid", "closed", "uploaded", "attempted_at"};
  private static final String[] PAGE_COLUMNS = {"_id", "page_number", "image_path"};

  public DocumentManager(Context context) {
    // Schema version 1; onUpgrade does nothing, so raising the version would keep the old tables
    // as they are.
    super(context, "documents.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // local_uuid is required and unique; uuid and attempted_at stay NULL until they are set.
    db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_uuid TEXT NOT NULL UNIQUE,"
        + " uuid TEXT, closed INTEGER NOT NULL DEFAULT 0, uploaded INTEGER NOT NULL DEFAULT 0, attempted_at INTEGER)");
    // Pages refer to their document only through document_id, with no constraint, so deleting a
    // document row leaves its page rows in place.
    db.execSQL("CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id INTEGER NOT NULL,"
        + " page_number INTEGER NOT NULL, image_path TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public long remainingDocumentCount() {
    // Counts every document not yet uploaded, open ones included.
    return DatabaseUtils.queryNumEntries(getReadableDatabase(), DOCUMENTS, "uploaded = 0");
  }

  /** Never attempted first (NULL sorts first), then least recently attempted, then by id. */
  public Document getNextDocument() {
    return queryDocument("uploaded = 0", new String[0], false);
  }

  public Document findDocument(long id, boolean withPages) {
    return queryDocument("_id = ?", new String[] {String.valueOf(id)}, withPages);
  }

  public Document findDocumentByLocalUuid(String localUuid) {
    return queryDocument("local_uuid = ?", new String[] {localUuid}, false);
  }

  public DocumentPage getNextDocumentPage(Document doc) {
    // Sorted by page_number with limit "1", this yields the lowest-numbered page not yet marked
    // uploaded, or null once every page is.
    List<DocumentPage> pages = queryPages("document_id = ? AND uploaded = 0", doc.getId(), "1");
    return pages.isEmpty() ? null : pages.get(0);
  }

  /**
   * Returns a fresh read, because Document's uuid field is final.
   */
  public Document setDocumentInitialized(Document doc, String uuid) {
    update(DOCUMENTS, doc.getId(), "uuid", uuid);
    return findDocument(doc.getId(), false);
  }

  /**
   * Returns the next document after stamping this one, not this one: with two never-attempted
   * documents, stamping the first brings back the second, since NULL sorts before any time.
   */
  public Document setAttempted(Document doc) {
    update(DOCUMENTS, doc.getId(), "attempted_at", System.currentTimeMillis());
    return getNextDocument();
  }

  public void setUploaded(Document doc) {
    update(DOCUMENTS, doc.getId(), "uploaded", 1);
  }

  /**
   * Deletes closed, not-uploaded documents that have no page rows at all; open and uploaded
   * documents stay.
   */
  public void purgeOrphanedDocuments() {
    getWritableDatabase().delete(DOCUMENTS,
        "closed = 1 AND uploaded = 0 AND _id NOT IN (SELECT document_id FROM pages)", null);
  }

  List<DocumentPage> findPages(long documentId) {
    return queryPages("document_id = ?", documentId, null);
  }

  void update(String table, long id, String column, Object value) {
    // The value and the id are bound, while table and column go into the SQL text, so callers pass
    // the fixed names used in this package.
    getWritableDatabase().execSQL("UPDATE " + table + " SET " + column + " = ? WHERE _id = ?", new Object[] {value, id});
  }

  private Document queryDocument(String selection, String[] args, boolean withPages) {
    // The same order and limit apply to every lookup; an id or a local_uuid matches at most one
    // row, so the order matters only for getNextDocument.
    Cursor cursor = getReadableDatabase().query(DOCUMENTS, DOCUMENT_COLUMNS, selection, args, null, null, "attempted_at, _id", "1");
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      Document doc = new Document(this, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
          cursor.getInt(3) != 0, cursor.getInt(4) != 0, cursor.isNull(5) ? null : cursor.getLong(5));
      if (withPages) {
        doc.refreshPages();
      }
      return doc;
    } finally {
      cursor.close();
    }
  }

  private List<DocumentPage> queryPages(String selection, long documentId, String limit) {
    // A null limit returns every matching page.
    Cursor cursor = getReadableDatabase().query(PAGES, PAGE_COLUMNS, selection,
        new String[] {String.valueOf(documentId)}, null, null, "page_number", limit);
    try {
      List<DocumentPage> pages = new ArrayList<>();
      while (cursor.moveToNext()) {
        pages.add(new DocumentPage(this, cursor.getLong(0), cursor.getInt(1), new ImageSet(cursor.getString(2))));
      }
      return pages;
    } finally {
      cursor.close();
    }
  }
}
