/*
 * Declares a lookup that fetches an issue and its title together from a bundle id, using the issue
 * and title managers set on it, and reports both with any ConnectionError to one listener.
 */
package com.ralvavan.dp.kioskwidgets.presentation.issue;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface IssuePresentationInterface {

    interface IssueAndTitleListener {
        void onIssueAndTitleGot(IssueKiosk issueKiosk, Title title, ConnectionError error);
    }

    void retrieveIssueAndTitleOnce(String bundleId, IssueAndTitleListener listener);

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);
}

