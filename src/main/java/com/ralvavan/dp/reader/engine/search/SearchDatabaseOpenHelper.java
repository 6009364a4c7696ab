/*
 * Creates and upgrades the search database schema through SQLiteOpenHelper at schema version 38. A
 * new database gets its tables from a bundled SQL script. Any version change drops the listed
 * triggers, views and tables and rebuilds them from that script, discarding stored index data.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;

import java.io.IOException;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchDatabaseOpenHelper extends SQLiteOpenHelper {
    private Context _context;

    public SearchDatabaseOpenHelper(Context context, String databasePath) {
        // Keeps only the application context, so the helper never holds the caller's short-lived
        // context.
        super(context.getApplicationContext(), databasePath, null, 38);
        _context = context.getApplicationContext();
    }

    private void dropIfExists(SQLiteDatabase db) {
        // Each statement uses IF EXISTS, so an upgrade succeeds whichever of these objects the old
        // schema had.
        db.execSQL("DROP TRIGGER IF EXISTS Page_DELETE");
        db.execSQL("DROP TRIGGER IF EXISTS FTSData_INSERT");
        db.execSQL("DROP TRIGGER IF EXISTS FTSData_DELETE");
        db.execSQL("DROP VIEW IF EXISTS FTSData");
        db.execSQL("DROP VIEW IF EXISTS FTSDataView");
        db.execSQL("DROP TABLE IF EXISTS FTSData");
        db.execSQL("DROP TABLE IF EXISTS PageContent");
        db.execSQL("DROP TABLE IF EXISTS Page");
        db.execSQL("DROP TABLE IF EXISTS Layout");
    }

    private void executeDDL(SQLiteDatabase db) {
        try {
            DbUtils.executeSqlScript(_context, db, "com/ralvavan/dp/reader/engine/search/documentDB.sql");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeDDL(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIfExists(db);
        onCreate(db);
    }
}
