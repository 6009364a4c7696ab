/*
 * Manages the SQLite database that stores the store model and its element entities through
 * ORMLite. On first creation it builds one table per entity class. On any version change it drops
 * every table and recreates them, so stored store data does not survive an upgrade. SQL failures
 * in either path are printed and swallowed, so callers cannot tell that the schema may be only
 * partly built.
 */
package com.ralvavan.storekit.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementCard;
import com.ralvavan.storekit.entity.StoreElementGrid;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.entity.StoreElementMediaBanner;
import com.ralvavan.storekit.entity.StoreElementNative;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.entity.StoreElementSubscription;
import com.ralvavan.storekit.entity.StoreElementVideo;
import com.ralvavan.storekit.entity.StoreModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "store_model.db";
    /**
     * Raising this number makes every existing install run onUpgrade, which wipes and rebuilds all
     * tables.
     */
    private static final int DATABASE_VERSION = 8;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // The first failing createTable ends the block, so the tables listed after it are not
        // created, and the exception is only printed.
        try {
            TableUtils.createTable(connectionSource, StoreModel.class);
            TableUtils.createTable(connectionSource, StoreElementBanner.class);
            TableUtils.createTable(connectionSource, StoreElementList.class);
            TableUtils.createTable(connectionSource, StoreElementPager.class);
            TableUtils.createTable(connectionSource, StoreElementNative.class);
            TableUtils.createTable(connectionSource, StoreElementVideo.class);
            TableUtils.createTable(connectionSource, StoreElementMediaBanner.class);
            TableUtils.createTable(connectionSource, StoreElementGrid.class);
            TableUtils.createTable(connectionSource, StoreElementCard.class);
            TableUtils.createTable(connectionSource, StoreElementSubscription.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, so every upgrade path discards all data and
        // rebuilds from scratch.
        try {
            // The true flag tells ORMLite to ignore errors, so a table that is already missing
            // does not stop the remaining drops. StoreModel is dropped last and created first.
            TableUtils.dropTable(connectionSource, StoreElementSubscription.class, true);
            TableUtils.dropTable(connectionSource, StoreElementBanner.class, true);
            TableUtils.dropTable(connectionSource, StoreElementList.class, true);
            TableUtils.dropTable(connectionSource, StoreElementPager.class, true);
            TableUtils.dropTable(connectionSource, StoreElementNative.class, true);
            TableUtils.dropTable(connectionSource, StoreElementVideo.class, true);
            TableUtils.dropTable(connectionSource, StoreElementMediaBanner.class, true);
            TableUtils.dropTable(connectionSource, StoreElementGrid.class, true);
            TableUtils.dropTable(connectionSource, StoreElementCard.class, true);
            TableUtils.dropTable(connectionSource, StoreModel.class, true);
            // The one-argument onCreate from the ORMLite base class obtains a connection source
            // and then calls the two-argument onCreate above.
            onCreate(database);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
