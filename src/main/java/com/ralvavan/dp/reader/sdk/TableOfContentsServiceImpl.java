/*
 * Adapts the current document's table-of-contents data to the SDK table-of-contents interfaces for
 * one reader activity. Each query fetches the document again, from the reader view when one was
 * found at construction and from the activity otherwise, and converts its TocInformation and
 * TocContent nodes through TableOfContentUtils. Target lookups build on source lookups: locations
 * are grouped by reader id, resolved to item ids in that reader's table of contents, and then
 * matched to nodes with the same id in a target reader's table of contents. The two nested static
 * classes are plain mutable holders for the converted tree.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.TocInformation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service used to query the table of contents of the current document.
 * Acts as a proxy to adapt the TocInformation object to an interface.
 *
 */
public final class TableOfContentsServiceImpl implements TableOfContentsService {
    /**
     * Activity that supplies the readers, the current reader and the fallback document.
     */
    protected ReaderActivity _container;
    /**
     * May be null; every method then reads the document from the activity instead.
     */
    protected ReaderView _engine;

    /**
     * The reader view is captured once here, so a view that appears later is never used by this
     * instance.
     */
    TableOfContentsServiceImpl(ReaderActivity readerActivity) {
        _container = readerActivity;
        _engine = _container.getReaderView();
    }

    @NonNull
    @Override
    public Map<String, TableOfContent> getAllToc() {
        AVEDocument doc = _engine != null ? _engine.getAveDocument() : _container.getAveDocument();
        // Keys are taken as the document gives them and copied unchanged into the result.
        Map<String, TocInformation> originals = doc.getTocInformations();
        Map<String, TableOfContent> res = new HashMap<>();
        // A null map from the document yields an empty map, so callers always get a non-null
        // result.
        if (originals != null) {
            for (Map.Entry<String, TocInformation> entry : originals.entrySet()) {
                String key = entry.getKey();
                TocInformation toc = entry.getValue();
                res.put(key, TableOfContentUtils.fromToc(toc));
            }
        }
        return res;
    }

    @Nullable
    @Override
    public List<String> getItemsFromLocation(Location srcLoc) {
        // Stays null when no location is given; otherwise the current reader resolves the location
        // to its table-of-contents item ids, so a current reader must exist.
        List<String> items = null;
        Reader sourceReader = _container.getCurrentReader();
        if (srcLoc != null) items = sourceReader.getItemIds(LocationUtils.toReaderLocation(srcLoc));
        return items;
    }

    @Override
    public Map<Location, List<TableOfContentItem>> getSourceTocItems(List<Location> locations) {
        // Null when no reader is current; it is handed to the grouping helper along with the
        // locations.
        String currentReaderId = _container.getCurrentReader() != null ? _container.getCurrentReader().getId() : null;
        Map<String, List<ReaderLocation>> sortedLocations = LocationUtils.mapLocationsByReaderId(locations, currentReaderId);
        // Keyed by the SDK location converted back from each reader location, so a later entry
        // with an equal key replaces an earlier one.
        Map<Location, List<TableOfContentItem>> result = new HashMap<>();
        for (Map.Entry<String, List<ReaderLocation>> entry : sortedLocations.entrySet()) {
            String readerId = entry.getKey();
            List<ReaderLocation> readerLocations = entry.getValue();
            // Grouped ids that resolve to no reader add no entries to the result.
            Reader reader = ReaderNextgenUtil.getReader(_container.getReaders(), readerId);
            if (reader == null) continue;
            // The document is fetched again for each reader group rather than once per call.
            AVEDocument avd = _engine != null ? _engine.getAveDocument() : _container.getAveDocument();
            TocInformation readerToc = avd.getTocInformations(reader.getId());
            // A reader without table-of-contents data contributes no entries at all.
            if (readerLocations != null && readerToc != null) {
                for (ReaderLocation loc : readerLocations) {
                    List<String> tocItems = reader.getItemIds(loc);
                    // A location whose item ids are missing or not found in the table of contents
                    // still gets an entry, with an empty list.
                    List<TableOfContentItem> tciList = new ArrayList<>();
                    if (tocItems != null) {
                        for (String tocId : tocItems) {
                            // Ids are looked up in the source reader's own tree, and ids with no
                            // matching node are skipped.
                            TocContent tocc = readerToc.getTocContent().getChildFromId(tocId);
                            if (tocc != null) {
                                tciList.add(TableOfContentUtils.fromTocContent(tocc));
                            }
                        }
                    }
                    result.put(LocationUtils.fromReaderLocation(loc), tciList);
                }
            }
        }
        return result;
    }

