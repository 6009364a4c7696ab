/*
 * Supplies the three local repositories for annotations, application caches and reference caches,
 * each built on first request over the one shared data bridge with its matching SQL mapper and
 * then reused.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.data.Repository;
import com.ralvavan.dp.reader.model.annotations.data.SqlAnnotationMapper;
import com.ralvavan.dp.reader.model.annotations.data.SqlApplicationCachesMapper;
import com.ralvavan.dp.reader.model.annotations.data.SqlReferenceCachesMapper;
import com.ralvavan.utils.dao.IRepository;

public class AnnotationsEntities implements IAnnotationsEntities {

    private AnnotationDataBridge _dataBridge;

    private IRepository<IAnnotation> _localAnnotRepository;

    private IRepository<IApplicationCaches> _localApplicationRepository;

    private IRepository<IReferenceCaches> _localReferenceRepository;

    /**
     * Only the bridge is stored here; no repository exists until its getter is first called.
     */
    public AnnotationsEntities(AnnotationDataBridge repository) {
        this._dataBridge = repository;
    }

    @Override
    public IRepository<IAnnotation> getAnnotationRepository() {
        // After the first call every caller gets the same repository instance, so all of them work
        // through one object over the shared bridge.
        if (_localAnnotRepository == null) {
            _localAnnotRepository = new Repository.AnnotationRepository(_dataBridge, new SqlAnnotationMapper());
        }
        return _localAnnotRepository;
    }

    @Override
    public IRepository<IApplicationCaches> getApplicationCachesRepository() {
        // Same lazy pattern, pairing the bridge with the application caches mapper.
        if (_localApplicationRepository == null) {
            _localApplicationRepository = new Repository.ApplicationCachesRepository(_dataBridge, new SqlApplicationCachesMapper());
        }
        return _localApplicationRepository;
    }

    @Override
    public IRepository<IReferenceCaches> getReferenceCachesRepository() {
        // Same lazy pattern, pairing the bridge with the reference caches mapper.
        if (_localReferenceRepository == null) {
            _localReferenceRepository = new Repository.ReferenceCachesRepository(_dataBridge, new SqlReferenceCachesMapper());
        }
        return _localReferenceRepository;
    }
}
