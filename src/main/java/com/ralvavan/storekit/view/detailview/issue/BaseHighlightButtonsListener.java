/*
 * Gives empty bodies to the button actions and to onTrackEvent, so a subclass overrides only the
 * ones it handles. onCancel and onUpdateDownloadState get no body here, so every concrete subclass
 * must still implement them.
 */
package com.ralvavan.storekit.view.detailview.issue;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;

/**
 * {@link HighlightButtonsListener} doing nothing on the actions its subclasses don't follow
 */
public abstract class BaseHighlightButtonsListener implements HighlightButtonsListener {

    @Override
    public void onLogin() {
    }

    @Override
    public void onBuy(SourceKiosk content, SourceKiosk preview) {
    }

    @Override
    public void onDownload(SourceKiosk content) {
    }

    @Override
    public void onRead(SourceKiosk content, SourceKiosk preview) {
    }

    @Override
    public void onGetPreview(SourceKiosk preview) {
    }

    @Override
    public void onReadPreview(SourceKiosk preview) {
    }

    @Override
    public void onDeletePreview() {
    }

    @Override
    public void onDeleteContent() {
    }

    @Override
    public void onSubscribe() {
    }

    /**
     * Tracking events are dropped unless a subclass overrides this.
     */
    @Override
    public void onTrackEvent(Title title, Issue issue, Source source, Exception exception, int eventType) {
    }
}