    @Override
    public Map<Location, List<TableOfContentItem>> getTargetTocItems(List<Location> locations, String targetReaderId) {
        // Source items come from getSourceTocItems, so locations of unknown readers or readers
        // without table-of-contents data are already absent here.
        Map<Location, List<TableOfContentItem>> results = getSourceTocItems(locations);
        Map<Location, List<TableOfContentItem>> res = new HashMap<>();
        for (Map.Entry<Location, List<TableOfContentItem>> result : results.entrySet()) {
            Map<TableOfContentItem, List<TableOfContentItem>> tciFromId = getTargetTocItemsFromSourceTocItems(result.getValue(), targetReaderId);
            // Per-item target lists are merged into one flat list per location; the merge order
            // follows the HashMap iteration of tciFromId, not the order of the source items.
            List<TableOfContentItem> values = new ArrayList<>();
            for (List<TableOfContentItem> tcis : tciFromId.values()) values.addAll(tcis);
            res.put(result.getKey(), values);
        }
        return res;
    }

    @Override
    public Map<TableOfContentItem, List<TableOfContentItem>> getTargetTocItemsFromSourceTocItems(List<TableOfContentItem> source, String targetReaderId) {
        // Keys are the caller's source items, so duplicates collapse according to the item's own
        // equals and hashCode.
        Map<TableOfContentItem, List<TableOfContentItem>> result = new HashMap<>();
        Reader targetReader = ReaderNextgenUtil.getReader(_container.getReaders(), targetReaderId);
        AVEDocument avd = _engine != null ? _engine.getAveDocument() : _container.getAveDocument();
        TocInformation targetReaderToc = avd.getTocInformations(targetReaderId);
        // An unknown target reader, a null source list or a target reader without
        // table-of-contents data all give an empty map.
        if (targetReader != null && source != null && targetReaderToc != null) {
            for (TableOfContentItem item : source) {
                List<TableOfContentItem> childrenTarget = new ArrayList<>();
                List<TocContent> childrenRes = new ArrayList<>();
                // getChildrenFromId fills childrenRes with the target nodes for the source item's
                // id; a source item with no match still maps to an empty list.
                targetReaderToc.getTocContent().getChildrenFromId(item.getId(), childrenRes);
                for (TocContent child : childrenRes) {
                    childrenTarget.add(TableOfContentUtils.fromTocContent(child));
                }
                result.put(item, childrenTarget);
            }
        }
        return result;
    }

    @Nullable
    @Override
    public TableOfContent getToc(String readerId) {
        String id;
        // A null readerId selects the current reader, which then must be non-null.
        if (readerId == null) id = _container.getCurrentReader().getId();
        else id = readerId;
        AVEDocument doc = _engine != null ? _engine.getAveDocument() : _container.getAveDocument();
        TocInformation toc = doc.getTocInformations(id);
        // Returns null when the document has no table of contents for that id.
        if (toc != null) return TableOfContentUtils.fromToc(toc);
        else return null;
    }

    @NonNull
    @Override
    public List<TableOfContentItem> getTocItems() {
        // Returns the current reader's root items, or an empty list when it has no table of
        // contents.
        TableOfContent tableOfContent = getToc(null);
        if (tableOfContent != null) return tableOfContent.getRootItems();
        return new ArrayList<>();
    }

    /**
     * Holds no per-reader resources, so there is nothing to release when the reader context ends.
     */
    @Override
    public void onReaderContextFinish() {
        // Do nothing.
    }

