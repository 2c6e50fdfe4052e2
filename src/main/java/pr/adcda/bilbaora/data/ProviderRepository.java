/*
 * Single SQLite database with three tables: engines, the results of the current search grouped by
 * provider id, and one category/sort state row per provider. Engines are added once and read back
 * in insertion order; reset clears results and states between searches but keeps the engines.
 * States must first be written with saveState, because updateSelection, clearRegCat and
 * clearRegDate only update an existing row. All access goes through one shared instance from
 * getInstance.
 */
package pr.adcda.bilbaora.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import pr.adcda.bilbaora.model.ProviderState;
import pr.adcda.bilbaora.model.SearchEngine;
import pr.adcda.bilbaora.model.SearchItem;

/**
 * Keeps the configured search engines, each provider's last results and each provider's
 * category/sort state.
 */
public final class ProviderRepository extends SQLiteOpenHelper {

    /**
     * Shared by every caller of getInstance and created on first use.
     */
    private static ProviderRepository instance;

    /**
     * Name of the engines table, read by onCreate, onUpgrade and every engine query; a changed
     * value points all of them at another table.
     */
    public String tableName = "providers";
    private static final String RESULTS = "results";
    private static final String STATES = "states";

    public static synchronized ProviderRepository getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding an activity.
            instance = new ProviderRepository(context.getApplicationContext());
        }
        return instance;
    }

    private ProviderRepository(Context context) {
        // Version 1; raising it runs onUpgrade.
        super(context, "ProvidersDB", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The engine id is not a key, so adding the same engine twice stores two rows, and
        // getEngine then returns the one added first.
        db.execSQL("CREATE TABLE " + tableName + " (id INTEGER, name TEXT, enabled INTEGER, loadmore INTEGER, magnet_endpoint TEXT, categories TEXT, sort_orders TEXT, search_url TEXT)");
        db.execSQL("CREATE TABLE " + RESULTS + " (provider_id INTEGER, title TEXT, detail_url TEXT, category TEXT, upload_date TEXT, size TEXT, author TEXT, torrent_link TEXT, hash TEXT, description TEXT)");
        // provider_id as primary key allows one state row per provider, which saveState replaces
        // on conflict.
        db.execSQL("CREATE TABLE " + STATES + " (provider_id INTEGER PRIMARY KEY, category_index INTEGER, date_index INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops all three tables and recreates them, so stored engines,
        // results and states are lost.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.execSQL("DROP TABLE IF EXISTS " + RESULTS);
        db.execSQL("DROP TABLE IF EXISTS " + STATES);
        onCreate(db);
    }

    public final void addProvider(SearchEngine engine) {
        ContentValues values = new ContentValues();
        values.put("id", engine.id);
        values.put("name", engine.name);
        // Booleans are stored as 1 or 0 and read back as true only when the value is 1.
        values.put("enabled", engine.enabled ? 1 : 0);
        values.put("loadmore", engine.loadMoreSupported ? 1 : 0);
        values.put("magnet_endpoint", engine.magnetEndpoint);
        // Stored as comma-joined text that toIntArray turns back into an int array.
        values.put("categories", engine.joinCategories());
        values.put("sort_orders", engine.joinSortOrders());
        values.put("search_url", engine.searchUrl);
        // Plain insert with no check for an existing row with this id.
        getWritableDatabase().insert(tableName, null, values);
    }

    /**
     * The stored engines in the order they were added.
     */
    public final ArrayList<SearchEngine> getProviders() {
        return queryEngines(null, null);
    }

    /**
     * Returns null when no engine has this id.
     */
    public final SearchEngine getEngine(int id) {
        ArrayList<SearchEngine> engines = queryEngines("id = ?", new String[]{String.valueOf(id)});
        // When several rows share the id, the one added first wins.
        return engines.isEmpty() ? null : engines.get(0);
    }

    /**
     * Returns null when no engine has this name.
     */
    public final SearchEngine findEngine(String name) {
        ArrayList<SearchEngine> engines = queryEngines("name = ?", new String[]{name});
        return engines.isEmpty() ? null : engines.get(0);
    }

    /**
     * Ids of the engines stored as enabled, in insertion order; an empty array when none are
     * enabled.
     */
    public final int[] getConcurrentProviderIds() {
        ArrayList<SearchEngine> engines = queryEngines("enabled = ?", new String[]{"1"});
        int[] ids = new int[engines.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = engines.get(i).id;
        }
        return ids;
    }

    private ArrayList<SearchEngine> queryEngines(String selection, String[] args) {
        ArrayList<SearchEngine> engines = new ArrayList<>();
        // Ordering by rowid returns rows in insertion order; a null selection reads all rows.
        Cursor c = getReadableDatabase().query(tableName, null, selection, args, null, null, "rowid");
        while (c.moveToNext()) {
            engines.add(new SearchEngine(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getInt(c.getColumnIndex("enabled")) == 1,
                    c.getInt(c.getColumnIndex("loadmore")) == 1,
                    c.getString(c.getColumnIndex("magnet_endpoint")),
                    toIntArray(c.getString(c.getColumnIndex("categories"))),
                    toIntArray(c.getString(c.getColumnIndex("sort_orders"))),
                    c.getString(c.getColumnIndex("search_url"))));
        }
        c.close();
        return engines;
    }

    /**
     * Reads the form written by joinCategories()/joinSortOrders(): "1,4,7" gives {1,4,7}.
     */
    private static int[] toIntArray(String joined) {
        // Null or empty text means no values, giving an empty array.
        if (joined == null || joined.length() == 0) {
            return new int[0];
        }
        // split drops trailing empty parts, so "1,4," gives {1,4}, but "1,,4" reaches parseInt
        // with "" and throws NumberFormatException.
        String[] parts = joined.split(",");
        int[] array = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            array[i] = Integer.parseInt(parts[i]);
        }
        return array;
    }

    /**
     * Forgets every stored result and state, for a new search.
     */
    public final void reset() {
        // Engines stay; only results and states are removed.
        getWritableDatabase().delete(RESULTS, null, null);
        getWritableDatabase().delete(STATES, null, null);
    }

    /**
     * Stores the items under their own provider id (SearchItem.providerId).
     */
    public final void saveResults(ArrayList<SearchItem> results) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole list: if an exception leaves the loop, endTransaction
        // rolls back every row inserted so far; an empty list commits nothing.
        db.beginTransaction();
        try {
            for (SearchItem item : results) {
                ContentValues values = new ContentValues();
                // Each item is filed under its own providerId, so one call can store rows for
                // several providers.
                values.put("provider_id", item.providerId);
                values.put("title", item.title);
                values.put("detail_url", item.size);
                values.put("category", item.category);
                values.put("upload_date", item.leechers);
                values.put("size", item.date);
                values.put("author", item.magnet);
                values.put("torrent_link", item.torrentLink);
                values.put("hash", item.seeders);
                values.put("description", item.magnetPageParam);
                db.insert(RESULTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows of one provider in the order they were saved; an empty list when it has none.
     */
    public final ArrayList<SearchItem> getResults(int providerId) {
        ArrayList<SearchItem> results = new ArrayList<>();
        Cursor c = getReadableDatabase().query(RESULTS, null, "provider_id = ?", new String[]{String.valueOf(providerId)}, null, null, "rowid");
        while (c.moveToNext()) {
            results.add(new SearchItem(
                    c.getString(c.getColumnIndex("title")),
                    c.getString(c.getColumnIndex("detail_url")),
                    c.getString(c.getColumnIndex("category")),
                    c.getString(c.getColumnIndex("upload_date")),
                    c.getString(c.getColumnIndex("size")),
                    c.getString(c.getColumnIndex("author")),
                    c.getString(c.getColumnIndex("torrent_link")),
                    c.getString(c.getColumnIndex("hash")),
                    c.getInt(c.getColumnIndex("provider_id")),
                    c.getString(c.getColumnIndex("description"))));
        }
        c.close();
        return results;
    }

    public final void clearResults(int providerId) {
        // Removes only this provider's results; its state row stays.
        getWritableDatabase().delete(RESULTS, "provider_id = ?", new String[]{String.valueOf(providerId)});
    }

    public final void saveState(ProviderState state) {
        ContentValues values = new ContentValues();
        values.put("provider_id", state.providerId);
        values.put("category_index", state.categoryIndex);
        values.put("date_index", state.dateIndex);
        // Replace on the primary key: a second save for the same provider overwrites the first.
        getWritableDatabase().insertWithOnConflict(STATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no state was saved for the provider.
     */
    public final ProviderState getState(int providerId) {
        ProviderState state = null;
        Cursor c = getReadableDatabase().query(STATES, null, "provider_id = ?", new String[]{String.valueOf(providerId)}, null, null, null);
        // At most one row exists per provider, so the first row is the only one.
        if (c.moveToFirst()) {
            state = new ProviderState();
            state.providerId = providerId;
            state.categoryIndex = c.getInt(c.getColumnIndex("category_index"));
            state.dateIndex = c.getInt(c.getColumnIndex("date_index"));
        }
        c.close();
        return state;
    }

    /**
     * Stores the chosen category and/or sort index; -1 leaves that part as it is.
     */
    public final void updateSelection(int providerId, int categoryIndex, int sortIndex) {
        // Example: (5, -1, 2) updates only date_index of provider 5. With both indexes -1 the
        // values are empty, which SQLiteDatabase.update rejects with an IllegalArgumentException.
        ContentValues values = new ContentValues();
        if (categoryIndex != -1) {
            values.put("category_index", categoryIndex);
        }
        if (sortIndex != -1) {
            values.put("date_index", sortIndex);
        }
        updateState(providerId, values);
    }

    public final void clearRegCat(int providerId) {
        ContentValues values = new ContentValues();
        // Sets the category index to 0 and keeps the sort index.
        values.put("category_index", 0);
        updateState(providerId, values);
    }

    public final void clearRegDate(int providerId) {
        ContentValues values = new ContentValues();
        // Sets the sort index to 0 and keeps the category index.
        values.put("date_index", 0);
        updateState(providerId, values);
    }

    private void updateState(int providerId, ContentValues values) {
        // Changes nothing when the provider has no state row yet; no row is inserted.
        getWritableDatabase().update(STATES, values, "provider_id = ?", new String[]{String.valueOf(providerId)});
    }
}
