/*
 * Declares the callbacks fired when a user acts on one issue of a list, each receiving the view
 * acted on and the IssueKiosk concerned.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.view.View;

import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.Map;

/**
 * The actions a user takes on an issue of a list.
 */
public interface IssuesActionListener {

    void onBuyActionHappened(View view, IssueKiosk issue);

    void onCancelDownloadActionHappened(View view, IssueKiosk issueKiosk);

    void onCancelDownloadPreviewActionHappened(View view, IssueKiosk issueKiosk);

    void onDeleteActionHappened(View view, IssueKiosk issueKiosk);

    void onDownloadActionHappened(View view, IssueKiosk issue);

    /**
     * The preview has its own download, cancel and read callbacks, separate from those for the
     * full issue.
     */
    void onDownloadPreviewActionHappened(View view, IssueKiosk issue);

    void onReadActionHappened(View view, IssueKiosk issueKiosk);

    /**
     * This overload adds a ReaderActionListener and a map of reader settings to the view and the
     * issue.
     */
    void onReadActionHappened(ReaderActionListener readerActionListener, View view, IssueKiosk issueKiosk, Map<String, Object> readerSettings);

    void onReadPreviewActionHappened(View view, IssueKiosk issueKiosk);

    void onReadPreviewActionHappened(ReaderActionListener readerActionListener, View view, IssueKiosk issueKiosk, Map<String, Object> readerSettings);

    void onSelectActionHappened(View view, IssueKiosk issueKiosk);
}
