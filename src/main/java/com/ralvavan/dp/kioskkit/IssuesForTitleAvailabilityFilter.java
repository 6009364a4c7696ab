/*
 * Predicate that keeps an issue only when the controller, reached through the title update task's
 * listener and its request, reports that issue as available.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.CollectionsUtils;

class IssuesForTitleAvailabilityFilter implements CollectionsUtils.Predicate<Issue> {
    final IssuesForTitleUpdateTask task;

    IssuesForTitleAvailabilityFilter(IssuesForTitleUpdateTask task) {
        this.task = task;
    }

    @Override
    public boolean apply(Issue input) {
        return this.task.listener.request.controller.isIssueAvailable(input);
    }
}
