/*
 * Holds the CREATE TABLE statements for the app's four SQLite tables as string constants, each
 * built by joining column names and types. The database helper's onCreate executes them to build
 * the schema.
 */
package eu.selvoza.webtools.helpers;

/**
 * Stores sql queries for table creation
 */
public class DatabaseSchema {

    /**
     * Unlike the other tables, date_modified here is plain TEXT with no default, so it stays null
     * unless an insert sets it.
     */
    public final static String regexTableSql = "CREATE TABLE " + "regex_table" + "(" +
            "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name" + " TEXT, " +
            "regex" + " TEXT, " +
            "replacement" + " TEXT, " +
            "flags" + " INTEGER, " +
            "data" + " TEXT, " +
            "is_predefined" + " INTEGER, " +
            "date_modified" + " TEXT" + ")";

    /**
     * date_modified defaults to the insert time through CURRENT_TIMESTAMP.
     */
    public final static String colorTableSql = "CREATE TABLE " + "color_table" + "(" +
            "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name" + " TEXT, " +
            "argb" + " TEXT, " +
            "hex" + " TEXT, " +
            "date_modified" + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";

    /**
     * Each test row points at a regex_table id through regex_id, and SQLite enforces this foreign
     * key only when foreign key support is switched on for the connection.
     */
    public final static String regexTestsTableSql = "CREATE TABLE " + "regex_tests_table" + "(" +
            "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "data" + " TEXT, " +
            "regex_id" + " INTEGER, " +
            " FOREIGN KEY (" + "regex_id" + ") REFERENCES " +
            "regex_table" + "(" + "id" + "))";

    public final static String bookmarksTableSql = "CREATE TABLE " + "bookmarks_table" + "(" +
            "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name" + " TEXT, " +
            "url" + " TEXT, " +
            "date_modified" + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
}
