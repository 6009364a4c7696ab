/*
 * Measures and selects downloaded zave files under a cache directory so callers can decide what to
 * delete. Static helpers take an explicit path, while the instance methods apply them to the
 * manager's _cachePath. Both list files through ZaveMemoryService and wrap each entry as an
 * IssueFileDescription. Reading a description's size caches it in the shared static map and starts
 * a RecursiveFileObserver on that file, whose first matching event drops the cached size and stops
 * the observer. Issue and source ids are parsed back out of each file name by IssueKioskUtils.
 */
package com.ralvavan.dp.kioskwidgets.manager.memory;

import android.os.FileObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.utils.zave.ZaveFileDescriptionInterface;
import com.ralvavan.utils.zave.ZaveMemoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sizes are cached in static maps shared by every instance, keyed by file path. A cached size is
 * evicted as soon as the observer on its file reports a change.
 */
public class ZaveMemoryManager implements ZaveMemoryManagerInterface {

    /**
     * Cached sizes keyed by file path; a value of 0 is read as absent by getFileSize.
     */
    private static Map<String, Long> _mapZaveSize = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * At most one live observer per key: adding a new one stops the one it replaces, and eviction
     * stops and removes it.
     */
    private static Map<String, RecursiveFileObserver> _mapZaveFileObserver = Collections.synchronizedMap(new HashMap<String, RecursiveFileObserver>());

    protected File _cachePath;

    public ZaveMemoryManager(String cachePath) {
        this(new File(cachePath));
    }

    public ZaveMemoryManager(File cachePath) {
        this._cachePath = cachePath;
    }

    //
    // API
    //

    public static long getIssueAndSourceSize(File path, @Nullable Issue issue, @Nullable Source source) {
        // Builds the description for the file named by the zave id of this issue and source, then
        // reads its size through the description returned by ZaveMemoryService.
        return ZaveMemoryService.buildZaveDescription(path, getZaveId(issue, source)).getFileSize();
    }

    public static long getIssueAndSourceSize(String path, @Nullable Issue issue, @Nullable Source source) {
        return getIssueAndSourceSize(new File(path), issue, source);
    }

    public static List<IssueFileDescriptionInterface> getIssueFileDescriptionList(File path) {
        return ZaveMemoryService.buildZaveDescriptionList(path, new ZaveFileDescriptionInterface.ZaveDescTransformerInterface<IssueFileDescriptionInterface>() {
            @Override
            public IssueFileDescription transformZaveDataDescription(ZaveMemoryService.ZaveFileDescription zaveFileDescription) {
                return new IssueFileDescription(zaveFileDescription);
            }
        });
    }

    public static List<IssueFileDescriptionInterface> getIssueFileDescriptionList(String path) {
        return getIssueFileDescriptionList(new File(path));
    }

    /**
     * Sums the size of every source; that sum is returned but not stored.
     */
    public static long getIssueSize(String path, @Nullable Issue issue) {
        long result = 0;
        if (issue != null) {
            for (Source source : issue.getSources()) {
                result += getIssueAndSourceSize(path, issue, source);
            }
        }
        return result;
    }

    @NonNull
    public static String getZaveId(@Nullable Issue issue, @Nullable Source source) {
        // With either argument null the id is null, and callers pass that null on to
        // ZaveMemoryService.
        if (issue == null || source == null) {
            return null;
        }
        return IssueKioskUtils.getZaveId(issue, source.getId());
    }

    /**
     * Static and synchronized with issueSizeDirty, so cache writes, evictions and observer swaps
     * are serialized on the class lock even when eviction runs from an observer callback.
     */
    private static synchronized void issueSizeComputed(final String issueId, long result, String filePath) {
        // Any of the masked events, on the file itself or on a child when the path is a directory,
        // evicts the entry; since eviction also stops the observer, each observer invalidates at
        // most once.
        RecursiveFileObserver.EventListener eventListener = new RecursiveFileObserver.EventListener() {
            @Override
            public void onEvent(int event, File file) {
                issueSizeDirty(issueId);
            }
        };
        // Only content and structure changes are watched (writes, closes after write, moves,
        // creation, deletion); reads and attribute changes keep the cached size.
        RecursiveFileObserver recursiveFileObserver = new RecursiveFileObserver(filePath, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF, eventListener);
        // The new observer starts before the old one, if any, is stopped, so the file is not left
        // unwatched while the entry is replaced.
        recursiveFileObserver.startWatching();
        _mapZaveSize.put(issueId, result);
        RecursiveFileObserver previousObserver = _mapZaveFileObserver.put(issueId, recursiveFileObserver);
        if (previousObserver != null) {
            previousObserver.stopWatching();
        }
    }

