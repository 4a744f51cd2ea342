/*
 * Reads and writes the app's SQLite tables for bookmarks, colours, regexes and regex test inputs.
 * Each call gets its database from the AppDatabaseHelper singleton via the caller's Context. Rows
 * are mapped by column name onto newly built model objects through their setters. Regex tests are
 * linked to their regex by regex_id: inserts write the regex before its tests, reads attach the
 * tests to each regex, and update and delete rewrite or remove the tests together with the regex.
 * Only the delete methods and insertRegexTest are synchronized on the class.
 */
package eu.selvoza.webtools.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;

import java.util.ArrayList;

/**
 * Every table is keyed by an "id" column, and all reads return full rows via SELECT *. Bookmarks
 * keep their URL in the url field, and all records keep date_modified in the date field.
 */
public class DataAccess {

  /**
   * The id column is not set, so the database assigns it. Returns the new row id, or -1 if
   * SQLiteDatabase.insert fails.
   */
  public static long insertBookmark(AnnotatedRecord bookmark, Context context) {
    ContentValues values = new ContentValues();
    values.put("name", bookmark.getName());
    values.put("url", bookmark.getUrl());
    values.put("date_modified", bookmark.getDate());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    return db.insert("bookmarks_table", null, values);
  }

  /**
   * Writes the hex and argb strings exactly as the record holds them and returns the new row id,
   * or -1 on failure.
   */
  public static long insertColor(DualFieldRecord color, Context context) {
    ContentValues values = new ContentValues();
    values.put("name", color.getName());
    values.put("hex", color.getHex());
    values.put("argb", color.getArgb());
    values.put("date_modified", color.getDate());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    return db.insert("color_table", null, values);
  }

  // function to get all colors
  public static ArrayList<DualFieldRecord> getColors(Context context) {
    ArrayList<DualFieldRecord> colorList = new ArrayList<DualFieldRecord>();
    String selectQuery = "SELECT  * FROM " + "color_table";
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    // moveToFirst is false on an empty table, so the do-while body never runs and an empty list is
    // returned.
    if (cursor.moveToFirst()) {
      do {
        DualFieldRecord color = new DualFieldRecord();
        color.setId(cursor.getLong(cursor.getColumnIndex("id"))); // Id
        color.setName(cursor.getString(cursor.getColumnIndex("name")));
        color.setArgb(cursor.getString(cursor.getColumnIndex("argb")));
        color.setHex(cursor.getString(cursor.getColumnIndex("hex")));
        color.setDate(cursor.getString(cursor.getColumnIndex("date_modified")));
        colorList.add(color);
      } while (cursor.moveToNext());
    }
    // Only the cursor is closed here, and the database obtained from the helper stays open.
    cursor.close();
    return colorList;
  }

