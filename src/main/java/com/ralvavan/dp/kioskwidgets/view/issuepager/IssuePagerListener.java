package com.ralvavan.dp.kioskwidgets.view.issuepager;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Told when the user taps an issue of the pager.
 */
public interface IssuePagerListener {

    void onIssuesSelected(IssueKiosk issue);
}
