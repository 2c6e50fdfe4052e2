/*
 * Stores search history in a SQLite table of auto-numbered rows, each holding a name and a
 * millisecond timestamp. Its methods add entries, list them newest first and delete them by id.
 * Each operation catches its own exceptions, logs them, and returns false or the list gathered so
 * far in place of throwing.
 */
package pr.adcda.bilbaora.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public final class HistoryDbHelper extends SQLiteOpenHelper {

    /**
     * Every method splices these table and column names into its SQL text, so changing one after
     * the table exists makes those queries fail until the schema is recreated.
     */
    public String tableName = "history";
    public String idColumn = "id";
    public String nameColumn = "name";
    public String timestampColumn = "timestamp";

    public HistoryDbHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade.
        super(context, "HistoryDB", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + this.tableName + " ( " + this.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + this.nameColumn + " TEXT ," + this.timestampColumn + " INTEGER " + " ) ");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all stored history and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }

    public final boolean addEntry(final String value) {
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            final ContentValues contentValues = new ContentValues();
            contentValues.put(this.nameColumn, value);
            contentValues.put(this.timestampColumn, System.currentTimeMillis());
            // insert returns the new row id, or -1 on failure, so any positive id counts as
            // created.
            final boolean created = sqLiteDatabase.insert(this.tableName, null, contentValues) > 0;
            if (created) {
                Log.d("HistoryDbHandler", value + " created.");
                return created;
            }
            return created;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final ArrayList<HistoryEntry> getEntries() {
        final ArrayList<HistoryEntry> list = new ArrayList<>();
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Ordering by the autoincrement id puts the most recently added entry first, whatever
            // the timestamp values are.
            final Cursor rawQuery = sqLiteDatabase.rawQuery("SELECT * FROM " + this.tableName + " ORDER BY " + this.idColumn + " DESC", null);
            if (rawQuery.moveToFirst()) {
                do {
                    final HistoryEntry e = new HistoryEntry (
                            rawQuery.getInt(rawQuery.getColumnIndex(this.idColumn)),
                            rawQuery.getLong(rawQuery.getColumnIndex(this.timestampColumn)),
                            rawQuery.getString(rawQuery.getColumnIndex(this.nameColumn))
                    );
                    list.add(e);
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
    }

    public final boolean deleteEntry(final int id) {
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // The int id is concatenated into the where clause; the result counts the deleted
            // rows, so an unknown id gives false.
            final int result = sqLiteDatabase.delete(this.tableName, this.idColumn + "=" + id, null);
            final boolean deleted = result > 0;
            return deleted;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