  // function to get all bookmarks
  public static ArrayList<AnnotatedRecord> getBookmarks(Context context) {
    ArrayList<AnnotatedRecord> bookmarkList = new ArrayList<AnnotatedRecord>();
    String selectQuery = "SELECT  * FROM " + "bookmarks_table";
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor.moveToFirst()) {
      do {
        AnnotatedRecord bookmark = new AnnotatedRecord();
        bookmark.setId(cursor.getLong(cursor.getColumnIndex("id"))); // Id
        bookmark.setName(cursor.getString(cursor.getColumnIndex("name")));
        bookmark.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        bookmark.setDate(cursor.getString(cursor.getColumnIndex("date_modified")));
        bookmarkList.add(bookmark);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return bookmarkList;
  }

  // function to update the colour record
  public static int updateColor(DualFieldRecord color, Context context) {
    ContentValues values = new ContentValues();
    values.put("id", color.getId());
    values.put("name", color.getName());
    values.put("argb", color.getArgb());
    values.put("hex", color.getHex());
    values.put("date_modified", color.getDate());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    return db.update("color_table", values, "id =?",
        new String[] { String.valueOf(color.getId()) }); // updating record
  }

  // function to update the bookmark record
  public static int updateBookmark(AnnotatedRecord bookmark, Context context) {
    ContentValues values = new ContentValues();
    values.put("id", bookmark.getId());
    values.put("name", bookmark.getName());
    values.put("url", bookmark.getUrl());
    values.put("date_modified", bookmark.getDate());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    return db.update("bookmarks_table", values,
        "id =?", new String[] { String.valueOf(bookmark.getId()) }); // updating record
  }

  // function to delete bookmark by id
  public static synchronized void deleteBookmark(long pk, Context context) {
    AppDatabaseHelper.getInstance(context).getWritableDatabase()
        .delete("bookmarks_table", "id =?",
            new String[] { String.valueOf(pk) });
  }

  // function to delete color by id
  public static synchronized void deleteColor(long pk, Context context) {
    AppDatabaseHelper.getInstance(context).getWritableDatabase()
        .delete("color_table", "id =?",
            new String[] { String.valueOf(pk) });
  }

  /**
   * Inserts the regex row first so its generated id exists before any test is written. A pinned
   * entry is stored with is_predefined 1 and an unpinned one with 0. Returns the regex row id.
   */
  public static long insertRegex(Entry entry, Context context) {
    ContentValues values = new ContentValues();
    values.put("name", entry.getName());
    values.put("regex", entry.getRegex());
    values.put("replacement", entry.getReplacement());
    values.put("flags", entry.getFlags());
    values.put("is_predefined", entry.isPinned() ? 1 : 0);
    values.put("date_modified", entry.getDate());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    long id = db.insert("regex_table", null, values);
    // Each part's regex_id is set on the object itself before its insert, because insertRegexTest
    // stores whatever regex_id the part holds.
    for (EntryPart regexTest : entry.getParts()) {
      regexTest.setRegexId(id);
      insertRegexTest(regexTest, context);
    }
    return id;
  }

  /**
   * Writes only data and regex_id. The part's own id is not stored, so the database assigns a new
   * one, which this method returns.
   */
  public static synchronized long insertRegexTest(EntryPart test, Context context) {
    ContentValues values = new ContentValues();
    values.put("data", test.getData());
    values.put("regex_id", test.getRegexId());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    return db.insert("regex_tests_table", null, values);
  }

  /**
   * regexId is bound as a ? argument rather than joined into the SQL text.
   */
  public static ArrayList<EntryPart> getRegexTests(long regexId, Context context) {
    ArrayList<EntryPart> list = new ArrayList<EntryPart>();
    String selectQuery = "SELECT  * FROM " + "regex_tests_table" + " WHERE "
        + "regex_id" + " =? ";
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(regexId) });
    if (cursor.moveToFirst()) {
      do {
        EntryPart regexTest = new EntryPart();
        regexTest.setId(cursor.getLong(cursor.getColumnIndex("id"))); // Id
        regexTest.setData(cursor.getString(cursor.getColumnIndex("data")));
        regexTest.setRegexId(cursor.getLong(cursor.getColumnIndex("regex_id")));
        list.add(regexTest);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  // function to get all user-defined regexes
  public static ArrayList<Entry> getRegexes(Context context) {
    ArrayList<Entry> list = new ArrayList<Entry>();
    String selectQuery = "SELECT  * FROM " + "regex_table" + " WHERE "
        + "is_predefined" + " = 0";
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor.moveToFirst()) {
      do {
        Entry entry = new Entry();
        entry.setId(cursor.getLong(cursor.getColumnIndex("id"))); // Id
        entry.setName(cursor.getString(cursor.getColumnIndex("name")));
        entry.setRegex(cursor.getString(cursor.getColumnIndex("regex")));
        entry.setReplacement(cursor.getString(cursor.getColumnIndex("replacement")));
        entry.setPinned(false);
        entry.setParts(getRegexTests(entry.getId(), context));
        entry.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
        entry.setDate(cursor.getString(cursor.getColumnIndex("date_modified")));
        list.add(entry);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  /**
   * Removes every test row for one regex while leaving the regex row itself in place.
   */
  public static synchronized void deleteRegexTests(long regexId, Context context) {
    AppDatabaseHelper.getInstance(context).getWritableDatabase()
        .delete("regex_tests_table", "regex_id =?",
            new String[] { String.valueOf(regexId) });
  }

  /**
   * Deletes the regex row and then every test row whose regex_id pointed at it.
   */
  public static synchronized void deleteRegex(long id, Context context) {
    AppDatabaseHelper.getInstance(context).getWritableDatabase()
        .delete("regex_table", "id =?",
            new String[] { String.valueOf(id) });
    AppDatabaseHelper.getInstance(context).getWritableDatabase()
        .delete("regex_tests_table", "regex_id =?",
            new String[] { String.valueOf(id) });
  }

  /**
   * Replaces the tests wholesale: all stored tests for this id are deleted, each current part is
   * reinserted with regex_id set to the entry's id, and only then is the regex row updated.
   * Reinserted tests get new row ids in the database, but the EntryPart objects keep their old id
   * values. Returns the same entry it was given.
   */
  public static Entry updateRegex(Entry entry, Context context) {
    ContentValues values = new ContentValues();
    values.put("id", entry.getId());
    values.put("name", entry.getName());
    values.put("regex", entry.getRegex());
    values.put("replacement", entry.getReplacement());
    values.put("flags", entry.getFlags());
    values.put("is_predefined", entry.isPinned() ? 1 : 0);
    // Deleting before reinserting means a shorter part list leaves no old tests behind, and an
    // empty list leaves the regex with no tests.
    deleteRegexTests(entry.getId(), context);
    for (int i = 0; i < entry.getParts().size(); i++) {
      EntryPart regexTest = entry.getParts().get(i);
      regexTest.setRegexId(entry.getId());
      insertRegexTest(regexTest, context);
    }
    values.put("date_modified", entry.getDate());
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
    db.update("regex_table", values,
        "id =?", new String[] { String.valueOf(entry.getId()) });
    return entry;
  }

  /**
   * Same mapping as getRegexes, but for is_predefined = 1 and with pinned set true.
   */
  public static ArrayList<Entry> getPredefinedRegexes(Context context) {
    ArrayList<Entry> list = new ArrayList<Entry>();
    String selectQuery = "SELECT  * FROM " + "regex_table" + " WHERE "
        + "is_predefined" + " = 1";
    SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor.moveToFirst()) {
      do {
        Entry entry = new Entry();
        entry.setId(cursor.getLong(cursor.getColumnIndex("id"))); // Id
        entry.setName(cursor.getString(cursor.getColumnIndex("name")));
        entry.setRegex(cursor.getString(cursor.getColumnIndex("regex")));
        entry.setReplacement(cursor.getString(cursor.getColumnIndex("replacement")));
        entry.setPinned(true);
        entry.setParts(getRegexTests(entry.getId(), context));
        entry.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
        entry.setDate(cursor.getString(cursor.getColumnIndex("date_modified")));
        list.add(entry);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }
}
