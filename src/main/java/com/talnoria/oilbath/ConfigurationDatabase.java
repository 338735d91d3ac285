/*
 * Stores configuration blobs in a SQLite table keyed by an integer hash. It uses an
 * SQLiteOpenHelper that opens one writable database on first use and caches it. Callers save a
 * blob under its hash, load it back by the same hash, or clear the whole table. Schema creation
 * and upgrades run as transactional batches of SQL statements.
 */
package com.talnoria.oilbath;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

public class ConfigurationDatabase extends SQLiteOpenHelper {
    public static class ConfigurationCursor extends SQLiteCursor {
        public ConfigurationCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }
    }

    /**
     * Makes every query on this helper's database return a ConfigurationCursor instead of a plain
     * SQLiteCursor.
     */
    private static final SQLiteDatabase.CursorFactory cursorFactory =
            new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(
                        SQLiteDatabase db,
                        SQLiteCursorDriver masterQuery,
                        String editTable,
                        SQLiteQuery query){
                    return new ConfigurationCursor(masterQuery, editTable, query);
                }
            };

    private static final String[] CREATE_SQL = {
            "CREATE TABLE Configurations (hash INTEGER PRIMARY KEY, configuration BLOB);",
    };

    private static final String[] DROP_SQL = {
            "DROP TABLE IF EXISTS Configurations;",
    };

    private SQLiteDatabase database = null;

    public ConfigurationDatabase(Context context) {
        // Schema version 2: when an existing database has another version, onUpgrade runs and
        // rebuilds the table.
        super(context, "Health@Home", cursorFactory, 2);
    }

    /**
     * Runs the statements in one transaction, so if any statement throws, none of the earlier ones
     * are kept.
     */
    static void executeStatements(SQLiteDatabase db, String[] stmts) {
        db.beginTransaction();
        try {
            for (String stmt : stmts) db.execSQL(stmt);
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Synchronized so that concurrent first calls open the database only once; close() clears the
     * cache so the next call reopens it.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) database = getWritableDatabase();
        return database;
    }

    public void clearConfigurations() {
      getDatabase().execSQL("DELETE FROM Configurations;");
    }

    void saveConfiguration(int hash, byte[] bytes) {
        // hash is the primary key, so saving a hash that is already present fails with a
        // constraint exception instead of replacing the row.
        getDatabase().execSQL("INSERT INTO Configurations (hash, configuration) VALUES   (?,    ?)", new Object[]{hash, bytes});
    }

    byte[] loadConfiguration(int hash) {
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM Configurations WHERE hash = ?", new String[]{String.valueOf(hash)});
        try {
            // Because hash is unique, the count is 0 or 1, and a missing hash gives null.
            if (cursor.getCount() != 1) return null;
            cursor.moveToFirst();
            // Index 1 is the configuration column, which SELECT * returns second in the table's
            // declared order.
            return cursor.getBlob(1);
        }finally {
            cursor.close();
        }
    }


    @Override
    public synchronized void close() {
        database = null;
        super.close();
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        executeStatements(db, CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table before creating it, so every stored configuration is lost on a version
        // change.
        executeStatements(db, DROP_SQL);
        executeStatements(db, CREATE_SQL);
    }

}