    /**
     * Runs on the FileObserver event thread; it clears both the size and the observer for the key,
     * so the next getFileSize reads the file size again.
     */
    private static synchronized void issueSizeDirty(String issueId) {
        _mapZaveSize.remove(issueId);
        RecursiveFileObserver recursiveFileObserver = _mapZaveFileObserver.remove(issueId);
        if (recursiveFileObserver != null) {
            recursiveFileObserver.stopWatching();
        }
    }

    //
    // ZaveMemoryManagerInterface
    //

    @Override
    public IssueFileDescriptionInterface getBestSourceToDelete() {
        IssueFileDescriptionInterface result = null;
        List<IssueFileDescriptionInterface> issueFileDescriptions = getIssueFileDescriptionList();
        if (!issueFileDescriptions.isEmpty()) {
            // Uses the natural ordering of the descriptions and returns the first, so which file
            // counts as best depends on their compareTo; an empty list yields null.
            Collections.sort(issueFileDescriptions);
            result = issueFileDescriptions.get(0);
        }
        return result;
    }

    @Override
    public IssueFileDescriptionInterface getBestSourceToDelete(Comparator<? super IssueFileDescriptionInterface> comparaison) {
        IssueFileDescriptionInterface result = null;
        List<IssueFileDescriptionInterface> issueFileDescriptions = getIssueFileDescriptionList();
        if (!issueFileDescriptions.isEmpty()) {
            Collections.sort(issueFileDescriptions, comparaison);
            result = issueFileDescriptions.get(0);
        }
        return result;
    }

    @Override
    public long getDownloadedZaveSize() {
        long result = 0;
        // Only direct children of the cache path are counted; listFiles returns null when the path
        // is missing or not a directory, giving 0.
        File[] files = _cachePath.listFiles();
        if (files != null) {
            for (File file : files) {
                if (ZaveMemoryService.isZaveFile(file)) {
                    // Each size goes through getFileSize, so summing also caches every size and
                    // starts an observer per file.
                    result += new IssueFileDescription(file).getFileSize();
                }
            }
        }
        return result;
    }

    @Override
    public IssueFileDescriptionInterface getIssueAndSourceDescription(@Nullable Issue issue, @Nullable Source source) {
        // Wraps the service's description so size reads use the shared cache.
        return new IssueFileDescription(ZaveMemoryService.buildZaveDescription(_cachePath, getZaveId(issue, source)));
    }

    @Override
    public long getIssueAndSourceSize(@Nullable Issue issue, @Nullable Source source) {
        return getIssueAndSourceSize(_cachePath, issue, source);
    }

    @Override
    public List<IssueFileDescriptionInterface> getIssueFileDescriptionList() {
        return getIssueFileDescriptionList(_cachePath);
    }

    /**
     * Same sum as the static getIssueSize, under this manager's cache path.
     */
    @Override
    public long getIssueSize(@Nullable Issue issue) {
        long result = 0;
        if (issue != null) {
            for (Source source : issue.getSources()) {
                result += getIssueAndSourceSize(_cachePath, issue, source);
            }
        }
        return result;
    }

    @Override
    public String getLargestIssue() {
        List<IssueFileDescriptionInterface> issueFileDescriptions = getIssueFileDescriptionList();
        // Running total per issue id, since one issue can have a file per source.
        Map<String, Long> issueSizeVariant = new HashMap<String, Long>();
        long largestSize = 0;
        String largestIssue = null;
        for (IssueFileDescriptionInterface issueFileDescription : issueFileDescriptions) {
            long size = issueFileDescription.getFileSize();
            if (issueSizeVariant.containsKey(issueFileDescription.getIssueId())) {
                size += issueSizeVariant.get(issueFileDescription.getIssueId());
            }
            // Strictly greater, so on a tie the issue that reached that total first wins, and if
            // every size is 0 the result stays null. Example: A/s1 40, B/s1 60, A/s2 30 gives A
            // 40, then B 60, then A 70, so A is returned.
            if (size > largestSize) {
                largestSize = size;
                largestIssue = issueFileDescription.getIssueId();
            }
            issueSizeVariant.put(issueFileDescription.getIssueId(), size);
        }
        return largestIssue;
    }

