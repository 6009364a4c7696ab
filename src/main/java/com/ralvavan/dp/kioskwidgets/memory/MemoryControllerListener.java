package com.ralvavan.dp.kioskwidgets.memory;

import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Lets the application choose which downloaded issues the memory controller may remove.
 */
public interface MemoryControllerListener {

    void onIssuesDeleted(List<Issue> deletedIssues);

    List<Issue> eligibleIssuesForCleanup();

    boolean canSuppressIssue(Issue issue);

    boolean askPermissionToRemoveOldIssues();

    void askRemoveWithOwnDialog();
}
