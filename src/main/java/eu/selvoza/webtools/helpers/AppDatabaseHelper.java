package eu.selvoza.webtools.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;

import java.util.ArrayList;

/**
 * SQLite Helper which builds database operations and helper methods
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static AppDatabaseHelper instance;

    /**
     * Database file "webtools_db" at schema version 1. onCreate runs only when the file does not
     * exist yet.
     */
    public AppDatabaseHelper(final Context context) {
        super(context, "webtools_db", null, 1);
    }

    /**
     * Synchronized lazy singleton. It keeps only the application context, so the shared helper
     * never holds an Activity alive.
     */
    public static synchronized AppDatabaseHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new AppDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * load data for pre-defined validation regular expressions from string-array resource files
     *
     * @param index         used to identify which data to load from the string-array res files, 0-6 are known
     * @param context       app context used to get resources
     * @return EntryPart list which contains all of the data from the corresponding validation string-array
     */
    private static ArrayList<EntryPart> loadValidationData(int index, final Context context) {
        // Indexes 0 to 6 each pick one string array. Any other index returns an empty list, never
        // null.
        ArrayList<EntryPart> regexTests = new ArrayList<>();
        String[] data = null;
        switch (index) {
            case 0:
                data = context.getResources().getStringArray(R.array.validate_email_data);
                break;
            case 1:
                data = context.getResources().getStringArray(R.array.validate_date_data);
                break;
            case 2:
                data = context.getResources().getStringArray(R.array.validate_phone_number_data);
                break;
            case 3:
                data = context.getResources().getStringArray(R.array.validate_time_data);
                break;
            case 4:
                data = context.getResources().getStringArray(R.array.validate_password_data);
                break;
            case 5:
                data = context.getResources().getStringArray(R.array.validate_url_data);
                break;
            case 6:
                data = context.getResources().getStringArray(R.array.validate_txt_path_data);
                break;
        }
        if (data != null) {
            for (String testText : data) {
                EntryPart regexTest = new EntryPart();
                regexTest.setData(testText);
                regexTests.add(regexTest);
            }
        }
        return regexTests;
    }

    /**
     * inserts all of the pre-defined validation regular expressions into the database so that these
     * are always available to the user
     *
     * @param context   application context which is used to get resource strings
     */
    public static void insertPredefinedRegexes(final Context context) {
        String[] names = context.getResources().getStringArray(R.array.regex_predefined_names);
        String[] expressions = context.getResources().getStringArray(R.array.regex_predefined_expression);
        // Pairs names[i] with expressions[i] and validation data i. expressions needs at least as
        // many items as names, and only the first seven entries get validation data.
        for (int i = 0; i < names.length; i++) {
            Entry entry = new Entry();
            entry.setName(names[i]);
            entry.setRegex(expressions[i]);
            entry.setReplacement("");
            entry.setParts(loadValidationData(i, context));
            // Entries are pinned and stored through DataRepository rather than written to this
            // database directly.
            entry.setPinned(true);
            DataRepository.getInstance().addEntry(entry, context);
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        // Creates regex_table before regex_tests_table, whose foreign key names it.
        sqLiteDatabase.execSQL(DatabaseSchema.bookmarksTableSql);
        sqLiteDatabase.execSQL(DatabaseSchema.regexTableSql);
        sqLiteDatabase.execSQL(DatabaseSchema.regexTestsTableSql);
        sqLiteDatabase.execSQL(DatabaseSchema.colorTableSql);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i("DB onUpgrade", "onUpgrade() from " + oldVersion + " to " + newVersion);
    }
}
