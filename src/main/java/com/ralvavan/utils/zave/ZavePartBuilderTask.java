package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.web.DownloadUrlTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs once the first part of a multipart zave is in its folder. It keeps the list of the other
 * parts in the folder and links after itself one download per part not yet in the .zavePart
 * folder (each part goes to .zavePart/[part id]), then a task writing the ".downloaded" marker.
 * The remaining parts share totalProgress of the chain's progress, by size.
 */
public class ZavePartBuilderTask extends Task<String, SimpleProgress, String> {

    private static final String DOWNLOADED_MARKER = ".downloaded";

    private final Context _context;
    private final String _zavePath;
    private final String _zavePartXmlUrl;
    private final String _zavePartFileUrl;
    private String _firstDownloadedPart;
    private List<ZavePart> _parts;
    private int _totalProgress;

    public ZavePartBuilderTask(Context context, String zavePath, String zavePartXmlUrl, String zavePartFileUrl) {
        _context = context;
        _zavePath = zavePath;
        _zavePartXmlUrl = zavePartXmlUrl;
        _zavePartFileUrl = zavePartFileUrl;
    }

    public void setFirstDownloadedPart(String firstDownloadedPart) {
        _firstDownloadedPart = firstDownloadedPart;
    }

    public void setParts(List<ZavePart> parts) {
        _parts = parts;
    }

    /**
     * @param totalProgress the share, in percent, of the remaining parts in the zave's progress
     */
    public void setTotalProgress(int totalProgress) {
        _totalProgress = totalProgress;
    }

    /**
     * @return the part of totalProgress already done: the share of the kept parts that are in
     * the .zavePart folder (all of it once the zave is marked as downloaded)
     */
    public double getCompletionPercent() {
        if (new File(_zavePath, DOWNLOADED_MARKER).exists()) {
            return _totalProgress;
        }
        List<ZavePart> parts = ZavePartPersistor.getParts(_zavePath, _zavePartXmlUrl);
        if (parts == null || parts.isEmpty()) {
            return 0;
        }
        double total = 0;
        double done = 0;
        for (ZavePart part : parts) {
            double weight = weightOf(part, parts);
            total += weight;
            if (getPartFile(part).exists()) {
                done += weight;
            }
        }
        return total > 0 ? _totalProgress * done / total : 0;
    }

    @Override
    protected String process(String downloadedPath) throws IOException {
        File partFolder = new File(ZaveDownloadManager.createZavePartFolder(_zavePath));
        if (!TextUtils.isEmpty(_firstDownloadedPart)) {
            new File(partFolder, _firstDownloadedPart).mkdirs();
        }
        List<ZavePart> parts = _parts;
        if (parts != null) {
            ZavePartPersistor.saveParts(_zavePath, parts);
        } else {
            parts = ZavePartPersistor.getParts(_zavePath, _zavePartXmlUrl);
        }
        List<ZavePart> missing = new ArrayList<ZavePart>();
        if (parts != null) {
            for (ZavePart part : parts) {
                if (!getPartFile(part).exists()) {
                    missing.add(part);
                }
            }
        }
        Task<String, ?, String> last = this;
        for (ZavePart part : missing) {
            DownloadUrlTask download = new DownloadUrlTask(_context, getPartUrl(part), getPartFile(part).getAbsolutePath());
            download.setTag(getTag());
            download.setFileSize(part.getZavePartSize());
            download.setProgressWeight(_totalProgress * weightOf(part, parts) / totalWeight(parts));
            last.linkedTo(download, true);
            last = download;
        }
        if (missing.isEmpty()) {
            markDownloaded();
        } else {
            Task<String, SimpleProgress, String> marker = new Task<String, SimpleProgress, String>() {
                @Override
                protected String process(String path) throws IOException {
                    markDownloaded();
                    return _zavePath;
                }
            };
            marker.setTag(getTag());
            marker.setProgressWeight(0);
            last.linkedTo(marker, true);
        }
        return _zavePath;
    }

    private void markDownloaded() throws IOException {
        File marker = new File(_zavePath, DOWNLOADED_MARKER);
        if (!marker.exists()) {
            marker.createNewFile();
        }
    }

    private File getPartFile(ZavePart part) {
        return new File(_zavePath + File.separator + ZaveDownloadManager.ZAVE_PART_FOLDER, part.getId());
    }

    /**
     * @return the part's own url, else the parts url followed by the part id
     */
    private String getPartUrl(ZavePart part) {
        return part.getUrl() != null ? part.getUrl() : _zavePartFileUrl + part.getId();
    }

    /**
     * Parts weigh their size, or 1 each when a size is unknown.
     */
    private static double weightOf(ZavePart part, List<ZavePart> parts) {
        for (ZavePart other : parts) {
            if (other.getZavePartSize() <= 0) {
                return 1;
            }
        }
        return part.getZavePartSize();
    }

    private static double totalWeight(List<ZavePart> parts) {
        double total = 0;
        for (ZavePart part : parts) {
            total += weightOf(part, parts);
        }
        return total;
    }
}
