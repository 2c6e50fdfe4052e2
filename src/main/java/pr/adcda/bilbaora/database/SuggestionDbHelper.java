/*
 * Keeps a de-duplicated list of suggestion strings in SQLite and returns it newest first.
 * addSuggestion checks for a row with the same name before inserting. Any method that hits an
 * error logs it and returns false or the list read so far.
 */
package pr.adcda.bilbaora.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SuggestionDbHelper extends SQLiteOpenHelper {
    public String tableName = "suggestions";
    public String idColumn = "id";
    public String nameColumn = "name";

    public SuggestionDbHelper(Context context) {
        // Schema version 4; any upgrade from an older version drops the table, so stored
        // suggestions are lost.
        super(context, "SuggDB", null, 4);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + this.tableName + " ( " + this.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + this.nameColumn + " TEXT " + " ) ");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }

    public final boolean addSuggestion(final String value) {
        boolean created = false;
        try {
            // Duplicates are avoided by this lookup and not by a unique constraint; an exact match
            // (case-sensitive under SQLite's default collation) skips the insert and returns
            // false.
            if (!exists(value)) {
                final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
                final ContentValues contentValues = new ContentValues();
                contentValues.put(this.nameColumn, value);
                created = sqLiteDatabase.insert(this.tableName, null, contentValues) > 0;
                if (created) {
                    Log.d("DatabaseHandler.java", value + " created.");
                    return created;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return created;
    }

    /**
     * The value is passed as a bound parameter; a query error reports false, so the caller goes on
     * to insert.
     */
    private boolean exists(final String value) {
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            final Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + this.idColumn + " FROM " + this.tableName + " WHERE " + this.nameColumn + " = ?", new String[]{value});
            final boolean b = cursor != null && cursor.getCount() > 0;
            cursor.close();
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final List<String> getSuggestions() {
        final ArrayList<String> list = new ArrayList<>();
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Descending id order lists the most recently added suggestion first.
            final Cursor rawQuery = sqLiteDatabase.rawQuery("SELECT * FROM " + this.tableName + " ORDER BY " + this.idColumn + " DESC", null);
            if (rawQuery.moveToFirst()) {
                do {
                    list.add(rawQuery.getString(rawQuery.getColumnIndex(this.nameColumn)));
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
    }
}
