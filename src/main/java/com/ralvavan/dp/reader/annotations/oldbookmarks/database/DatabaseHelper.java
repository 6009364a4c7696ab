/*
 * Opens the old bookmark SQLite database through OrmLite and hands out one DAO per table. The
 * helper and the three DAOs are kept in static fields and created lazily on first request, so all
 * callers share them. The static exists and delete methods work on the database file by name and
 * do not need a helper instance. A schema change drops and recreates all three tables, losing
 * their rows.
 */
package com.ralvavan.dp.reader.annotations.oldbookmarks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.annotations.oldbookmarks.model.Bookmark;
import com.ralvavan.dp.reader.annotations.oldbookmarks.model.BookmarkIssue;
import com.ralvavan.dp.reader.annotations.oldbookmarks.model.BookmarkNote;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "AFbookmarks.db";
    /**
     * Any change to this number makes onUpgrade drop and recreate all tables.
     */
    private static final int DATABASE_VERSION = 22;

    /**
     * Built from the first context passed to getInstance; contexts passed later are ignored.
     */
    private static DatabaseHelper _instance;

    /**
     * Static and lazily created from the connectionSource of the helper that first asks for them.
     */
    private static SuperDao<BookmarkIssue, String> _bookmarkIssueDao;
    private static SuperDao<Bookmark, String> _bookmarkDao;
    private static SuperDao<BookmarkNote, String> _bookmarkNoteDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void delete(Context context) {
        if (exists(context)) {
            // Removes the database file; when no file exists, nothing is done.
            context.deleteDatabase(DATABASE_NAME);
        }
    }

    public static boolean exists(Context context) {
        // getDatabasePath only builds the path, so this check neither opens nor creates the
        // database.
        File databaseFile = context.getDatabasePath(DATABASE_NAME);
        return databaseFile.exists();
    }

    public static DatabaseHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new DatabaseHelper(context);
        }
        return _instance;
    }

    public SuperDao<Bookmark, String> getBookmarkDao() {
        if (_bookmarkDao == null)
            _bookmarkDao = new SuperDao<Bookmark, String>(connectionSource, Bookmark.class);
        return _bookmarkDao;
    }

    public SuperDao<BookmarkIssue, String> getBookmarkIssueDao() {
        if (_bookmarkIssueDao == null)
            _bookmarkIssueDao = new SuperDao<BookmarkIssue, String>(connectionSource, BookmarkIssue.class);
        return _bookmarkIssueDao;
    }

    public SuperDao<BookmarkNote, String> getBookmarkNoteDao() {
        if (_bookmarkNoteDao == null)
            _bookmarkNoteDao = new SuperDao<BookmarkNote, String>(connectionSource, BookmarkNote.class);
        return _bookmarkNoteDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource source) {
        try {
            // An exception stops the remaining tables from being created; it is printed and not
            // rethrown.
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, BookmarkNote.class);
            TableUtils.createTable(connectionSource, BookmarkIssue.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        try {
            // The true argument makes OrmLite ignore errors such as a missing table, so a partly
            // created schema can still be dropped.
            TableUtils.dropTable(connectionSource, Bookmark.class, true);
            TableUtils.dropTable(connectionSource, BookmarkNote.class, true);
            TableUtils.dropTable(connectionSource, BookmarkIssue.class, true);

            // Recreates the three tables right after they are dropped.
            onCreate(db);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
