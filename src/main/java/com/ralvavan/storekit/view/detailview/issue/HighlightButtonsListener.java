/*
 * Callback set for the highlight buttons of an issue detail: one method per user action, plus the
 * tracking callbacks inherited from TrackListener.
 */
package com.ralvavan.storekit.view.detailview.issue;

import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;

/**
 * Told of the actions of a {@link HighlightButtonView}
 */
public interface HighlightButtonsListener extends SKHighlightButtonsControllerInterface.TrackListener {

    void onLogin();

    void onCancel();

    void onUpdateDownloadState(SourceKiosk source);

    void onBuy(SourceKiosk content, SourceKiosk preview);

    void onDownload(SourceKiosk content);

    /**
     * Buy and read receive both the content and the preview source, download only the content, and
     * the preview actions only the preview.
     */
    void onRead(SourceKiosk content, SourceKiosk preview);

    void onGetPreview(SourceKiosk preview);

    void onReadPreview(SourceKiosk preview);

    void onDeletePreview();

    void onDeleteContent();

    void onSubscribe();
}