    @Override
    @Nullable
    public IssueFileDescriptionInterface getLargestSource() {
        List<IssueFileDescriptionInterface> issueFileDescriptions = getIssueFileDescriptionList();
        if (issueFileDescriptions != null && !issueFileDescriptions.isEmpty()) {
            Collections.sort(issueFileDescriptions, new Comparator<IssueFileDescriptionInterface>() {
                @Override
                public int compare(IssueFileDescriptionInterface lhs, IssueFileDescriptionInterface rhs) {
                    long left = lhs.getFileSize();
                    long right = rhs.getFileSize();
                    return left < right ? -1 : (left > right ? 1 : 0);
                }
            });
            // Sorted by ascending size: the largest is the last one.
            return issueFileDescriptions.get(issueFileDescriptions.size() - 1);
        } else {
            return null;
        }
    }

    @Override
    public List<IssueFileDescriptionInterface> getZaveLargerThan(long size) {
        List<IssueFileDescriptionInterface> issueFileDescriptions = getIssueFileDescriptionList();
        List<IssueFileDescriptionInterface> result = new ArrayList<IssueFileDescriptionInterface>();
        for (IssueFileDescriptionInterface fileDescription : issueFileDescriptions) {
            // Strictly larger than size; each comparison reads through the size cache.
            if (fileDescription.getFileSize() > size) {
                result.add(fileDescription);
            }
        }
        return result;
    }

    @Override
    public List<IssueFileDescriptionInterface> getZaveOlderThan(Date maxDate) {
        List<IssueFileDescriptionInterface> issueFileDescriptions = getIssueFileDescriptionList();
        List<IssueFileDescriptionInterface> result = new ArrayList<IssueFileDescriptionInterface>();
        for (IssueFileDescriptionInterface fileDescription : issueFileDescriptions) {
            // Strictly before maxDate, compared in epoch milliseconds; maxDate must not be null.
            if (fileDescription.getDownloadedDate().getTime() < maxDate.getTime()) {
                result.add(fileDescription);
            }
        }
        return result;
    }

    //
    // IssueFileDescription
    //

    public static class IssueFileDescription extends ZaveMemoryService.ZaveFileDescription implements IssueFileDescriptionInterface {

        /**
         * Parsed lazily from the file name on first use; an empty value is parsed again on each
         * call.
         */
        protected String _issueId;
        protected String _sourceId;

        public IssueFileDescription(File file) {
            super(file);
        }

        public IssueFileDescription(ZaveMemoryService.ZaveFileDescription zaveFileDescription) {
            super(zaveFileDescription);
        }

        @Override
        public long getFileSize() {
            // Returns the size cached under this file's path when it is non-zero. Otherwise it reads
            // this file's size and caches it under this file's path, with an observer on this file.
            Long issueSize = _mapZaveSize.get(getFile().getPath());
            // A missing entry and a cached 0 both count as uncached, so an empty file is
            // re-measured, and gets a fresh observer, on every call.
            long result = (issueSize == null ? 0 : issueSize);
            if (result == 0) {
                result = super.getFileSize();
                // The file path serves both as the cache key and as the file or directory to
                // observe.
                issueSizeComputed(getFile().getPath(), result, getFile().getPath());
            }
            return result;
        }

        @Override
        public String getIssueId() {
            if (TextUtils.isEmpty(_issueId)) {
                _issueId = IssueKioskUtils.getIssueIdFromZaveId(getFileName());
            }
            return _issueId;
        }

        @Override
        public String getSourceId() {
            if (TextUtils.isEmpty(_sourceId)) {
                _sourceId = IssueKioskUtils.getSourceIdFromZaveId(getFileName());
            }
            return _sourceId;
        }
    }


}
