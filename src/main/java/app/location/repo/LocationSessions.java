/*
 * A single helper opens locations.db, and its LocationQueries and SelectAll work on the helper's
 * writable or readable database. Inserts replace rows by id, and transaction() groups writes so
 * that a failure rolls them all back.
 */
package app.location.repo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.db.LocationRecord;
import kit.android.AppContext;

/**
 * The locations database on the device's SQLite: one table of location ids and their JSON.
 */
public final class LocationSessions extends SQLiteOpenHelper {
    /**
     * It is created on the first getInstance() call from the app context.
     */
    private static LocationSessions instance;
    private final LocationQueries queries = new LocationQueries();

    private LocationSessions(Context context) {
        // The schema is at version 1, and onUpgrade does nothing.
        super(context, "locations.db", null, 1);
    }

    /**
     * Being synchronized, concurrent first calls still make only one helper.
     */
    public static synchronized LocationSessions getInstance() {
        if (instance == null) {
            instance = new LocationSessions(AppContext.getInstance().getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is the primary key, there is at most one row per location.
        db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public LocationQueries getLocationQueries() {
        return queries;
    }

    public final class LocationQueries {
        /**
         * Runs the body in one transaction: all its writes, or none.
         */
        public void transaction(Runnable body) {
            // SQLiteOpenHelper returns the same open database, so insert and delete called in the
            // body join this transaction.
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                body.run();
                // If the body throws, this step is skipped, endTransaction rolls back every write,
                // and the exception propagates.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public void insert(String id, String json) {
            // An existing row with the same id is overwritten rather than failing.
            getWritableDatabase().execSQL("INSERT OR REPLACE INTO location (id, json) VALUES (?, ?)", new Object[]{id, json});
        }

        public void delete(String id) {
            // Deleting an id that is not stored changes nothing.
            getWritableDatabase().execSQL("DELETE FROM location WHERE id = ?", new Object[]{id});
        }

        public SelectAll selectAll() {
            // The query runs only when executeAsList is called, and each call reads the table
            // afresh.
            return new SelectAll();
        }
    }

    public final class SelectAll {
        public List<LocationRecord> executeAsList() {
            ArrayList<LocationRecord> list = new ArrayList<>();
            // Try-with-resources closes the cursor, and an empty table gives an empty list.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, json FROM location", null)) {
                while (cursor.moveToNext()) {
                    list.add(new LocationRecord(cursor.getString(0), cursor.getString(1)));
                }
            }
            return list;
        }
    }
}
