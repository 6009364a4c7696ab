/*
 * Exposes the reader's annotations as a service. Each annotation from the document's annotations
 * manager is wrapped with its public location and thumbnail, and the wrappers are kept in an
 * in-memory cache; create, delete and update requests go to the manager. The cache is kept current
 * only by the manager's modification listener, which also passes each change to registered
 * listeners on the UI thread. The constructor registers that listener and fills the cache at once
 * if the manager is already initialized, otherwise on its load callback. onReaderContextFinish
 * drops the listeners and unregisters from the manager.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.annotations.AnnotationsUtils;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.CollectionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.ArrayUtils;

class AnnotationServiceImpl implements AnnotationService {

    /**
     * Annotation container.
     */
    protected ReaderActivity _container;
    /**
     * Reader view.
     */
    protected ReaderView _engine;
    /**
     * Underlying annotation manager.
     */
    protected AnnotationsManager _manager;

    /**
     * Document the annotations come from; it also supplies the thumbnail file for each wrapped
     * annotation.
     */
    protected AVEDocument _document;
    /**
     * List of attached listeners.
     */
    protected Collection<AnnotationListener> _listeners = new ArrayList<>();
    /**
     * Annotations cache.
     */
    protected HashSet<Annotation> _cache = new HashSet<>();
    /**
     * Implementation of the manager's listener.
     */
    protected AnnotationsManager.AnnotationsModificationListener _legacyListener = new AnnotationsManager.AnnotationsModificationListener() {
        // Each change arrives as a fresh wrapper. The cache is updated before listeners are told,
        // so a listener that reads getAnnotations already sees the change.
        @Override
        public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType type) {
            final AnnotationImpl wrapped = wrap(annotation);

            switch (type) {
                case New:
                    _cache.add(wrapped);
                    dispatchAnnotationCreated(wrapped);
                    break;

                // Deleted and updated entries are looked up by annotation ID rather than by set
                // equality, so the old cache entry is found even if the reported annotation object
                // is a different instance.
                case Deleted: {
                    Annotation found = CollectionsUtils.find(_cache, new CollectionsUtils.Predicate<Annotation>() {
                        @Override
                        public boolean apply(Annotation obj) {
                            return wrapped.getID().equals(obj.getID());
                        }
                    });
                    _cache.remove(found);
                    dispatchAnnotationDeleted(wrapped);
                    break;
                }

                case Updated: {
                    Annotation found = CollectionsUtils.find(_cache, new CollectionsUtils.Predicate<Annotation>() {
                        @Override
                        public boolean apply(Annotation obj) {
                            return wrapped.getID().equals(obj.getID());
                        }
                    });
                    // Replacing the old wrapper rather than keeping it recomputes the location and
                    // thumbnail, which wrap builds only once per wrapper.
                    _cache.remove(found);
                    _cache.add(wrapped);
                    dispatchAnnotationUpdated(wrapped);
                }
            }
        }

        // Covers services created before the manager finished loading.
        @Override
        public void onLoaded() {
            initCache();
        }
    };

    /**
     * Package-private constructor.
     * Means to be called internally.
     *
     * @param container Container managing the current reader.
     */
    AnnotationServiceImpl(ReaderActivity container) {
        _container = container;

        // The reader view may not exist yet. The document is then taken from the activity, and
        // createAnnotation looks the view up again.
        _engine = container.getReaderView();
        if (_engine != null) {
            _manager = _engine.getAveDocument().getAnnotationsManager();
            _document = _engine.getAveDocument();
        } else {
            _manager = _container.getAveDocument().getAnnotationsManager();
            _document = _container.getAveDocument();
        }

        // Registering before the initial fill means later changes reach the cache through the
        // listener. If the manager is not yet initialized, onLoaded fills the cache instead.
        _manager.addModificationListener(_legacyListener);
        if (_manager.isInitialized()) {
            initCache();
        }
    }

    /**
     * Returned all bookmarks matching location.
     */
    @NonNull
    private Collection<Annotation> getBookmarksByLocation(@NonNull final Location location) {
        // A bookmark matches only when its location equals the given one exactly and its type code
        // is 4, the code getType gives bookmarks.
        return Collections.unmodifiableCollection(CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation obj) {
                return location.equals(obj.getLocation()) && obj.getType() == 4;
            }
        }));
    }

    /**
     * Initialise local cache.
     */
    private void initCache() {
        // Wrappers of equal manager annotations compare equal, so running this on an already
        // filled cache adds no duplicates.
        for (IAnnotation annot : _manager.getAnnotations()) {
            _cache.add(wrap(annot));
        }

        // Listeners get a read-only view of the live cache, not a copy, so they see its contents
        // as of when the UI thread runs.
        dispatchAnnotationsLoaded(Collections.unmodifiableCollection(_cache));
    }

    /**
     * Wraps annotation as service annotation.
     */
    private AnnotationImpl wrap(IAnnotation annotation) {
        ReaderLocation target = annotation.getLocation();
        Location location = LocationUtils.fromReaderLocation(target);
        // The location and thumbnail are computed here once, and the wrapper never refreshes them
        // itself.
        File file = _document.getThumbnailForLocation(_container, target);
        return new AnnotationImpl(annotation, location, file);
    }

    @Override
    public void addListener(@NonNull AnnotationListener listener) {
        _listeners.add(listener);
    }

    @Override
    @Nullable
    public Collection<Annotation> bookmark(@NonNull Location location) {
        // Holds at most one annotation. It is empty when the location already has a bookmark, so
        // callers test isEmpty rather than null.
        Collection<Annotation> result = new ArrayList<>();

        // A null title makes createAnnotation fall back to the current page caption. Color and
        // coords play no part for bookmarks.
        Annotation annot = createAnnotation(4, location, null, null, 0, null);
        if (annot != null) {
            result.add(annot);
        }
        return result;
    }

    /**
     * Only type codes 4 (bookmark) and 5 (note) create anything; every other code returns null.
     * Color and coords are ignored by both branches. The new annotation is saved through the
     * manager and a fresh wrapper is returned. The cache changes only when the manager reports the
     * creation to the listener.
     */
    @Override
    public Annotation createAnnotation(int annotType, @NonNull Location location, @Nullable String title, @Nullable String text, @ColorInt int color, @Nullable Rect coords) {
        ReaderLocation legacyLocation = LocationUtils.toReaderLocation(location);
        IAnnotation result = null;
        // The view may have been missing when the service was built. Both branches read it for
        // metadata, so it is fetched again here.
        if (_engine == null) {
            _engine = _container.getReaderView();
        }

        switch (annotType) {
            // bookmark
            case 4:
                // Prevents a second bookmark at the same location; then result stays null and the
                // method returns null. An empty or null title becomes the caption of the page
                // currently shown, not of the target location.
                if (getBookmarksByLocation(location).isEmpty()) {
                    result = _manager.createBookmark(legacyLocation, (TextUtils.isEmpty(title)) ? SpreadHelper.getPageCaptionForDisplay(_engine.getCurrentPage()) : title,
                            AnnotationsUtils.createMetadata(_engine));
                }
                break;

            // note
            case 5:
                result = _manager.createNote(legacyLocation, title, text, AnnotationsUtils.createMetadata(_engine));
                break;
        }

        if (result != null) {
            _manager.save(result);
            return wrap(result);
        }

        return null;
    }

    /**
     * Nothing leaves the cache here; removal happens when the manager reports the deletion.
     */
    @Override
    public void deleteAnnotation(@NonNull String id) {
        _manager.deleteByID(id);
    }

    /**
     * Each dispatch posts to the UI thread and reads _listeners only when the runnable runs. A
     * listener added or removed between posting and running is therefore affected by the change.
     */
    @Override
    public void dispatchAnnotationCreated(final Annotation annot) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : _listeners) {
                    listener.onAnnotationCreated(annot);
                }
            }
        });

    }

    @Override
    public void dispatchAnnotationDeleted(final Annotation annot) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : _listeners) {
                    listener.onAnnotationDeleted(annot);
                }
            }
        });
    }

    @Override
    public void dispatchAnnotationUpdated(final Annotation annot) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : _listeners) {
                    listener.onAnnotationUpdated(annot);
                }
            }
        });

    }

    @Override
    public void dispatchAnnotationsLoaded(final Collection<Annotation> annots) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : _listeners) {
                    listener.onAnnotationsLoaded(annots);
                }
            }
        });

    }

    @Override
    @NonNull
    public Collection<Annotation> getAnnotations() {
        // A read-only view backed by the cache, so it follows later changes the manager reports.
        return Collections.unmodifiableCollection(_cache);
    }

    /**
     * Matching uses Location.equals, so only exact location matches are returned. The filtered
     * result is wrapped read-only.
     */
    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByLocation(@NonNull final Location location) {
        return Collections.unmodifiableCollection(CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation obj) {
                return location.equals(obj.getLocation());
            }
        }));
    }

    /**
     * Filters on the type of each annotation's location, not on the annotation type. An entry
     * matches when its location type appears anywhere in the array.
     */
    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByLocationTypes(final int[] locationType) {
        return Collections.unmodifiableCollection(CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation obj) {
                return ArrayUtils.contains(locationType, obj.getLocation().getType());
            }
        }));
    }

    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByReader(@NonNull final String readerID) {
        return Collections.unmodifiableCollection(CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation obj) {
                return readerID.equals(obj.getLocation().getReaderID());
            }
        }));
    }

    /**
     * Compares the codes produced by AnnotationImpl.getType. For example, {4, 5} returns bookmarks
     * and notes.
     */
    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByTypes(final int[] annotationType) {
        return Collections.unmodifiableCollection(CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation obj) {
                return ArrayUtils.contains(annotationType, obj.getType());
            }
        }));
    }

    /**
     * Returns true as soon as a type-4 annotation exists at exactly this location.
     */
    @Override
    public boolean isBookmarked(@NonNull Location location) {
        Collection<Annotation> bookmarks = getBookmarksByLocation(location);
        if (!bookmarks.isEmpty())
            return true;
        Collection<Location> pair = new ArrayList<>();

        for (Location loc : pair) {
            bookmarks = getBookmarksByLocation(loc);
            if (!bookmarks.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * The listeners are cleared first, so dispatch runnables already posted to the UI thread find
     * an empty list when they run. The cache itself is kept.
     */
    @Override
    public void onReaderContextFinish() {
        _listeners.clear();
        _manager.removeModificationListener(_legacyListener);
    }

    @Override
    public void removeListener(@NonNull AnnotationListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void setAnnotationVisibility(boolean isVisible, boolean animate) {
        throw new UnsupportedOperationException("Not yet supported");
    }

    /**
     * Only wrappers built by this service are accepted; any other Annotation implementation fails
     * the cast. The wrapper's setters write straight to the underlying annotation, and this saves
     * that object through the manager.
     */
    @Override
    public void updateAnnotation(@NonNull Annotation annotation) {
        IAnnotation target = ((AnnotationImpl) annotation)._target;
        _manager.save(target);
    }

    /**
     * Implementation of the {@link Annotation}.
     */
    static class AnnotationImpl implements Annotation {

        /**
         * The underlying manager annotation. Every getter except location, thumbnail and coords
         * reads from it, and every setter writes to it.
         */
        IAnnotation _target;
        Location _location;
        File _thumbnail;

        AnnotationImpl(IAnnotation target, Location location, File thumbnail) {
            _target = target;
            _location = location;
            _thumbnail = thumbnail;
        }

        /**
         * Two wrappers are equal exactly when their underlying annotations are, which lets the
         * cache set collapse duplicates. hashCode delegates to the same object, so the two stay
         * consistent.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            if (!(obj instanceof AnnotationImpl))
                return false;

            return _target.equals(((AnnotationImpl) obj)._target);
        }

        @Override
        @ColorInt
        public int getColor() {
            return _target.getColor();
        }

        @Override
        @Nullable
        public Rect getCoords() {
            return null;
        }

        @Override
        public long getCreationTimestamp() {
            return _target.getCreationDate();
        }

        @Override
        @NonNull
        public String getID() {
            return _target.getId();
        }

        @Override
        @NonNull
        public Location getLocation() {
            return _location;
        }

        @Override
        public long getModificationTimestamp() {
            return _target.getModificationDate();
        }

        @Override
        @Nullable
        public String getText() {
            return _target.getText();
        }

        @Override
        @Nullable
        public File getThumbnail() {
            return _thumbnail;
        }

        @Override
        @NonNull
        public String getTitle() {
            return _target.getTitle();
        }

        /**
         * Maps the manager's annotation kinds to the service's integer codes: none 0, highlight 1,
         * underline 2, cross-out 3, bookmark 4, note 5, rect 6. These are the codes
         * createAnnotation and the type filters compare against.
         */
        @Override
        public int getType() {
            switch (_target.getType()) {
                case NONE:
                    return 0;
                case BOOKMARK:
                    return 4;
                case CROSS_OUT:
                    return 3;
                case HIGHLIGHT:
                    return 1;
                case NOTE:
                    return 5;
                case RECT:
                    return 6;
                case UNDERLINE:
                    return 2;
                default:
                    // Any kind not listed above throws instead of producing a code.
                    throw new UnsupportedOperationException("Unknown type " + _target.getType());

            }
        }

        @Override
        public int hashCode() {
            return _target.hashCode();
        }

        @Override
        public void setColor(@ColorInt int color) {
            _target.setColor(color);
        }

        /**
         * The same string is stored both as text and as note on the underlying annotation.
         */
        @Override
        public void setText(@Nullable String text) {
            _target.setText(text);
            _target.setNote(text);
        }

        @Override
        public void setTitle(@Nullable String title) {
            _target.setTitle(title);
        }
    }
}
