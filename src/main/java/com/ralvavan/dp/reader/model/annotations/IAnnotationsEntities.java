package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.utils.dao.IRepository;

/**
 * The repositories of the annotations and of their synchronization caches.
 */
public interface IAnnotationsEntities {
    IRepository<IAnnotation> getAnnotationRepository();
    IRepository<IApplicationCaches> getApplicationCachesRepository();
    IRepository<IReferenceCaches> getReferenceCachesRepository();
}
