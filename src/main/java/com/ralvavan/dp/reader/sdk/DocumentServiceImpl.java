/*
 * Exposes the reader's open document, its downloadable parts and two listener channels through the
 * DocumentService interface. The constructor indexes each part of the document by resource key and
 * by every page location. It also hooks a download listener that turns progress updates for a
 * resource into part progress and notifies the registered multipart listeners. getActiveDocument
 * wraps the engine's document in a DocumentImpl that is kept until the engine object changes, and
 * clearCache breaks that pairing. onReaderContextFinish drops the cache and unregisters the
 * download listener the constructor added.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.ZaveDownloadManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SectionList;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.Location.PagePositionLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no locking: the listener collections, indexes and cached wrapper are plain ArrayList and
 * HashMap instances and fields.
 */
class DocumentServiceImpl implements DocumentService {
    protected ReaderActivity _container;
    /**
     * Engine whose document _wrapped was built from; getActiveDocument compares it by identity to
     * decide whether the wrapper is still current, and DocumentImpl reads its reader id when
     * building locations.
     */
    protected ReaderView _engine;

    /**
     * Wrapper associé à l'objet _engine (ie. si _engine change, wrapper change aussi)
     */
    protected DocumentImpl _wrapped;

    /**
     * Listeners enregistrés par l'utilisateur
     */
    protected Collection<FlowChangeListener> _flowListeners;

    /**
     * Listener interne pour capturer les updates de ZaveDownloadManager (ie. met à jour la progression des parts
     * en fonction du téléchargement d'une part) et notifiant les listeners externes.
     */
    protected ZaveDownloadManager.UpdateListener _updateListener;

    /**
     * Listeners enregistrés par l'utilisateur sur les évènements d'updates des parts
     */
    protected Collection<MultipartDownloadListener> _partListeners;

    /**
     * Liste des parts du document
     */
    protected List<DocPart> _parts;

    /**
     * Index des parts par location de page
     */
    protected HashMap<PagePositionLocation, DocPart> _locationIndex;

    /**
     * Index des parts par resource
     */
    protected HashMap<String, DocPartImpl> _resourceIndex;

    /**
     * Builds the part lists from the engine's document when an engine exists. The container's
     * document is read when there is no engine, but its parts are indexed only when an engine is
     * present, since the engine supplies the reader id for each location. Each page list is read
     * at index 0 and at size-1, so every part is expected to hold at least one page.
     */
    DocumentServiceImpl(@NonNull ReaderActivity readerActivity) {
        _flowListeners = new ArrayList<>();
        _parts = new ArrayList<>();
        _partListeners = new ArrayList<>();
        _locationIndex = new HashMap<>();
        _resourceIndex = new HashMap<>();

        _container = readerActivity;

        // on recherche la liste des parties depuis le document en cours si possible
        ReaderView engine = readerActivity.getReaderView();
        // Falls back to the container's document when no reader view is set yet; a null parts map
        // leaves every list and index empty.
        Map<String, List<Page>> parts = ((engine != null) ? engine.getAveDocument() : _container.getAveDocument()).getParts();
        if (parts != null) {
            if (engine != null) {
                for (Map.Entry<String, List<Page>> entry : parts.entrySet()) {
                    DocPartImpl part = new DocPartImpl();
                    part._resource = entry.getKey();

                    // Example: a part whose pages are p0 to p4 gets _first from p0 and _last from
                    // p4, both tagged with the engine's reader id.
                    part._first = LocationUtils.fromPage(engine.getReaderId(), entry.getValue().get(0));
                    part._last = LocationUtils.fromPage(engine.getReaderId(), entry.getValue().get(entry.getValue().size() - 1));
                    _parts.add(part);
                    _resourceIndex.put(entry.getKey(), part);

                    // index des pages de la part
                    for (int i = 0; i < entry.getValue().size(); i++) {
                        Page p = entry.getValue().get(i);
                        PagePositionLocation l = LocationUtils.fromPage(engine.getReaderId(), p);
                        _locationIndex.put(l, part);
                    }
                }
            }
        }

        // si disponible on construit un listener sur les téléchargement au format multiparts
        ZaveDownloadManager download = _container.getZaveDownloadManager();
        // Without a download manager no listener is registered, and _updateListener stays null.
        if (download != null) {
            _updateListener = new ZaveDownloadManager.UpdateListener() {
                @Override
                public void onUpdate(String downloadUniqueKey, double progression, int overallProgress) {
                    // Download keys are matched against part resource keys; updates for keys that
                    // are not parts are ignored.
                    DocPartImpl part = _resourceIndex.get(downloadUniqueKey);
                    if (part != null && part.getProgress() != progression) {
                        // Both percentages are scaled to 0..1 before storing and dispatching, e.g.
                        // progression 42 gives _progress 0.42 and overallProgress 75 gives 0.75.
                        part._progress = (float) progression / 100f;
                        dispatchMultipartProgress(overallProgress / 100f, part);
                    }
                }
            };
            download.addUpdateListener(_updateListener);
        }
    }

