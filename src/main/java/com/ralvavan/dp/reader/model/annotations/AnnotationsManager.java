/*
 * Keeps an in-memory, queryable index of one user's bookmarks and notes for one issue and reader,
 * loads it from the annotation repository on a background task, and writes each change back
 * asynchronously. The constructor records the ids, starts a clock-drift check and then starts the
 * first load. Until AnnotationsLoader finishes, _annotations is null and save does nothing. The
 * creation methods only build annotations, while save and delete update the index, notify
 * registered listeners and queue the write. synchronize asks the synchronization service about
 * remote changes and reloads when there were some.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.dao.ObjectCriteria;

import app.query.CachingQueryEngine;

import collection.AnnotationIndex;
import collection.AnnotationIndexFactory;

import compoundindex.IndexSpecs;

import query.Criteria;
import query.Criterion;

import logical.TypeFilter;

import ordering.Ordering;
import ordering.Sort;

import comparison.EqualityCriterion;

import resultset.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnnotationsManager {

    /**
     * Listeners are called synchronously on the thread that runs save or delete, and on the UI
     * thread after a load. onLoaded fires after each completed load, not only the first.
     */
    public interface AnnotationsModificationListener {
        void onAnnotationUpdated(IAnnotation annotation, ModificationType modificationType);

        void onLoaded();
    }

    public enum ModificationType {
        New, Updated, Deleted
    }

    /**
     * Milliseconds added to the system clock by getDateWithLocalOffset. It stays 0 unless the
     * network check reports a drift larger than ten minutes.
     */
    protected long _timeDiff;
    protected Context _context;
    protected AnnotationsSettings _annotationsSettings;
    protected IAnnotationsEntities _annotationsEntities;
    /**
     * Null until the first AnnotationsLoader completes. Each completed load replaces it with a
     * fresh index rather than merging into it.
     */
    private AnnotationIndex<IAnnotation> _annotations;
    protected String _issueId;
    protected String _userId;
    protected String _appId;
    protected String _readerId;
    protected boolean _isRightToLeft;
    protected String _currentPage;

    /**
     * Copy-on-write, so listeners can add or remove themselves from inside a callback without
     * disturbing the loop in progress.
     */
    protected CopyOnWriteArrayList<AnnotationsModificationListener> _annotationsModificationListeners;

    protected Handler _handler;

    /**
     * Null when no settings were passed, which makes synchronize do nothing.
     */
    protected AnnotationSynchronizationService _synchClient;

    /**
     * Holds the running load so that a repeated request with the same ids can be skipped. It is
     * reset to null in onPostExecute.
     */
    protected AnnotationsLoader _loadingTask;

    /**
     * Used by getBookmarksAndNotes and getNotes. Annotations whose location is not a
     * PagePositionLocation get 0 for all three keys and so sort together.
     */
    protected Ordering<IAnnotation> _orderByPageLocation;

    /**
     * Null or empty ids are normalised to empty strings, so the first load never passes null as a
     * query parameter. The application id comes from the package name. load() runs last, after
     * every field it reads has been set.
     */
    public AnnotationsManager(Context context, AnnotationsSettings annotationsSettings, String issueId, String userId, String readerId, IAnnotationsEntities annotationsEntities, boolean isRightToLeft) {
        _handler = SafeHandler.getInstance().createHandler();
        _issueId = "";
        _userId = "";
        _timeDiff = 0;
        _context = context;
        _annotationsSettings = annotationsSettings;
        _annotationsEntities = annotationsEntities;
        _userId = TextUtils.isEmpty(userId) ? "" : userId;
        _issueId = TextUtils.isEmpty(issueId) ? "" : issueId;
        _readerId = TextUtils.isEmpty(readerId) ? "" : readerId;
        _appId = context.getApplicationContext().getPackageName();
        _annotationsModificationListeners = new CopyOnWriteArrayList<>();
        if (_annotationsSettings != null) {
            _synchClient = new AnnotationSynchronizationService(context, annotationsSettings);
        }
        _orderByPageLocation =
                // ordering by location
                Criteria.sortBy(
                        // by section
                        Criteria.ascending(IAnnotationAttributes.ANNOTATION_ARTICLE_LOCATION),
                        // then by spread (in case of multiple spreads)
                        Criteria.ascending(IAnnotationAttributes.ANNOTATION_SPREAD_LOCATION),
                        // then by page, descending for right-to-left (in case of multiple pages in spread)
                        isRightToLeft ? Criteria.descending(IAnnotationAttributes.ANNOTATION_PAGE_LOCATION) : Criteria.ascending(IAnnotationAttributes.ANNOTATION_PAGE_LOCATION));


        DeviceUtils.getNetworkDateDifferenceAsync(new DeviceUtils.OnCheckDateDifferenceListener() {
            @Override
            public void onDateDifferenceChecked(long timeDiffMs) {
                // -1 is treated as "no result", and _timeDiff then stays 0.
                if (timeDiffMs == -1) {
                    return;
                }

                // the device is out of sync more than 10 mins (time in ms)
                if (Math.abs(timeDiffMs) > 10 * 60 * 1000) {
                    // 10 * 60 * 1000 is 600000 ms. A reported drift of 900000 ms is stored and
                    // added to every later timestamp, while 300000 ms is ignored.
                    _timeDiff = timeDiffMs;
                    Toast.makeText(_context, R.string.annot_date_innacurate_please_enable_automatic_date, Toast.LENGTH_LONG).show();

                }
            }
        });
        load();
    }

    /**
     * Runs the write on an AsyncTask, so callers return before anything is stored. Any exception
     * is printed and dropped, and the in-memory index keeps the change made before the call.
     */
    private void internalSave(final IAnnotation annotation) {
        AsyncTask<IAnnotation, Object, Object> asyncTask;
        asyncTask = new AsyncTask<IAnnotation, Object, Object>() {
            @Override
            protected Object doInBackground(IAnnotation... params) {
                try {
                    IAnnotation annotation = params[0];
                    if (annotation != null) {
                        // Refreshes the modification date with the drift-corrected time before
                        // writing.
                        annotation.setModificationDate(getDateWithLocalOffset());
                        _annotationsEntities.getAnnotationRepository().save(annotation);
                        // After the annotation is written, a ReferenceCaches record keyed by app,
                        // user and issue is saved with the same modification date as the
                        // annotation just written.
                        ReferenceCaches cache = new ReferenceCaches();
                        cache.setAppId(_appId);
                        cache.setUserId(_userId);
                        cache.setRefId(_issueId);
                        cache.setModificationDate(annotation.getModificationDate());
                        _annotationsEntities.getReferenceCachesRepository().save(cache);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        asyncTask.execute(annotation);
    }

    /**
     * Calls every registered listener in order on the calling thread. A listener that throws stops
     * the ones after it.
     */
    private void performAnnotationUpdated(IAnnotation annotation, ModificationType modificationType) {
        for (AnnotationsModificationListener itListener : _annotationsModificationListeners) {
            itListener.onAnnotationUpdated(annotation, modificationType);
        }
    }

    private void performLoaded() {
        for (AnnotationsModificationListener itListener : _annotationsModificationListeners) {
            itListener.onLoaded();
        }
    }

    /**
     * Add an annotation modification listener
     *
     * @param listener the listener to add
     */
    public void addModificationListener(AnnotationsModificationListener listener) {
        // Duplicate registrations are ignored, so a listener is not called twice for one change.
        if (_annotationsModificationListeners != null && !_annotationsModificationListeners.contains(listener)) {
            _annotationsModificationListeners.add(listener);
        }
    }

    /**
     * Builds an unsaved bookmark, which must be passed to save to be stored. Its id is "BOOKMARK#"
     * plus the location string, so saving a second bookmark for the same location replaces the
     * first in the index, and getBookmarks finds it by that id. The reader id falls back to the
     * manager's when the location has none.
     */
    public IAnnotation createBookmark(ReaderLocation location, String title, String metadata) {
        Annotation annotation = new Annotation(AnnotationTypeEnum.BOOKMARK);
        annotation.setPath(location.getLocation());
        annotation.setId("BOOKMARK#" + location.getLocation());
        annotation.setLocationId(location.getLocation());
        annotation.setLocationType(location.getLocationType() + "");
        annotation.setReaderId(TextUtils.isEmpty(location.getReaderId()) ? _readerId : location.getReaderId());
        annotation.setModificationDate(getDateWithLocalOffset());
        annotation.setCreationDate(getDateWithLocalOffset());

        annotation.setIssueId(_issueId);
        annotation.setUserId(_userId);
        annotation.setTitle(title);
        annotation.setMetadata(metadata);
        return annotation;
    }

    /**
     * Builds an unsaved note with a random UUID id. Every call therefore yields a distinct
     * annotation that save reports as New, and several notes can share one location.
     */
    public IAnnotation createNote(ReaderLocation location, String title, String note, String metadata) {
        Annotation annotation = new Annotation(AnnotationTypeEnum.NOTE);
        annotation.setPath(location.getLocation());
        annotation.setLocationId(location.getLocation());
        annotation.setLocationType(location.getLocationType() + "");
        annotation.setReaderId(TextUtils.isEmpty(location.getReaderId()) ? _readerId : location.getReaderId());
        annotation.setId(UUID.randomUUID().toString());
        annotation.setIssueId(_issueId);
        annotation.setUserId(_userId);
        annotation.setTitle(title);
        annotation.setModificationDate(getDateWithLocalOffset());
        annotation.setCreationDate(getDateWithLocalOffset());
        annotation.setNote(note);
        annotation.setMetadata(metadata);
        return annotation;
    }

    /**
     * Delete an annotation
     *
     * @param annotation - annotation to remove
     */
    public void delete(IAnnotation annotation) {
        if (annotation != null) {
            deleteByID(annotation.getId());
        }
    }

    /**
     * Delete an annotation by its id
     *
     * @param id - id of the annotation to remove
     */
    public void deleteByID(@NonNull String id) {

        IAnnotation annotation = getAnnotation(id);
        if (annotation != null) {
            annotation.isDeleted(true);
            _annotations.remove(annotation);
            this.performAnnotationUpdated(annotation, ModificationType.Deleted);
            internalSave(annotation);
        }
    }

    public IAnnotation getAnnotation(String id) {
        // Exact match on id through the id attribute. The first match is returned, or null if
        // none.
        EqualityCriterion<IAnnotation, String> equalCriterion = Criteria.equal(IAnnotationAttributes.ANNOTATION_ID, id);
        QueryResult<IAnnotation> annotations = _annotations.select(equalCriterion);
        return annotations.size() > 0 ? annotations.first() : null;
    }

    public AnnotationIndex<IAnnotation> getAnnotations() {
        return _annotations;
    }

    public List<IAnnotation> getAnnotations(Criterion<IAnnotation> criterion) {
        // A null criterion yields an empty list rather than every annotation. Results are copied
        // into a new list that the caller may modify.
        List<IAnnotation> results = new ArrayList<>();
        if (criterion != null) {
            for (IAnnotation itAnnotation : _annotations.select(criterion)) {
                results.add(itAnnotation);
            }
        }
        return results;
    }

    /**
     * Get all the annotation that match a criterion and sort them
     *
     * @param criterion the criterion of selection
     * @param sort      the sort
     * @return a list of annotations
     */
    public List<IAnnotation> getAnnotations(Criterion<IAnnotation> criterion, Sort<IAnnotation> sort) {
        // Same as the single-argument form, with the selection ordered by sort.
        List<IAnnotation> results = new ArrayList<>();
        if (criterion != null) {
            QueryResult<IAnnotation> result = _annotations.select(criterion, Criteria.orderBy(sort));

            for (IAnnotation itAnnotation : result) {
                results.add(itAnnotation);
            }
        }
        return results;
    }

    public String getAppId() {
        return _appId;
    }

    @Nullable
    public IAnnotation getBookmark(@Nullable ReaderLocation... locations) {
        List<IAnnotation> annotations = getBookmarks(locations);
        if (!annotations.isEmpty()) {
            return annotations.get(0);
        }
        return null;
    }

    @NonNull
    public List<IAnnotation> getBookmarks(@Nullable ReaderLocation... readerLocations) {
        List<IAnnotation> results = new ArrayList<>();
        if (_annotations != null) {

            Criterion<IAnnotation> locationsCriterion = null;
            if (readerLocations != null) {
                for (ReaderLocation readerLocation : readerLocations) {
                    if (!TextUtils.isEmpty(readerLocation.getLocation())) {
                        if (locationsCriterion == null) {
                            locationsCriterion = Criteria.matches(IAnnotationAttributes.ANNOTATION_ID, "BOOKMARK#" + readerLocation.getLocation());
                        } else {
                            locationsCriterion = Criteria.or(locationsCriterion, Criteria.matches(IAnnotationAttributes.ANNOTATION_ID, "BOOKMARK#" + readerLocation.getLocation()));
                        }
                    }
                }
            }
            Criterion<IAnnotation> equalCriterion = Criteria.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue());

            if (locationsCriterion != null) {
                equalCriterion = Criteria.and(equalCriterion, locationsCriterion);
            }

            QueryResult<IAnnotation> result = _annotations.select(equalCriterion);

            for (IAnnotation itAnnotation : result) {
                results.add(itAnnotation);
            }
        }
        return results;
    }

    public List<IAnnotation> getBookmarksAndNotes() {
        List<IAnnotation> results = new ArrayList<>();
        if (_annotations != null) {

            // Selects through a TypeFilter built on the bookmark type value and orders the result
            // by section, spread and page. The list is empty before the first load.
            TypeFilter<IAnnotation, Integer> filterCriterion =
                    Criteria.filter(
                            Criteria.equal(
                                    IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue()));

            QueryResult<IAnnotation> result = _annotations.select(
                    filterCriterion
                    , Criteria.orderBy(_orderByPageLocation)
            );

            for (IAnnotation itAnnotation : result) {
                results.add(itAnnotation);
            }
        }
        return results;
    }

    public long getDateWithLocalOffset() {
        return System.currentTimeMillis() + _timeDiff;
    }

    public String getIssueId() {
        return _issueId;
    }

    /**
     * For each non-empty location, an annotation qualifies if its path equals the location string
     * or its location equals the ReaderLocation object. These alternatives are ORed across all
     * locations, while the type filter and a non-null title are always required. Results are
     * ordered by page location.
     */
    public List<IAnnotation> getNotes(@Nullable ReaderLocation... readerLocations) {
        List<IAnnotation> results = new ArrayList<>();
        if (_annotations != null) {
            Criterion<IAnnotation> locationsCriterion = null;
            Criterion<IAnnotation> tempCriterion;
            if (readerLocations != null) {
                for (ReaderLocation readerLocation : readerLocations) {
                    if (!TextUtils.isEmpty(readerLocation.getLocation())) {
                        if (locationsCriterion == null) {
                            locationsCriterion = Criteria.equal(IAnnotationAttributes.ANNOTATION_REFERENCE, readerLocation.getLocation());
                            tempCriterion = Criteria.equal(IAnnotationAttributes.ANNOTATION_LOCATION, readerLocation);
                        } else {
                            tempCriterion = Criteria.or(
                                    Criteria.equal(IAnnotationAttributes.ANNOTATION_REFERENCE, readerLocation.getLocation()),
                                    Criteria.equal(IAnnotationAttributes.ANNOTATION_LOCATION, readerLocation));
                        }
                        // On the first location this joins the path test with the location test.
                        // On later ones it appends the combined pair for the new location.
                        locationsCriterion = Criteria.or(locationsCriterion, tempCriterion);
                    }
                }
            }

            // ignore annotation without title
            Criterion<IAnnotation> annotationTitle = Criteria.notNull(IAnnotationAttributes.ANNOTATION_TITLE);

            Criterion<IAnnotation> equalCriterion = Criteria.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue());
            equalCriterion = Criteria.filter(equalCriterion);
            equalCriterion = Criteria.and(equalCriterion, annotationTitle);

            if (locationsCriterion != null) {
                equalCriterion = Criteria.and(equalCriterion, locationsCriterion);
            }

            QueryResult<IAnnotation> result = _annotations.select(
                    equalCriterion
                    , Criteria.orderBy(_orderByPageLocation)
            );


            for (IAnnotation itAnnotation : result) {
                results.add(itAnnotation);
            }
        }
        return results;
    }

    public String getReaderId() {
        return _readerId;
    }

    public String getUserId() {
        return _userId;
    }

    /**
     * Stops at the first location that has a bookmark. Null or empty input gives false, and so
     * does any call before the first load.
     */
    public boolean isBookmarkedLocations(ReaderLocation... readerLocations) {
        if (readerLocations != null) {
            for (ReaderLocation location : readerLocations) {
                if (getBookmark(location) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True once at least one load has completed.
     */
    public boolean isInitialized() {
        return _annotations != null;
    }

    protected void load() {
        load(_readerId);
    }

    /**
     * Compares against the ids current at the time of the call. A request that differs only in
     * reader id, or one made after setIssueId or setUserId, starts another task. Since
     * _loadingTask is cleared on completion, a finished load never blocks a new one.
     */
    protected void load(String readerId) {
        // start a new load unless one with the same parameters is already running
        if (_loadingTask == null || !Arrays.equals(_loadingTask.getParams(), new String[]{_issueId, _userId, readerId})) {
            _loadingTask = new AnnotationsLoader();
            _loadingTask.execute(_issueId, _userId, readerId);
        }
    }

    public void releaseListeners() {
        // After this, changes notify no one until listeners are added again.
        _annotationsModificationListeners.clear();
    }

    /**
     * Remove an annotation modification listener
     *
     * @param listener the listener to remove
     */
    public void removeModificationListener(AnnotationsModificationListener listener) {
        if (_annotationsModificationListeners != null) {
            _annotationsModificationListeners.remove(listener);
        }
    }

    /**
     * Save the annotation
     *
     * @param annotation annotation to save
     */
    public void save(IAnnotation annotation) {
        // Does nothing before the first load completes. With no indexed annotation of this id the
        // change is New and the annotation is added; a different instance with the same id is
        // swapped out; the same instance stays in place. In every case the deleted flag is
        // cleared, the write is queued and listeners are notified, possibly before the background
        // write has finished.
        if (_annotations != null) {
            ModificationType modificationType = ModificationType.Updated;
            IAnnotation oldAnnotation = getAnnotation(annotation.getId());
            if (oldAnnotation == null) {
                modificationType = ModificationType.New;
                _annotations.add(annotation);
            } else if (oldAnnotation != annotation) {
                _annotations.remove(oldAnnotation);
                _annotations.add(annotation);
            }

            annotation.isDeleted(false);
            internalSave(annotation);
            performAnnotationUpdated(annotation, modificationType);
        }
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    /**
     * Affects only later saves, new annotations and the next load. The current index is not
     * reloaded.
     */
    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public void setReaderIdAndLoad(String readerId) {
        // _readerId itself changes only when this load finishes, in onPostExecute.
        load(readerId);
    }

    /**
     * Like setIssueId, this takes effect without reloading the current index.
     */
    public void setUserId(String userId) {
        _userId = userId;
    }

    /**
     * Calls the synchronization service on the caller's thread. The remote-change check runs
     * before synchronizing, so its answer decides whether to reload. The reload is posted to
     * _handler so that the loader task starts from that handler's thread.
     */
    public void synchronize() {
        if (_synchClient != null) {
            boolean distantChanges = _synchClient.hasDistantChanges(_userId, _appId);

            _synchClient.synchronize(_userId, _appId);

            if (distantChanges) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        }
    }

    public void toggleBookmark(ReaderLocation location, String title, String metadata) {
        // In portrait only the first bookmark found for the location is removed, while in other
        // orientations every matching bookmark is removed. Either way the method returns after
        // deleting, so a new bookmark is created only when none was found.
        if (_context.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            IAnnotation bookmark = getBookmark(location);
            if (bookmark != null) {
                this.delete(bookmark);
                return;
            }
        } else {
            List<IAnnotation> bookmarks = getBookmarks(location);
            if (bookmarks != null && bookmarks.size() > 0) {
                for (IAnnotation a : bookmarks) {
                    this.delete(a);
                }
                return;
            }
        }

        // save does nothing before the first load, so a toggle at that point creates nothing.
        IAnnotation bookmark = createBookmark(location, title, metadata);
        this.save(bookmark);
    }

    /**
     * Queries on a background thread and publishes the result in onPostExecute. The params are the
     * issue id, user id and reader id in that order, matching the three placeholders of the query.
     */
    public class AnnotationsLoader extends AsyncTask<String, Object, AnnotationIndex<IAnnotation>> {

        String[] _params;

        @Override
        protected AnnotationIndex<IAnnotation> doInBackground(String... params) {
            _params = params;
            AnnotationIndex<IAnnotation> annotationIndex = AnnotationIndexFactory.create();
            // Adds a compound index on annotation type plus path. The id attribute then gets a
            // caching query engine for getAnnotation lookups.
            annotationIndex.add(IndexSpecs.of(IAnnotationAttributes.ANNOTATION_TYPE, IAnnotationAttributes.ANNOTATION_REFERENCE));

            annotationIndex.add(CachingQueryEngine.createDefault(IAnnotationAttributes.ANNOTATION_ID));
            // The check reads the manager's current _issueId, not params[0]. With an empty issue
            // id, an empty index is still returned and published.
            if (!TextUtils.isEmpty(_issueId)) {
                Collection<IAnnotation> allAnnotations = _annotationsEntities.getAnnotationRepository().find(new ObjectCriteria() {
                    @Override
                    public String getStringConditions() {
                        // Only rows not flagged as deleted are loaded, which is what keeps
                        // deleteByID's soft delete in effect across loads.
                        return "ref_id=? and user_id=? and deleted=0 and readerId=? ";
                    }

                    @Override
                    public String[] getParams() {
                        return params;
                    }
                });
                annotationIndex.addAll(allAnnotations);
            }
            return annotationIndex;
        }

        public String[] getParams() {
            return _params;
        }

        @Override
        protected void onPostExecute(AnnotationIndex<IAnnotation> iAnnotationAttributesAnnotationIndex) {
            // Runs on the UI thread. The new index replaces the old one wholesale, and the
            // requested reader id becomes current. Clearing _loadingTask lets the next load start,
            // and listeners get onLoaded last.
            _annotations = iAnnotationAttributesAnnotationIndex;
            _readerId = getParams()[2];
            _loadingTask = null;
            AnnotationsManager.this.performLoaded();
        }
    }

}
