/*
 * Extends Source with one source's download lifecycle: started, downloading, extracting,
 * downloaded, cancelling, deleting and readable flags, plus first-part and global progress
 * counters. IssueKiosk creates these from Source objects and reuses them across refreshes, so this
 * state persists while the source id stays listed. Both constructors clear the state through init,
 * and custom serialization appends the same fields after the default ones in a fixed order.
 */
package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.zave.ZavePart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class SourceKiosk extends Source {
    private static final long serialVersionUID = -3401889561734501151L;
    private boolean _isDownloadStarted;
    private boolean _isDownloading;
    private boolean _isExtracting;
    private boolean _isDownloaded;
    private boolean _isDownloadCancelling;
    private boolean _isDeleting;
    /**
     * Progress values are stored exactly as given; no range is enforced here.
     */
    private int _firstPartDownloadProgress;
    private int _globalDownloadProgress;
    private boolean _isReadable;


    // //////////////////////////////////
    // INIT METHOD
    // ///////////////////////////////////


    private void init() {
        // Every flag starts false and both counters zero; both constructors share this reset.
        _isDownloadStarted = false;
        _isDownloading = false;
        _isDownloadCancelling = false;
        _isDeleting = false;
        _isExtracting = false;
        _isReadable = false;
        _isDownloaded = false;
        _firstPartDownloadProgress = 0;
        _globalDownloadProgress = 0;
    }

    public SourceKiosk() {
        super();
        init();
    }

    public SourceKiosk(Source source) {
        super(source);
        // init runs after super(source), so even a SourceKiosk passed as the argument yields
        // cleared download state; only what the Source constructor takes is kept.
        init();
    }

    /**
     * Reads the nine extra values in exactly the order and types writeObject writes them;
     * reordering either side breaks restored objects.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        this._isDownloadStarted = in.readBoolean();
        this._isDownloading = in.readBoolean();
        this._isExtracting = in.readBoolean();
        this._isDownloaded = in.readBoolean();
        this._isDownloadCancelling = in.readBoolean();
        this._isDeleting = in.readBoolean();
        this._firstPartDownloadProgress = in.readInt();
        this._globalDownloadProgress = in.readInt();
        this._isReadable = in.readBoolean();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The write order here defines the stream layout that readObject depends on.
        out.writeBoolean(_isDownloadStarted);
        out.writeBoolean(_isDownloading);
        out.writeBoolean(_isExtracting);
        out.writeBoolean(_isDownloaded);
        out.writeBoolean(_isDownloadCancelling);
        out.writeBoolean(_isDeleting);
        out.writeInt(_firstPartDownloadProgress);
        out.writeInt(_globalDownloadProgress);
        out.writeBoolean(_isReadable);
    }

    public int getFirstPartDownloadProgress() {
        return _firstPartDownloadProgress;
    }

    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    public boolean isDeleting() {
        return _isDeleting;
    }

    public boolean isDownloadCancelling() {
        return _isDownloadCancelling;
    }

    public boolean isDownloadStarted() {
        return _isDownloadStarted;
    }

    public boolean isDownloaded() {
        return _isDownloaded;
    }

    public boolean isDownloading() {
        return _isDownloading;
    }

    public boolean isExtracting() {
        return _isExtracting;
    }

    public boolean isReadable() {
        return _isReadable;
    }

    public void setDeleting(boolean isDeleting) {
        _isDeleting = isDeleting;
    }

    public void setDownloadCancelling(boolean isDownloadCancelling) {
        _isDownloadCancelling = isDownloadCancelling;
    }

    public void setDownloadStarted(boolean isDownloadStarted) {
        _isDownloadStarted = isDownloadStarted;
    }

    public void setDownloaded(boolean isDownloaded) {
        _isDownloaded = isDownloaded;
    }

    public void setDownloading(boolean isDownloading) {
        _isDownloading = isDownloading;
    }

    public void setExtracting(boolean isExtracting) {
        _isExtracting = isExtracting;
    }

    public void setFirstPartDownloadProgress(int firstPartDownloadProgress) {
        _firstPartDownloadProgress = firstPartDownloadProgress;
    }

    public void setGlobalDownloadProgress(int globalDownloadProgress) {
        _globalDownloadProgress = globalDownloadProgress;
    }

    public void setReadable(boolean isReadable) {
        _isReadable = isReadable;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{SourceKiosk - id:");
        sb.append(this._id);
        sb.append(" version:");
        sb.append(this._version);
        sb.append(" url:");
        sb.append(this._url);
        sb.append(" type:");
        sb.append(this._type);
        sb.append(" kind:");
        sb.append(this._kind);
        sb.append(" parts:");
        // Prints the part count, or the text null when the part list is absent.
        sb.append(this._parts != null && this._parts != null ? this._parts.size() : "null");
        sb.append("}");
        return sb.toString();
    }
}
