package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.Map;

/**
 * A {@link ReaderActionListener} that also takes the reader settings.
 */
public interface ComplexReaderActionListener extends ReaderActionListener {

    void onStartReader(IssuesController controller, IssueKiosk issue, boolean isPreview, Map<String, Object> readerSettings);
}
