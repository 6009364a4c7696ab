package com.ralvavan.dp.reader.annotations;

import com.google.gson.JsonObject;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;

/**
 * Helpers of the annotations of the reader.
 */
public class AnnotationsUtils {

    /**
     * The metadata stored with a new annotation: the page it was made on, as the reader shows it,
     * and that page's index in the document.
     */
    public static String createMetadata(ReaderView readerView) {
        JsonObject metadata = new JsonObject();
        if (readerView != null) {
            Page page = readerView.getCurrentPage();
            if (page != null) {
                metadata.addProperty("page", SpreadHelper.getPageCaptionForDisplay(page));
            }
            metadata.addProperty("pageIndex", readerView.getCurrentGlobalPageIndex());
        }
        return metadata.toString();
    }
}
