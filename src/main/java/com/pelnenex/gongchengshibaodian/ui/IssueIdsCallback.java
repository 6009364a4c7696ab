/*
 * Handles an issue search reply: on errCode 0 its ids join the shared list, then the thread
 * waiting on the activity's lock is woken.
 */
package com.pelnenex.gongchengshibaodian.ui;

import com.pelnenex.gongchengshibaodian.net.CallbackObserver;

import java.util.List;

import dto.SearchIssueResponse;

class IssueIdsCallback extends CallbackObserver<SearchIssueResponse> {

    final IssueIdsThread issueIdsThread;
    final List issueIds;

    IssueIdsCallback(IssueIdsThread issueIdsThread, List issueIds) {
        this.issueIdsThread = issueIdsThread;
        this.issueIds = issueIds;
    }

    @Override
    protected void onResult(SearchIssueResponse response) {
        if (response.errCode == 0) {
            issueIds.addAll(response.issueIds);
        }
        // Runs on error too, so the waiter resumes with the list unchanged.
        synchronized (issueIdsThread.activity._lock) {
            issueIdsThread.activity._lock.notify();
        }
    }
}
