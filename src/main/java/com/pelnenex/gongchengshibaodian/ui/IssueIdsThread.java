/*
 * Worker thread that, through the client's afterLoginCC, submits the activity's current search
 * text to the issue search with an IssueIdsCallback that fills the given list and wakes the
 * waiting thread.
 */
package com.pelnenex.gongchengshibaodian.ui;

import java.util.List;

class IssueIdsThread extends Thread {

    final SearchActivity activity;
    final List issueIds;

    IssueIdsThread(SearchActivity activity, List issueIds) {
        this.activity = activity;
        this.issueIds = issueIds;
    }

    private void searchIssueIds(List r) {
        activity._ccClient.searchIssue(activity._searchText, 0, 100, new IssueIdsCallback(this, r));
    }

    @Override
    public void run() {
        activity._client.afterLoginCC(() -> searchIssueIds(issueIds));
    }
}
