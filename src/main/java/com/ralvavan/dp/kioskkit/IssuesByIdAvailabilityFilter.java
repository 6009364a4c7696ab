/*
 * Predicate that keeps an issue only when the controller, reached through the update task's
 * listener and its request, reports that issue as available.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.CollectionsUtils;

class IssuesByIdAvailabilityFilter implements CollectionsUtils.Predicate<Issue> {
    final IssuesByIdUpdateTask task;

    IssuesByIdAvailabilityFilter(IssuesByIdUpdateTask task) {
        this.task = task;
    }

    @Override
    public boolean apply(Issue input) {
        return this.task.listener.request.controller.isIssueAvailable(input);
    }
}
