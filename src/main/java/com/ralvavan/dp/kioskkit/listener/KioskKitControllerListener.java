/*
 * Receives controller-wide events such as login results, issue and issue list updates, and errors.
 * Every callback except canRemoveDataForIssue passes back the controller that raised it.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.List;

public interface KioskKitControllerListener {
    void onLoginCompleted(KioskKitController controller);

    void onLoginFailed(KioskKitController controller, ConnectionError error);

    void onIssueContentUpdated(KioskKitController controller, Issue issue);

    void onIssueListUpdated(KioskKitController controller);

    void canRemoveDataForIssue(List<Issue> issueList);

    void onError(KioskKitController controller, ConnectionError error);
}
