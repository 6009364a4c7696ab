package com.ralvavan.dp.kioskwidgets.manager.memory;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Recursively start a {@link FileObserver} to get the events about the folder and subfolders.
 * Return the event and a {@link File} object pointing to the file on which the operation was
 * performed.
 */
public class RecursiveFileObserver extends FileObserver {

    private EventListener _eventListener;
    private String _path;
    private int _mask;
    /**
     * One observer per watched directory, keyed by its path. Access is guarded by synchronising on
     * this map.
     */
    private final Map<String, FileObserver> _observers = new HashMap<String, FileObserver>();

    public RecursiveFileObserver(String path, int mask, EventListener eventListener) {
        super(path, mask);
        this._path = path;
        this._mask = mask;
        this._eventListener = eventListener;
    }

    public RecursiveFileObserver(String path, EventListener eventListener) {
        this(path, ALL_EVENTS, eventListener);
    }

    /**
     * A FileObserver watches a single directory and not its subdirectories, so one of these is
     * attached per directory. Names it reports are relative to that directory.
     */
    private class SingleFileObserver extends FileObserver {

        private String filePath;

        SingleFileObserver(String path, int mask) {
            super(path, mask);
            filePath = path;
        }

        @Override
        public void onEvent(int event, String file) {
            // A null name means the event concerns the watched directory itself.
            File fileObject = (file == null ? new File(filePath) : new File(filePath, file));
            RecursiveFileObserver.this.notify(event, fileObject);
        }
    }

    private void notify(int event, File file) {
        // Mask the event to get the actual event type.
        event = (event & FileObserver.ALL_EVENTS);
        // An event with no bits left after masking carried only flag bits and is not forwarded.
        if (_eventListener != null && event != 0) {
            _eventListener.onEvent(event, file);
        }
    }

    private void startWatching(String path) {
        synchronized (_observers) {
            // Watching a path again replaces its previous observer, so two observers never report
            // the same directory.
            FileObserver fileObserver = _observers.remove(path);
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
            fileObserver = new SingleFileObserver(path, _mask);
            fileObserver.startWatching();
            _observers.put(path, fileObserver);
        }
    }

    private void stopWatching(String path) {
        synchronized (_observers) {
            FileObserver fileObserver = _observers.remove(path);
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
        }
    }

    /**
     * Only directories are queued. Plain files are covered by their parent directory's observer.
     */
    private boolean watch(File file) {
        return file.isDirectory()
                && !file.getName().equals(".")
                && !file.getName().equals("..");
    }

    @Override
    public void onEvent(int event, String file) {
        notify(event, (file == null ? new File(_path) : new File(_path, file)));
    }

    /**
     * Recursively start watching directories/files
     */
    @Override
    public void startWatching() {
        // Iterative depth-first walk with an explicit stack. Directories created after this walk
        // are not added automatically.
        Stack<String> stackDirs = new Stack<String>();

        stackDirs.push(_path);
        while (!stackDirs.empty()) {
            String filePath = stackDirs.pop();
            startWatching(filePath);

            File f = new File(filePath);
            File[] files = f.listFiles();
            // listFiles returns null for a path that is not a readable directory. Such a path
            // stays watched but adds no children.
            if (files != null) {
                for (File file : files) {
                    if (watch(file)) {
                        stackDirs.push(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Recursively stop watching directories/files
     */
    @Override
    public void stopWatching() {
        // Stops every per-directory observer and empties the map, so a later startWatching
        // rebuilds everything from the root.
        synchronized (_observers) {
            for (FileObserver observer : _observers.values()) {
                observer.stopWatching();
            }
            _observers.clear();
        }
    }

    public static interface EventListener {
        /**
         * The event that occurs on the file/folder
         *
         * @param event the event that occurs on the file/folder
         * @param file  The {@link File} on which the event occured
         */
        public void onEvent(int event, File file);
    }
}