    /**
     * Static model class for TableOfContentItem in the next gen version.
     */
    public static class TableOfContentNextgenItem implements TableOfContentItem {

        private String _author;
        private Location _defaultLocation;
        private String _id;
        private List<Location> _locations;
        private File _preview;
        private String _subTitle;
        private String _title;
        /**
         * Starts as an empty list so getChildren works before setChildrenItems is called.
         */
        private List<TableOfContentNextgenItem> _children = new ArrayList<>();

        public String getAuthor() {
            return _author;
        }

        @Nullable
        @Override
        public List<TableOfContentItem> getChildren() {
            // Copies the children into a new list typed as the interface; adding to it leaves
            // _children unchanged, though the elements themselves are shared.
            List<TableOfContentNextgenItem> childrenItems = getChildrenItems();
            List<TableOfContentItem> resList = new ArrayList<>();
            Iterator<TableOfContentNextgenItem> iter = childrenItems.iterator();
            while (iter.hasNext()) {
                TableOfContentItem child = iter.next();
                resList.add(child);
            }
            return resList;
        }

        /**
         * Returns the internal list itself, so changes to it alter this node's children.
         */
        public List<TableOfContentNextgenItem> getChildrenItems() {
            return _children;
        }

        public Location getDefaultLocation() {
            return _defaultLocation;
        }

        public String getId() {
            return _id;
        }

        @Override
        public List<Location> getLocations() {
            return _locations;
        }

        public File getPreview() {
            return _preview;
        }

        public String getSubTitle() {
            return _subTitle;
        }

        @Override
        public Map<String, Location> getTargets() {
            // Always throws, so callers must not rely on targets from this class.
            throw new UnsupportedOperationException("Sorry, can't get the targets, yet.");
        }

        @Nullable
        @Override
        public File getThumbnail() {
            // The thumbnail is the same file as the preview.
            return _preview;
        }

        @Override
        public String getTitle() {
            return _title;
        }

        public void setAuthor(String author) {
            _author = author;
        }

        public void setChildrenItems(List<TableOfContentNextgenItem> childrenItems) {
            // Stores the given list reference as is, without copying.
            _children = childrenItems;
        }

        public void setDefaultLocation(Location defaultLocation) {
            _defaultLocation = defaultLocation;
        }

        public void setId(String id) {
            _id = id;
        }

        public void setLocations(List<Location> locations) {
            _locations = locations;
        }

        public void setPreview(File preview) {
            _preview = preview;
        }

        public void setSubTitle(String subTitle) {
            _subTitle = subTitle;
        }

        public void setTitle(String title) {
            _title = title;
        }

    }

    /**
     * Static model class for TableOfContent in the next gen version.
     */
    public static class TableOfContentNextgen implements TableOfContent {

        private String _readerId;
        private List<TableOfContentNextgenItem> _tableOfContentNextgenItems;

        @Override
        public String getReaderId() {
            return _readerId;
        }

        @Override
        public List<TableOfContentItem> getRootItems() {
            // Items stay null until the setter is called; the check below then yields an empty
            // list instead of failing.
            List<TableOfContentNextgenItem> tableOfContentNextgenItemList =
                    getTableOfContentNextgenItems();
            List<TableOfContentItem> resList = new ArrayList<>();
            if (tableOfContentNextgenItemList != null) {
                Iterator<TableOfContentNextgenItem> iter = tableOfContentNextgenItemList.iterator();
                while (iter.hasNext()) {
                    TableOfContentItem item = iter.next();
                    resList.add(item);
                }
            }

            return resList;
        }

        public List<TableOfContentNextgenItem> getTableOfContentNextgenItems() {
            return _tableOfContentNextgenItems;
        }

        public void setReaderId(String readerId) {
            _readerId = readerId;
        }

        public void setTableOfContentNextgenItems(List<TableOfContentNextgenItem>
                                                          tableOfContentNextgenItems) {
            // Stores the caller's list without copying, so later changes to it show through
            // getRootItems.
            _tableOfContentNextgenItems = tableOfContentNextgenItems;
        }
    }

}
