/*
 * Keeps one static SQLiteDatabase at databasePath/magnifying.db, opened lazily and shared across
 * instances; databasePath must be set first.
 */
package app.scan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlHelper {
    public static String databasePath;
    public static SQLiteDatabase database;
    public SqlHelper() {
    }
    /**
     * Runs sql1 as a statement, then returns the cursor for the sql2 query, moved to the first row
     * when it is non-empty.
     */
    public Cursor execAndQuery(String sql1, String sql2) {
        openDatabase();
        database.execSQL(sql1);
        Cursor cursor = database.rawQuery(sql2, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean openDatabase() {
        if (database == null) {
            database = SQLiteDatabase.openOrCreateDatabase(databasePath + "/magnifying.db", null);
        }
        return true;
    }

}
