/*
 * Declares the SDK document service. It gives the active Document with its first, last and summary
 * locations and titles, and the parts of a multipart document with their progress. It also
 * registers listeners for flow changes and multipart download progress.
 */
package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.sdk.Location.PagePositionLocation;

import java.io.File;
import java.util.Collection;

public interface DocumentService extends Service {
    void addFlowChangeListener(FlowChangeListener listener);
    void addMultipartDownloadListener(MultipartDownloadListener listener);
    /**
     * Takes the same three locations, in the same order, as FlowChangeListener.onFlowChanged
     * receives.
     */
    void dispatchFlowChange(PagePositionLocation curLocation, PagePositionLocation prevLocation, PagePositionLocation nextLocation);
    /**
     * Takes the same arguments as MultipartDownloadListener.onMultipartProgressChanged: an overall
     * progression and the part concerned.
     */
    void dispatchMultipartProgress(float overallProgression, DocPart part);
    Document getActiveDocument();
    DocPart getPartByLocation(PagePositionLocation location);
    Collection<DocPart> getParts();
    void removeFlowChangeListener(FlowChangeListener listener);
    void removeMultipartDownloadListener(MultipartDownloadListener listener);

    interface Document {
        PageIterator createPageIterator();
        PagePositionLocation getFirstLocation();
        PagePositionLocation getLastLocation();
        String getPageTitle(PagePositionLocation location);
        String getSectionTitle(int sectionIndex);
        PagePositionLocation getSummaryLocation();
        File getThumbnail(Location location);
        boolean isLinearized();
        boolean isRTL();
    }

    interface PageIterator {
        /**
         * Only next is declared; there is no hasNext.
         */
        PagePositionLocation next();
    }

    interface DocPart {
        PagePositionLocation getFirstPage();
        PagePositionLocation getLastPage();
        float getProgress();
    }

    interface FlowChangeListener {
        void onFlowChanged(PagePositionLocation curLocation, PagePositionLocation prevLocation, PagePositionLocation nextLocation);
    }

    interface MultipartDownloadListener {
        void onMultipartProgressChanged(float overallProgression, DocPart part);
    }
}
