/*
 * Wraps an Issue with SourceKiosk objects, which carry per-source download state, held in two maps
 * keyed by source id: one from the foreign sources, one from the service source list.
 * getSourcesKiosk uses the foreign map whenever it is non-empty and otherwise the service map,
 * rebuilding either one when found empty. getSourceKiosk(type) picks one source from it, and the
 * deprecated issue-level status methods read or write the CONTENT or PREVIEW source so picked.
 * updateFromIssue refreshes from a newer Issue, keeping SourceKiosk objects when the id is
 * unchanged. Observers receive updateModel(this) and are not serialized.
 */
package com.ralvavan.dp.kioskwidgets.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.observer.AFIObservable;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.zave.ZavePart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IssueKiosk extends Issue implements AFIObservable
{

    private static final long serialVersionUID = 1L;

    /**
     * Only stored and returned through setBinded and isBinded; nothing else in this class reads
     * it.
     */
    private boolean _isBinded = false;
    /**
     * SourceKiosk per foreign source id; when non-empty this is the map getSourcesKiosk returns.
     */
    private Map<String, SourceKiosk> _foreignSourcesKiosk;
    /**
     * SourceKiosk per service source id built from getSourcesList; getSourcesKiosk returns it only
     * while the foreign map is empty.
     */
    private Map<String, SourceKiosk> _serviceSourcesKiosk;
    /**
     * Arbitrary caller-owned object; this class never reads it.
     */
    private Object _tag;
    /**
     * Null until the first addObserver call, and null again after deserialization because the
     * field is transient.
     */
    private transient List<AFIObserver> _observers;

    // //////////////////////////////////
    // INIT METHODS
    // ////////////////////////////////////
    public IssueKiosk()
    {
        super();
        // Start with empty maps; getSourcesKiosk fills them on first use from the inherited source
        // lists.
        _foreignSourcesKiosk = new ConcurrentHashMap<>();
        _serviceSourcesKiosk = new ConcurrentHashMap<>();
    }

    public IssueKiosk(Issue issue)
    {
        super();
        // Neither map is created here; both are assigned inside updateFromIssue, which also copies
        // every issue property.
        updateFromIssue(issue);
    }

    /**
     * Wraps each Source in a new SourceKiosk keyed by its id, adding to whatever the map already
     * holds; a later source with the same id replaces the earlier one, and a null collection adds
     * nothing. Any exception is printed and swallowed, so entries put before the failure stay: a
     * source with a null id makes ConcurrentHashMap.put throw and ends the loop at that point.
     */
    public static void mapSourcesByIds(Collection<Source> source, Map<String, SourceKiosk> sourceKiosks)
    {
        try
        {
            if (source != null)
            {
                for (Source source1 : source)
                {
                    sourceKiosks.put(source1.getId(), new SourceKiosk(source1));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the default field read, then reads the extra map that writeObject appended and merges
     * it into the foreign map; the reads must stay in writeObject's order. The observer list is
     * not restored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        _foreignSourcesKiosk.putAll((Map<? extends String, ? extends SourceKiosk>) in.readObject());
    }

    /**
     * Builds a fresh map for the new source list while reusing existing SourceKiosk objects by id,
     * so their download flags and progress survive a refresh. Example: old map {a, b} and new
     * sources [a, c] give {a (same object, updated via updateSource), c (new SourceKiosk)}; b is
     * dropped. A null collection yields an empty map.
     */
    private Map<String, SourceKiosk> updateSourceListsFromIssue(@Nullable Collection<Source> source, Map<String, SourceKiosk> sourceKiosks)
    {
        Map<String, SourceKiosk> sourceKiosks1 = new ConcurrentHashMap<>();
        if (source != null)
        {
            for (Source source1 : source)
            {
                SourceKiosk sourceKiosk = sourceKiosks.get(source1.getId());
                if (sourceKiosk != null)
                {
                    sourceKiosk.updateSource(source1);
                    sourceKiosks1.put(sourceKiosk.getId(), sourceKiosk);
                }
                else
                {
                    sourceKiosks1.put(source1.getId(), new SourceKiosk(source1));
                }
            }
            return sourceKiosks1;
        }
        else
        {
            return sourceKiosks1;
        }
    }

    /**
     * Writes the default fields, then the foreign map once more as an extra object, which
     * readObject reads back in this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(_foreignSourcesKiosk);
    }

    @Override
    public void addObserver(AFIObserver observer)
    {
        // Created lazily, so instances restored by deserialization, where this list is null, can
        // still take observers.
        if (_observers == null)
            _observers = new ArrayList<>();

        synchronized (_observers)
        {
            // Duplicates by equals are ignored, so adding the same observer twice still notifies
            // it only once.
            if (!_observers.contains(observer))
                _observers.add(observer);
        }
    }

    @Deprecated
    public int getFirstPartDownloadProgress()
    {
        // Like the other deprecated status getters, this delegates to the CONTENT source picked by
        // getSourceKiosk(type) and answers 0 or false when none is found.
        SourceKiosk contentSourceKiosk = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSourceKiosk != null ? contentSourceKiosk.getFirstPartDownloadProgress() : 0;
    }

    public Map<String, SourceKiosk> getForeignSourcesKiosk()
    {
        // Empty as well as null triggers a rebuild, so for an issue without foreign sources this
        // map is rebuilt from getForeignSources on every call.
        if (_foreignSourcesKiosk == null || _foreignSourcesKiosk.isEmpty())
        {
            updateForeignSourcesKiosk();
        }
        return _foreignSourcesKiosk;
    }

    @Deprecated
    public int getGlobalDownloadProgress()
    {
        SourceKiosk contentSourceKiosk = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSourceKiosk != null ? contentSourceKiosk.getGlobalDownloadProgress() : 0;
    }

    @Deprecated
    public List<ZavePart> getIssueParts()
    {
        Source contentSourceKiosk = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        // Gives a new empty list rather than null when there is no content source.
        return contentSourceKiosk != null ? contentSourceKiosk.getParts() : new ArrayList<ZavePart>();
    }

    public List<AFIObserver> getObservers()
    {
        return _observers;
    }

    @Deprecated
    public int getPreviewDownloadProgress()
    {
        // Reports the PREVIEW source's global progress; preview has no separate first-part value
        // here.
        SourceKiosk previewKiosSource = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        return previewKiosSource != null ? previewKiosSource.getGlobalDownloadProgress() : 0;
    }

    /**
     * Chooses a source of the given type by falling from stricter to looser filters: the preferred
     * kind with a non-empty URL, then any kind with a URL, then the preferred kind without one,
     * then any source of that type. The preferred kind is MULTI_PART when
     * KioskKitController.MULTI_PART_ACCESS is set, else SINGLE_PART. Within a pass the match seen
     * last in key iteration wins. Example: with multi-part access on, a CONTENT SINGLE_PART source
     * with a URL and a CONTENT MULTI_PART source without one, the first pass finds nothing and the
     * second returns the single-part one.
     */
    public SourceKiosk getSourceKiosk(SourceInfo.SourceType type)
    {
        Map<String, SourceKiosk> sourcesKiosk = getSourcesKiosk();
        SourceKiosk sourceKiosk = null;
        // With no sources at all, the method returns null before any filtering.
        if (sourcesKiosk == null || sourcesKiosk.isEmpty())
        {
            return null;
        }
        //Check MULTI_PART with json url
        if(KioskKitController.MULTI_PART_ACCESS){
            for (String key : sourcesKiosk.keySet())
            {
                if (sourcesKiosk.get(key).getType() == type && sourcesKiosk.get(key).getKind() == SourceInfo.SourceKind.MULTI_PART && !TextUtils.isEmpty(sourcesKiosk.get(key).getUrl()))
                {
                    sourceKiosk = sourcesKiosk.get(key);
                }
            }
        }else {
            for (String key : sourcesKiosk.keySet())
            {
                if (sourcesKiosk.get(key).getType() == type && sourcesKiosk.get(key).getKind() == SourceInfo.SourceKind.SINGLE_PART && !TextUtils.isEmpty(sourcesKiosk.get(key).getUrl()))
                {
                    sourceKiosk = sourcesKiosk.get(key);
                }
            }
        }

        //Check the other source type with json url
        if (sourceKiosk == null)
        {
            // Second pass: kind is ignored, but a URL is still required.
            for (String key : sourcesKiosk.keySet())
            {
                if (sourcesKiosk.get(key).getType() == type && !TextUtils.isEmpty(sourcesKiosk.get(key).getUrl()))
                {
                    sourceKiosk = sourcesKiosk.get(key);
                }
            }
        }

        // Third pass: the preferred kind again, now accepting an empty URL.
        if(KioskKitController.MULTI_PART_ACCESS && sourceKiosk == null) {
            for (String key : sourcesKiosk.keySet()){
                if (sourcesKiosk.get(key).getType() == type &&
                        sourcesKiosk.get(key).getKind() == SourceInfo.SourceKind.MULTI_PART)
                {
                    sourceKiosk = sourcesKiosk.get(key);
                }
            }
        } else if(sourceKiosk == null) {
            for (String key : sourcesKiosk.keySet())
            {
                if (sourcesKiosk.get(key).getType() == type && sourcesKiosk.get(key).getKind() == SourceInfo.SourceKind.SINGLE_PART)
                {
                    sourceKiosk = sourcesKiosk.get(key);
                }
            }
        }

        if (sourceKiosk == null)
        {
            // Last type-based pass: any source whose type matches, whatever its kind or URL.
            for (String key : sourcesKiosk.keySet())
            {
                if (sourcesKiosk.get(key).getType() == type)
                {
                    sourceKiosk = sourcesKiosk.get(key);
                }
            }
        }

        if (sourceKiosk == null)
        {
            sourceKiosk = sourcesKiosk.get(0);
        }

        return sourceKiosk;
    }

    public SourceKiosk getSourceKiosk(String id)
    {
        // ConcurrentHashMap.get throws on a null key, so a null id returns null here instead of
        // reaching the lookup.
        if (id == null)
            return null;

        // Looks only in the map getSourcesKiosk currently treats as primary, so a service source
        // id is not found while foreign sources exist.
        Map<String, SourceKiosk> sourceKiosks = getSourcesKiosk();
        return sourceKiosks.get(id);
    }

    public Map<String, SourceKiosk> getSourcesKiosk()
    {
        // if we have foreign sources, we take them as primary sources
        Map<String, SourceKiosk> foreignSourcesKiosk = getForeignSourcesKiosk();
        // getForeignSourcesKiosk may already have rebuilt the foreign map, so any non-empty result
        // here wins over the service map.
        if (foreignSourcesKiosk != null && !foreignSourcesKiosk.isEmpty())
        {
            return _foreignSourcesKiosk;
        }
        else
        {
            // The service map is rebuilt from getSourcesList only when this branch is reached and
            // the map is empty.
            if (_serviceSourcesKiosk == null || _serviceSourcesKiosk.isEmpty())
            {
                updateServiceSourcesKiosk();
            }

            return _serviceSourcesKiosk;
        }
    }

    public Object getTag()
    {
        return _tag;
    }

    public boolean isBinded()
    {
        return _isBinded;
    }

    @Deprecated
    public boolean isDeleting()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isDeleting() : false;
    }

    @Deprecated
    public boolean isDownloadCancelling()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isDownloadCancelling() : false;
    }

    @Deprecated
    public boolean isDownloadStarted()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isDownloadStarted() : false;
    }

    @Deprecated
    public boolean isDownloaded()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isDownloaded() : false;
    }

    @Deprecated
    public boolean isDownloading()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isDownloading() : false;
    }

    @Deprecated
    public boolean isDownloadingPreview()
    {
        SourceKiosk previewSource = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        // Preview downloading is read from the PREVIEW source's ordinary downloading flag; no
        // separate preview flag exists here.
        return previewSource != null ? previewSource.isDownloading() : false;
    }

    @Deprecated
    public boolean isExtracting()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isExtracting() : false;
    }

    @Deprecated
    public boolean isPreviewDownloaded()
    {
        SourceKiosk previewSource = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        return previewSource != null ? previewSource.isDownloaded() : false;
    }

    @Deprecated
    public boolean isReadable()
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return contentSource != null ? contentSource.isReadable() : false;
    }

    @Override
    public void notifyObservers()
    {
        // Nothing happens until an observer has been added; after that, each receives this issue
        // in the order added.
        if (_observers != null)
        {
            for (AFIObserver item : _observers)
            {
                item.updateModel(this);
            }
        }
    }

    @Override
    public void removeObserver(AFIObserver observer)
    {
        // Removing from a list that was never created is a no-op.
        if (_observers != null)
            _observers.remove(observer);
    }

    public void setBinded(boolean isBinded)
    {
        _isBinded = isBinded;
    }

    @Deprecated
    public void setDeleting(boolean isDeleting)
    {
        // The deprecated setters write through to the chosen source and do nothing when no source
        // of that type exists.
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setDeleting(isDeleting);
        }
    }

    @Deprecated
    public void setDownloadCancelling(boolean isDownloadCancelling)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setDownloadCancelling(isDownloadCancelling);
        }
    }

    @Deprecated
    public void setDownloadStarted(boolean isDownloadStarted)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setDownloadStarted(isDownloadStarted);
        }
    }

    @Deprecated
    public void setDownloading(boolean isDownloading)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setDownloading(isDownloading);
        }
    }

    @Deprecated
    public void setDownloadingPreview(boolean isDownloadingPreview)
    {
        SourceKiosk previewSource = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        if (previewSource != null)
        {
            // Stored as the PREVIEW source's ordinary downloading flag.
            previewSource.setDownloading(isDownloadingPreview);
        }
    }

    @Deprecated
    public void setFirstPartDownloadProgress(int firstPartProgress)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setFirstPartDownloadProgress(firstPartProgress);
        }
    }

    @Deprecated
    public void setGlobalDownloadProgress(int globalProgress)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setGlobalDownloadProgress(globalProgress);
        }
    }

    @Deprecated
    public void setIsDownloaded(boolean isDownloaded)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setDownloaded(isDownloaded);
        }
    }

    @Deprecated
    public void setIsExtracting(boolean isExtracting)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setExtracting(isExtracting);
        }
    }

    @Deprecated
    public void setIsReadable(boolean isReadable)
    {
        SourceKiosk contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setReadable(isReadable);
        }
    }

    @Deprecated
    public void setIssueParts(List<ZavePart> issueParts)
    {
        Source contentSource = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (contentSource != null)
        {
            contentSource.setParts(issueParts);
        }
    }

    @Deprecated
    public void setPreviewDownloadProgress(int globalProgress)
    {
        SourceKiosk previewSource = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        if (previewSource != null)
        {
            // Preview progress lands in the PREVIEW source's global progress counter.
            previewSource.setGlobalDownloadProgress(globalProgress);
        }
    }

    @Deprecated
    public void setPreviewDownloaded(boolean isDownloaded)
    {
        SourceKiosk previewSource = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        if (previewSource != null)
        {
            previewSource.setDownloaded(isDownloaded);
        }
    }

    public void setTag(Object tag)
    {
        _tag = tag;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Prints only the id and name from the base Issue.
        sb.append("[IssueKiosk id=");
        sb.append(super.getId());
        sb.append(", name=");
        sb.append(super.getName());
        sb.append("]");
        return sb.toString();
    }

    public void updateForeignSourcesKiosk()
    {
        // Clearing before refilling removes sources no longer listed and replaces every remaining
        // entry with a new SourceKiosk whose state starts cleared.
        _foreignSourcesKiosk.clear();
        mapSourcesByIds(getForeignSources(), _foreignSourcesKiosk);
    }

    /**
     * A null issue or a null issue id throws here, since getId().equals is called on the argument.
     */
    public void updateFromIssue(Issue issue)
    {

        // This comparison must run before setId below overwrites this object's id.
        if (!issue.getId().equals(getId()))
        {
            // A different issue, so the old SourceKiosk objects and their download state are
            // discarded with the old maps.
            _foreignSourcesKiosk = new ConcurrentHashMap<>();
            _serviceSourcesKiosk = new ConcurrentHashMap<>();
            // If the issue id is different
            setSources(issue.getForeignSources());
            setSourcesList(issue.getSourcesList());
            // Rebuilds from the source lists just copied, read back through getForeignSources and
            // getSourcesList.
            updateSourcesKiosk();
        }
        else
        {
            // Same issue, so the maps are merged by id and existing SourceKiosk objects keep their
            // download state.
            _foreignSourcesKiosk = updateSourceListsFromIssue(issue.getForeignSources(), _foreignSourcesKiosk);
            _serviceSourcesKiosk = updateSourceListsFromIssue(issue.getSourcesList(), _serviceSourcesKiosk);

            setSources(issue.getForeignSources());
            setSourcesList(issue.getSourcesList());
        }

        // Remaining properties are copied one setter at a time; any Issue property without a call
        // here is not carried over.
        setAvailability(issue.getAvailability());
        setAcquired(issue.isAcquired());
        setAcquirableViaSubscription(issue.isAcquirableViaSubscription());
        setRestrictedAccess(issue.isRestrictedAccess());
        setInLibrary(issue.isInLibrary());
        setSku(issue.getSku());
        setBuying(issue.isBuying());
        setDescription(issue.getDescription());
        setHtmlDescription(issue.getHtmlDescription());
        setId(issue.getId());
        setManifest(issue.getManifest());
        setName(issue.getName());
        setPublicationDate(issue.getPublicationDate());
        setEndPublicationDate(issue.getEndPublicationDate());
        setRead(issue.isRead());
        setReadDate(issue.getReadDate());
        setTest(issue.isTest());
        setTitle(issue.getTitle());
        setTitleBundleId(issue.getTitleBundleId());
        setTitleName(issue.getTitleName());
        setType(issue.getType());
        setVersion(issue.getVersion());
        setMetadatas(issue.getMetaData());
        setPrice(issue.getPrice());
        setNumber(issue.getNumber());

        setCoverId(issue.getCoverId());
        setCoverIds(issue.getCoverIdsDatas());
        setThumbnailId(issue.getThumbnailId());
        setThumbnailIds(issue.getThumbnailIdsDatas());
        setPreviewId(issue.getPreviewId());
        setPreviewIds(issue.getPreviewIdsDatas());
        setSummaryId(issue.getSummaryId());
        setSummaryIds(issue.getSummaryIdsDatas());

    }

    public void updateServiceSourcesKiosk()
    {
        // As with the foreign rebuild, clearing first drops the state held by the previous
        // SourceKiosk objects.
        _serviceSourcesKiosk.clear();
        mapSourcesByIds(getSourcesList(), _serviceSourcesKiosk);
    }

    public void updateSourcesKiosk()
    {
        // The service map is rebuilt only when there are no foreign sources, matching the
        // preference in getSourcesKiosk; otherwise it is left as it was.
        updateForeignSourcesKiosk();

        if (_foreignSourcesKiosk.isEmpty())
        {
            updateServiceSourcesKiosk();
        }
    }
}
