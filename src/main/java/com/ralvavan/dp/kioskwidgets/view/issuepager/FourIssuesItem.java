package com.ralvavan.dp.kioskwidgets.view.issuepager;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * One page of the issue pager: up to four issues.
 */
public class FourIssuesItem {

    private List<IssueKiosk> _issues;

    public FourIssuesItem(List<IssueKiosk> issues) {
        _issues = issues;
    }

    public List<IssueKiosk> getIssues() {
        return _issues;
    }
}
