package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.tasks.TaskInfo;

/**
 * Builds the notification information of an issue's download and the intents its
 * notification opens while it runs and once it succeeded.
 */
public interface TaskInfoPushFactory {

    TaskInfo getTaskInfo(@NonNull IssueKiosk issue, @NonNull Context context);

    Intent getIntentProgressing(@NonNull IssueKiosk issue, @NonNull Context context);

    Intent getIntentSuccess(@NonNull IssueKiosk issue, @NonNull Context context);
}
