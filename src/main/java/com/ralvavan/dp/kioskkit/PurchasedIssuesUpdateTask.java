/*
 * Saves a successful purchased-issues page and reports it. doInBackground turns the issue infos
 * into issues and sources, fetches and applies SKUs, and saves everything. With clearDifferences
 * it also marks previously stored purchased issues that are absent from the page as not acquired.
 * onPostExecute logs an event and uses the controller's shared _issueRequest to decide where the
 * result goes.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.HashMap;
import java.util.List;

class PurchasedIssuesUpdateTask extends BaseAsyncTask<Void, Void, List<Issue>> {

    final PurchasedIssuesListener listener;
    final List issuesInfo;
    final HashMap dataInfo;
    final ConnectionError error;

    PurchasedIssuesUpdateTask(PurchasedIssuesListener listener,
                              List issuesInfo, HashMap dataInfo, ConnectionError error) {
        this.listener = listener;
        this.issuesInfo = issuesInfo;
        this.dataInfo = dataInfo;
        this.error = error;
    }

    @Override
    protected List<Issue> doInBackground(Void[] params) {
        List<Issue> existingIssues = null;

        if (listener.request.clearDifferences) {
            // Stored purchased issues are read before the save below, so the later comparison sees
            // the state from before this page.
            existingIssues = listener.request.controller.getPurchasedIssues(listener.request.filter);
        }

        IssueInfosToIssuesTransformer issueTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
        issueTransformer.transform();
        List<Issue> issuesToSave = issueTransformer.getIssuesToSave();
        List<Source> sourcesToSave = issueTransformer.getSourcesToSave();
        // SKUs are requested for the items the transformer flags, then attached to the issues
        // before they are saved.
        List skus = listener.request.controller.requestSkusInternal(issueTransformer.getSkusToUpdate());

        listener.request.controller.updateSkusForIssues(skus, issuesToSave);
        listener.request.controller.saveIssuesAndSources(issuesInfo, true, issuesToSave, sourcesToSave);

        if (listener.request.clearDifferences && existingIssues != null) {
            //Get differences.
            existingIssues.removeAll(issuesToSave);

            if (existingIssues.size() > 0) {
                //Issues no longer returned as purchased are marked as not acquired.
                for (Issue issue: existingIssues) {
                    issue.setAcquired(false);
                }
                listener.request.controller.saveIssues(existingIssues);

                listener.request.controller.performRemoveListIssue(existingIssues);
            }
        }

        return issuesToSave;
    }

    @Override
    protected void onPostExecute(List<Issue> issues) {
        super.onPostExecute(issues);

        new LogEvent.LogEventBuilder(LogEvent.INFO).message("KioskKitController.requestPurchasedIssuesFiltered").addTags("data", "acquired").build().post();

        // _issueRequest is shared controller state, read when this runs rather than when the
        // request was sent.
        switch (listener.request.controller._issueRequest) {
            case ControllerIssueRequestMonth:
                //2 for a month request, 1 for a year request
                listener.request.controller.updateIssueInDate(listener.request.controller._issueRequestDate, 2);
                break;
            case ControllerIssueRequestYear:
                listener.request.controller.updateIssueInDate(listener.request.controller._issueRequestDate, 1);
                break;
            // Any other request type, including the ControllerIssueRequestAll set by
            // PurchasedIssuesRequest, reports to the caller's listener. If there is no listener,
            // it tells the controller the issue list was updated.
            default:
                if (listener.request.onIssuesRetrievedListener != null) {
                    listener.request.onIssuesRetrievedListener.onIssuesRetrieved(issues, KioskKitController.parseRequestInfos(dataInfo), error);
                } else {
                    listener.request.controller.performIssueListUpdated();
                }
                break;
        }

    }
}
