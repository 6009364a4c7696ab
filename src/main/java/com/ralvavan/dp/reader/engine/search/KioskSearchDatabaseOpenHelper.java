/*
 * Opens the central index database file and builds its schema from the script
 * sql/CentralizedIndexDB.sql, run through DbUtils. An upgrade drops every listed trigger, view and
 * table and recreates the schema, so all indexed data is discarded. Foreign key enforcement is
 * turned on for each writable connection.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KioskSearchDatabaseOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "centralizedIndex.db";
    private static final String DATABASE_DIR_NAME = "databases";
    /**
     * Raising this number makes existing databases go through onUpgrade, which wipes and rebuilds
     * them.
     */
    private static final int DATABASE_VERSION = 42;
    private Context _context;

    public KioskSearchDatabaseOpenHelper(Context context)
    {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        _context = context.getApplicationContext();
    }

    public KioskSearchDatabaseOpenHelper(Context context, String dbDirectory)
    {
        super(context.getApplicationContext(), dbDirectory + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        _context = context.getApplicationContext();
    }

    private void executeDDL(SQLiteDatabase db)
    {
        try
        {
            // An IOException while reading the script is printed and swallowed, leaving the
            // database without its tables.
            DbUtils.executeSqlScript(_context, db, "sql/CentralizedIndexDB.sql");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void dropIfExists(SQLiteDatabase db)
    {
        // Triggers and views are dropped before the tables they depend on.
        db.execSQL("DROP TRIGGER IF EXISTS Text_DELETE");
        db.execSQL("DROP TRIGGER IF EXISTS Indexed_DELETE");
        db.execSQL("DROP TRIGGER IF EXISTS FTSData_INSERT");
        db.execSQL("DROP TRIGGER IF EXISTS FTSData_DELETE");
        db.execSQL("DROP VIEW IF EXISTS FTSData");
        db.execSQL("DROP VIEW IF EXISTS FTSDataView");
        db.execSQL("DROP TABLE IF EXISTS FTSData");
        db.execSQL("DROP TABLE IF EXISTS TextContent");
        db.execSQL("DROP TABLE IF EXISTS Text");
        db.execSQL("DROP TABLE IF EXISTS Page");
        db.execSQL("DROP TABLE IF EXISTS Layout");
        db.execSQL("DROP TABLE IF EXISTS Indexed");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        executeDDL(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        // Foreign key enforcement is a per-connection setting, so it is set on every open, and
        // only when the connection can write.
        if (!db.isReadOnly())
        {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Recreates the schema from scratch rather than migrating it.
        dropIfExists(db);
        onCreate(db);
    }
}