    /**
     * Resetting both fields makes the next getActiveDocument build a new DocumentImpl with empty
     * lazy caches.
     */
    private void clearCache() {
        // s'assurer qu'on genere un nouveau objet pour le doc si l'engine change
        _wrapped = null;
        _engine = null;
    }
    

    @Override
    public void addFlowChangeListener(@NonNull FlowChangeListener listener) {
        // Listeners live in an ArrayList, so a listener added twice is called twice, and remove
        // drops one occurrence.
        _flowListeners.add(listener);
    }

    @Override
    public void addMultipartDownloadListener(@NonNull MultipartDownloadListener listener) {
        _partListeners.add(listener);
    }

    @Override
    public void dispatchFlowChange(@NonNull PagePositionLocation curLocation, @Nullable PagePositionLocation prevLocation, @Nullable PagePositionLocation nextLocation){
        // Listeners are called synchronously, in registration order, on the caller's thread.
        for(FlowChangeListener listener : _flowListeners){
            listener.onFlowChanged(curLocation, prevLocation, nextLocation);
        }
    }

    @Override
    public void dispatchMultipartProgress(float overallProgression, @NonNull DocPart part){
        for(MultipartDownloadListener listener : _partListeners){
            listener.onMultipartProgressChanged(overallProgression, part);
        }
    }

    @Override
    @Nullable
    public Document getActiveDocument() {
        // No document is exposed in reflow mode or before a reader view exists.
        if (ReaderUtils.isInReflow(_container)) {
            return null;
        }

        ReaderView newEngine = _container.getReaderView();
        if (newEngine == null) {
            return null;
        }

        // Identity, not equals, is compared: the same engine keeps the cached wrapper and its lazy
        // locations.
        if (newEngine != _engine) {
            clearCache();

            _engine = newEngine;
            _wrapped = new DocumentImpl(_engine.getAveDocument());
        }
        return _wrapped;
    }

    @Override
    @Nullable
    public DocPart getPartByLocation(@NonNull PagePositionLocation location) {
        // Lookups match on section, page and subpage only, because PagePositionLocation equality
        // ignores the reader id.
        return _locationIndex.get(location);
    }

    @Override
    @Nullable
    public Collection<DocPart> getParts() {
        ReaderViewAbs engine = _container.getReaderView();
        AVEDocument doc = (engine != null) ? engine.getAveDocument() : _container.getAveDocument();
        if (!doc.getDocumentStatus().isResourcesAvailable()) {
            return _parts;
        } else {
            return null;
        }
    }

    @Override
    public void onReaderContextFinish() {
        // Clears the wrapper first so a later getActiveDocument rebuilds it, then unregisters the
        // listener from the manager the container returns at this point.
        clearCache();
        ZaveDownloadManager download = _container.getZaveDownloadManager();
        if (download != null) {
            download.removeUpdateListener(_updateListener);
        }
    }

    @Override
    public void removeFlowChangeListener(@NonNull FlowChangeListener listener) {
        _flowListeners.remove(listener);
    }

    @Override
    public void removeMultipartDownloadListener(@NonNull MultipartDownloadListener listener) {
        _partListeners.remove(listener);
    }

    // WRAPPERS

    class DocumentImpl implements Document {
        /**
         * Document the wrapper reads; the three lazy fields below are filled on first access and
         * kept for the wrapper's lifetime.
         */
        protected AVEDocument _target;

        /**
         * Location du sommaire mise en cache (non thread safe)
         */
        protected PagePositionLocation _lazySummary = null;

        /**
         * Première location du document mis en cache (non thread safe)
         */
        protected PagePositionLocation _lazyFirst = null;

        /**
         * Dernière location du document mis en cache (non thread safe)
         */
        protected PagePositionLocation _lazyLast = null;

        DocumentImpl(AVEDocument target) {
            _target = target;
        }

        @Override
        @NonNull
        public PageIterator createPageIterator() {
            // Each call returns a fresh iterator positioned at the first page.
            return new PageIteratorImpl(_target);
        }

        @Override
        @NonNull
        public PagePositionLocation getFirstLocation() {
            // Built once with section, page and subpage all 0, using the reader id of the engine
            // held by the enclosing service.
            if (_lazyFirst == null) {
                String id = ReaderUtils.getEngineReaderID(_engine);
                _lazyFirst = new PagePositionLocation(id, 0, 0, 0);
            }
            return _lazyFirst;
        }

        @Override
        @NonNull
        public PagePositionLocation getLastLocation() {
            // The last location is the last sub-page of the last screen of the last article: 3
            // articles whose last has 5 screens ending in a 2-page spread gives (2, 4, 1), and a
            // last page that is not a Spread gives subpage 0.
            if (_lazyLast == null) {
                String id = ReaderUtils.getEngineReaderID(_engine);
                int lastArticleIdx = _target.getArticles().size() - 1;
                Article lastArticle = _target.getArticle(lastArticleIdx);
                int lastPageIdx = lastArticle.getNbrTotalScreen() - 1;
                Page lastPage = lastArticle.getPage(_container, lastPageIdx);
                int lastIdxInPage = 0;
                if (lastPage instanceof Spread) {
                    lastIdxInPage = ((Spread) lastPage).getNumberOfPages() - 1;
                }
                _lazyLast = new PagePositionLocation(id, lastArticleIdx, lastPageIdx, lastIdxInPage);
            }
            return _lazyLast;
        }

