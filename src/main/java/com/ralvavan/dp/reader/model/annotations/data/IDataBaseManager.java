package com.ralvavan.dp.reader.model.annotations.data;

/**
 * Access to an annotation database and its repositories.
 */
public interface IDataBaseManager {

    void deleteDatabase();

    Repository getAnnotationRepository();

    Repository.ApplicationCachesRepository getApplicationCachesRepository();

    AnnotationDataBridge getDatabase();

    Repository.ReferenceCachesRepository getReferenceCachesRepository();
}
