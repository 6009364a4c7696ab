/*
 * Declares one callback that opens an issue, with a flag telling whether it is the preview.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Opens the reader on an issue.
 */
public interface ReaderActionListener {

    void onStartReader(IssuesController controller, IssueKiosk issue, boolean isPreview);
}
