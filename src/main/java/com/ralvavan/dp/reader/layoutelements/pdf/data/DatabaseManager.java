/*
 * Holds one process-wide manager around the annotation data bridge and hands out repositories
 * built on that bridge. The first call to getInstance creates the bridge from its context, and
 * release drops the instance so a later call builds a new one.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.data;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.data.IDataBaseManager;
import com.ralvavan.dp.reader.model.annotations.data.Repository;
import com.ralvavan.dp.reader.model.annotations.data.SqlApplicationCachesMapper;
import com.ralvavan.dp.reader.model.annotations.data.SqlReferenceCachesMapper;

public class DatabaseManager implements IDataBaseManager {
    /**
     * The shared instance. It is null before the first getInstance and after release.
     */
    public static DatabaseManager _instance;

    AnnotationDataBridge _database;

    private DatabaseManager(Context context) {
        _database = AnnotationDataBridge.getInstance(context);
    }

    /**
     * Only the first call's context is used; contexts passed to later calls are ignored until
     * release.
     */
    public static DatabaseManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new DatabaseManager(context);
        }
        return _instance;
    }

    /**
     * Objects that already hold the old instance or its repositories keep using them.
     */
    public static void release() {
        _instance = null;
    }

    @Override
    public void deleteDatabase() {
        _database.deleteDatabase();
    }

    @Override
    public Repository getAnnotationRepository() {
        // Each call builds a new repository, pairing the shared bridge with the PDF text mapper
        // and the annotation table description.
        return new Repository<>(_database, new SqlPDFTextAnnotationMapper(), new Repository.AnnotationTableDescription());
    }

    @Override
    public Repository.ApplicationCachesRepository getApplicationCachesRepository() {
        return new Repository.ApplicationCachesRepository(_database, new SqlApplicationCachesMapper());
    }

    @Override
    public AnnotationDataBridge getDatabase() {
        return _database;
    }

    @Override
    public Repository.ReferenceCachesRepository getReferenceCachesRepository() {
        return new Repository.ReferenceCachesRepository(_database, new SqlReferenceCachesMapper());
    }
}