        @Override
        @Nullable
        public String getPageTitle(PagePositionLocation location) {
            ReaderLocation l = LocationUtils.toReaderLocation(location);
            // Returns null when no page matches the location.
            Page p = _target.getPageForLocation(_container, l);
            return (p == null) ? null : p.getName();
        }

        @Override
        @Nullable
        public String getSectionTitle(int sectionIndex) {
            SectionList sl = _target.getSectionList();
            if (sl != null && !sl.getSectionList().isEmpty()) {
                return null;
            }
            Article a = _target.getArticle(sectionIndex);
            return (a != null) ? a.getTitle() : null;
        }

        @Override
        @NonNull
        public PagePositionLocation getSummaryLocation() {
            // PDF documents use the first location as summary and never fill _lazySummary; other
            // types cache a location at page 0, subpage 0 of the summary article.
            if (_target.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                return getFirstLocation();
            } else if (_lazySummary == null) {
                int idx = _target.getIndexForSummaryArticle();
                String id = ReaderUtils.getEngineReaderID(_engine);
                _lazySummary = new PagePositionLocation(id, idx, 0, 0);
            }
            return _lazySummary;
        }

        @Override
        @Nullable
        public File getThumbnail(Location location) {
            ReaderLocation l = LocationUtils.toReaderLocation(location);
            return _target.getThumbnailForLocation(_container, l);
        }

        @Override
        public boolean isLinearized() {
            // True only when the paging mode equals 1 and the document has at most two articles.
            return _target.getPagingMode() == 1 && _target.getArticles().size() <= 2;
        }

        @Override
        public boolean isRTL() {
            return _target.isRightToLeftMode();
        }

        /**
         * Walks every sub-page in document order: the pages of a spread first, then the article's
         * following screens, then the next article.
         */
        class PageIteratorImpl implements PageIterator {
            protected Article _currentArticle;
            protected Page _currentPage;
            protected int _curArticleIndex;
            /**
             * The _max fields are exclusive bounds: article count, screen count of the current
             * article, and page count of the current spread (1 for a plain page).
             */
            protected int _maxArticleIndex;
            protected int _curPageIndex;
            protected int _maxPageIndex;
            protected int _curSubPageIndex;
            protected int _maxSubPageIndex;

            /**
             * An empty document leaves _maxArticleIndex at 0, so goToArticle(0) loads nothing and
             * next returns null at once.
             */
            PageIteratorImpl(AVEDocument doc) {
                _target = doc;
                _maxArticleIndex = doc.getArticles().size();
                goToArticle(0);
            }

            void goToArticle(int idx) {
                _curArticleIndex = idx;
                // Past the last article only the index is stored, which next uses as its end
                // signal.
                if (_curArticleIndex < _maxArticleIndex) {
                    _currentArticle = _target.getArticle(_curArticleIndex);
                    _maxPageIndex = _currentArticle.getNbrTotalScreen();
                    goToPage(0);
                }
            }

            void goToPage(int idx) {
                _curPageIndex = idx;
                _currentPage = _currentArticle.getPage(_container, idx);
                // A plain page counts as one sub-page; a Spread adds one per page it holds.
                _maxSubPageIndex = 1;
                if (_currentPage instanceof Spread)
                    _maxSubPageIndex = ((Spread) _currentPage).getNumberOfPages();
                _curSubPageIndex = 0;
            }

            /**
             * Example: an article holding a 2-page spread and then a single page yields (0,0,0),
             * (0,0,1) and (0,1,0), then moves to article 1.
             */
            void increment() {
                _curSubPageIndex++;
                if (_curSubPageIndex >= _maxSubPageIndex) {
                    _curPageIndex++;
                    if (_curPageIndex >= _maxPageIndex) {
                        goToArticle(_curArticleIndex + 1);
                    } else {
                        goToPage(_curPageIndex);
                    }
                }
            }

            @Override
            @Nullable
            public PagePositionLocation next() {
                // Returns the current position and then advances, so the first call yields (0,0,0)
                // and null marks the end.
                if (_curArticleIndex >= _maxArticleIndex) {
                    return null;
                }
                String id = ReaderUtils.getEngineReaderID(_engine);
                PagePositionLocation loc = new PagePositionLocation(id, _curArticleIndex, _curPageIndex, _curSubPageIndex);
                increment();
                return loc;
            }
        }
    }

    /**
     * Fields are set directly by the enclosing service: the locations once in its constructor, and
     * _progress on each matching download update.
     */
    class DocPartImpl implements DocPart {

        String _resource;

        PagePositionLocation _first;
        PagePositionLocation _last;

        float _progress;

        @Override
        @NonNull
        public PagePositionLocation getFirstPage() {
            return _first;
        }

        @Override
        @NonNull
        public PagePositionLocation getLastPage() {
            return _last;
        }

        @Override
        public float getProgress() {
            return _progress;
        }
    }


}
