/*
 * Tracks the download of one issue's document parts. The constructor finds the queued task whose
 * tag carries this issue id, moves it to the head of the queue, subscribes to its progress and
 * completion events, and maps part ids to the tasks in its linked chain. It then checks the part
 * folder on disk to mark pages whose resources already exist. Progress events push per-part
 * percentages to pages and a weighted overall value to the document status and listeners.
 * Completion events count finished parts and flag the document once that count matches its part
 * count.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.web.DownloadUrlTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ZaveDownloadManager {

    public interface UpdateListener {
        /**
         * The global value runs from 0 to 100, or is -1 when the reporting task is cancelled.
         */
        void onUpdate(String partId, double progress, int globalProgress);
    }


    private AVEDocument _document;
    private Task<?, ?, ?> _currentTask;

    /**
     * Holds only parts still pending, because entries are dropped once a part is found on disk or
     * completes.
     */
    private HashMap<String, Task<?, ?, ?>> _parts = new HashMap<String, Task<?, ?, ?>>();
    /**
     * Counts parts found on disk plus completion events, and is compared with the document's part
     * count to decide availability.
     */
    private int _nbParts = 0;
    private Context _context;
    private String _issueId;

    private List<UpdateListener> _listeners = new ArrayList<UpdateListener>();

    public ZaveDownloadManager(Context context, AVEDocument document, String issueId) {
        _document = document;
        _context = context.getApplicationContext();
        _issueId = issueId;

        // The search stops at the first task whose "KeyIssueID" tag equals the issue id.
        boolean continu = true;
        Iterator<Task<?, ?, ?>> queueIterator = TasksManagerProxy.getInstance(context).getTasks();

        Task<?, ?, ?> task = null;
        while (queueIterator.hasNext() && continu) {
            task = queueIterator.next();
            HashMap<String, String> tag = (HashMap<String, String>) task.getTag();
            if (tag != null && tag.get("KeyIssueID") != null && tag.get("KeyIssueID").equals(_issueId)) {
                _currentTask = task;
                // Moving the matched task to the front makes this issue download ahead of other
                // queued work.
                TasksManagerProxy.getInstance(_context).putFirst(_currentTask);
                continu = false;
            }
        }

        if (_currentTask != null) {

            // Removing the listeners before adding them keeps each one attached at most once.
            _currentTask.removeWeakGlobalCompleteListener(_globalCompleteListener);
            _currentTask.removeWeakGlobalProgressListener(_globalProgressListener);

            _currentTask.addWeakGlobalCompleteListener(_globalCompleteListener);
            _currentTask.addWeakGlobalProgressListener(_globalProgressListener);

            // Here task is the same object as _currentTask, so the chain is walked from the
            // matched task.
            mapPartsWithTasks(task);
        }

        restoreState();
    }

    /**
     * Follows getLinkedTask until it returns null, recording each task with a non-empty "partId"
     * tag; a later task with the same part id overwrites an earlier one.
     */
    private void mapPartsWithTasks(Task<?, ?, ?> task) {
        while (task != null) {
            HashMap<String, String> hash = (HashMap<String, String>) task.getTag();
            if (hash != null) {
                String partId = hash.get("partId");
                if (!TextUtils.isEmpty(partId)) {
                    _parts.put(partId, task);
                }
            }
            task = task.getLinkedTask();
        }
    }

    private void restoreState() {
        String zavePartFolderPath = com.ralvavan.utils.zave.ZaveDownloadManager.createZavePartFolder(_document.getDocumentPath());

        File destFolder = new File(zavePartFolderPath);

        // The document starts out available and is reset only when the folder exists and the
        // counts differ, so a missing folder leaves it marked available.
        _document.getDocumentStatus().setResourcesAvailable(true);

        if (destFolder.exists()) {
            // Each subdirectory name is taken as a part id, and names that match no part are
            // ignored.
            File[] dirs = destFolder.listFiles(dirFilter);
            for (File dir : dirs) {
                String partID = dir.getName();
                List<Page> pages = _document.getPart(partID);
                if (pages != null) {
                    for (Page page : pages) {
                        File resourceFile = new File(page.getResourcesPath());
                        if (resourceFile.exists()) {
                            page.getStatus().setResourcesAvailable(true);
                            // The part leaves the map as soon as any one of its page files exists,
                            // so changeCurrentPage will not seek to it.
                            _parts.remove(partID);
                        }
                    }
                    // Counted once per matching directory, even when none of its page files exists
                    // yet.
                    ++_nbParts;
                }
            }

            // For example, 5 parts with 3 matching directories leaves the document unavailable.
            if (_document.getParts().size() != _nbParts) {
                _document.getDocumentStatus().setResourcesAvailable(false);
            }
        }
    }

    public void addUpdateListener(@NonNull UpdateListener listener) {
        _listeners.add(listener);
    }

    public void removeUpdateListener(@NonNull UpdateListener listener) {
        _listeners.remove(listener);
    }

    public void changeCurrentPage(Page newPage) {
        if (newPage != null) {
            // The page's resource name serves as the part id used as the key in _parts.
            String partId = newPage.getResourceName();
            // Nothing to reposition when the page is ready, no task was found, or the page names
            // no part.
            if (newPage.getStatus().isResourcesAvailable() || _currentTask == null || TextUtils.isEmpty(partId)) {
                return;
            }
            DownloadUrlTask partToDl = (DownloadUrlTask) _parts.get(partId);
            if (partToDl != null) {
                // Moves the download chain's playback head to this part's task, so the part the
                // reader needs comes next.
                _currentTask.setPlayBackHead(partToDl);
            }
        }
    }



    GenericEvent<GlobalProgress> _globalProgressListener = new GenericEvent<GlobalProgress>() {
        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> eventArg) {
            GlobalProgress globalProgress = eventArg.getValue1();
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            // This value is -1 when the task is cancelled.
            int downloadTaskGlobalProgress = getGlobalProgress(task, globalProgress);

            if (globalProgress.getProgress() instanceof SimpleProgress) {
                SimpleProgress progress = (SimpleProgress) globalProgress.getProgress();

                // intValue truncates, so 42.7 becomes 42.0.
                double percent = progress.getProgress().intValue();

                HashMap<String, String> tag = (HashMap<String, String>) task.getTag();
                if (tag != null) {
                    String partID = tag.get("partId");
                    updateProgress(partID, percent);

                    _document.getDocumentStatus().setResourcesProgress(downloadTaskGlobalProgress);

                    for (UpdateListener listener : _listeners) {
                        listener.onUpdate(partID, percent, downloadTaskGlobalProgress);
                    }
                }
            }
        }
    };

    public void updateProgress(String partId, double percent) {
        if (TextUtils.isEmpty(partId)) {
            return;
        }
        List<Page> pages = _document.getPart(partId);
        if (pages != null) {
            for (Page page : pages) {
                // Every page of the part shows the same percentage.
                page.getStatus().setResourcesProgress((int) percent);
            }
        }
    }

    SimpleEvent _globalCompleteListener = new SimpleEvent() {
        @Override
        public void performed(Object sender) {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            HashMap<String, String> tag = (HashMap<String, String>) task.getTag();
            if (tag != null) {
                String partID = tag.get("partId");
                _parts.remove(partID);
                // Incremented on every tagged completion, even one whose tag has no part id.
                ++_nbParts;

                if (_document.getParts().size() == _nbParts) {
                    _document.getDocumentStatus().setResourcesAvailable(true);
                    // Once every part is counted, no task is left to seek to.
                    _parts.clear();
                }

                List<Page> pages = _document.getPart(partID);
                if (pages != null) {
                    for (Page page : pages) {
                        File resourceFile = new File(page.getResourcesPath());
                        if (resourceFile.exists()) {
                            page.getStatus().setResourcesAvailable(true);
                        }
                    }
                }
            }
        }
    };

    FileFilter dirFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            // Only directories pass, since each part is stored in its own subfolder.
            return file.isDirectory();
        }
    };

    /**
     * Calculate the global progress for the current task
     *
     * @param task           the current task
     * @param globalProgress the globalProgress
     * @return the global progress
     */
    public int getGlobalProgress(Task<?, ?, ?> task, GlobalProgress globalProgress) {
        // -1 is returned when the task is cancelled or its progress is not a SimpleProgress.
        int progress = -1;

        if (!task.isCancelled() && globalProgress.getProgress() instanceof SimpleProgress) {
            SimpleProgress simpleProgress = (SimpleProgress) globalProgress.getProgress();
            // Adds the finished tasks' share to this task's weighted share and caps the sum at
            // 100; with progress 40, weight 1, size 4 and global progress 2, this gives 40*1/4 +
            // 2*25 + 0.5 = 60.5, which truncates to 60.
            progress = (int) Math.min(100d, simpleProgress.getProgress().intValue() * task.getProgressWeight()
                    / globalProgress.size() + globalProgress.getGlobalProgress() * (100 / globalProgress.size()) + 0.5);
        }

        return progress;
    }

    public boolean isCurrentTaskValid(){
        // True only when the constructor found a queued task for this issue.
        return _currentTask != null;
    }

}
