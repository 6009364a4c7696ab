/*
 * Turns task status changes into Android notifications. It takes the titles, texts, icons and
 * intents from a TaskInfo stored in the task's tag map under the TaskInfo class name. Success,
 * cancellation and errors each post to their own stacked id, derived from one fixed base, so each
 * kind groups separately. A state is skipped when its title or text is empty, and failures are
 * shown only through setErrorMessage.
 */
package com.ralvavan.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralvavan.framework.R;
import com.ralvavan.utils.notifications.NotificationStackWrapper;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TaskNotifView implements ITaskStatus {

    /**
     * Base notification id: the completed stack uses _id - 1, cancellations use _id + 1 and errors
     * use _id + 2.
     */
    private int _id = 11721614;

    private Context _context;
    private Task<?, ?, ?> _task;
    private TaskInfo _taskInfo;

    /**
     * Falls back to a default TaskInfo when the tag is null, lacks the key, or is not the expected
     * map type. The default's empty strings suppress every notification. A ClassCastException from
     * the casts is caught and printed.
     */
    public TaskNotifView(Context context, Task<?, ?, ?> task)
    {
        _task = task;
        _context = context;

        try {
            HashMap<String, Object> tag = (HashMap<String, Object>) task.getTag();
            if (tag != null && tag.containsKey(TaskInfo.class.getName())) {
                _taskInfo = (TaskInfo) tag.get(TaskInfo.class.getName());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (_taskInfo == null) {
            _taskInfo = new TaskInfo();
        }
    }



    @Override
    public void setErrorMessage(String message) {

        int iconResource = _taskInfo.getIconResource();
        int smallIconResource = _taskInfo.getSmallIconResource();
        int color = _taskInfo.getColor();

        // TextUtils.isEmpty treats null and "" alike, so a missing exception title or text skips
        // the notification.
        if (TextUtils.isEmpty(_taskInfo.getTitleForException()) || TextUtils.isEmpty(_taskInfo.getTextForException())) {
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);

        // A value of -1 means no small icon was configured, so a built-in cancel drawable is used
        // instead.
        mBuilder.setSmallIcon((_taskInfo.getSmallIconResource() == -1) ? R.drawable.ic_cancel_white_36dp : _taskInfo.getSmallIconResource());

        if (_taskInfo.getIconBitmap() != null) {
            mBuilder.setLargeIcon(_taskInfo.getIconBitmap());
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(_taskInfo.getTitleForException());
        mBuilder.setContentText(_taskInfo.getTextForException());
        mBuilder.setTicker(_taskInfo.getTextForException());

        Intent taskIntent = _taskInfo.getIntentException();



        // Gives the short local time followed by the separator, for example a time like 14:05 and
        // then " - " by default.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()) + _taskInfo.getStackedSeparator();
        String stackedTextSuccess = _taskInfo.getStackedTextSuccess();
        String stackedSummarySuccess = _taskInfo.getStackedSummarySuccess();

        // Posts under _id + 2 with an empty bundle title. The title and text shown come from the
        // TaskInfo exception strings rather than from the message argument.
        NotificationStackWrapper.postStackedNotification(_context, _id + 2, mBuilder, iconResource, smallIconResource, color, "", time, stackedTextSuccess, stackedSummarySuccess, taskIntent, null);
    }

    @Override
    public void setStatus(ITaskView.TaskStatus status) {

        int iconResource = _taskInfo.getIconResource();
        int smallIconResource = _taskInfo.getSmallIconResource();
        int color = _taskInfo.getColor();

        // Falls back to the large icon resource. If both are -1 the value stays -1, and the
        // success branch then skips setSmallIcon.
        smallIconResource = (smallIconResource != -1) ? smallIconResource : iconResource;

        if (status == ITaskView.TaskStatus.COMPLETED && !TextUtils.isEmpty(_taskInfo.getTextForSuccess()) && !TextUtils.isEmpty(_taskInfo.getTitleForSuccess())) {


            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);

            if (smallIconResource != -1)
                mBuilder.setSmallIcon(smallIconResource);

            if (_taskInfo.getIconBitmap() != null) {
                mBuilder.setLargeIcon(_taskInfo.getIconBitmap());
            }

            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(_taskInfo.getTitleForSuccess());
            mBuilder.setContentText(_taskInfo.getTextForSuccess());
            mBuilder.setTicker(_taskInfo.getTextForSuccess());

            Intent taskIntent = _taskInfo.getIntentCompleted();



            String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()) + _taskInfo.getStackedSeparator();
            String stackedTextSuccess = _taskInfo.getStackedTextSuccess();
            String stackedSummarySuccess = _taskInfo.getStackedSummarySuccess();


            // Counts the success notifications already shown under _id - 1 and adds this one. With
            // two displayed, numCompl is 3, and the plural string gets "-number-" replaced by "3".
            int numCompl = NotificationStackWrapper.loadDisplayedNotifications(_context, _id - 1).size() + 1;
            String titleBundle = (numCompl > 1) ? _context.getString(R.string.downloads_complete).replace("-number-", "" + numCompl) :
                    _context.getString(R.string.download_complete).replace("-number-", "" + numCompl);

            // A single completion keeps the TaskInfo success title; the counted title replaces it
            // only when several are stacked.
            if (numCompl > 1)
                mBuilder.setContentTitle(titleBundle);

            NotificationStackWrapper.postStackedNotification(_context, _id - 1, mBuilder, iconResource, smallIconResource, color, titleBundle, time, stackedTextSuccess, stackedSummarySuccess, taskIntent, null);
        }
        else if (status == ITaskView.TaskStatus.CANCELLED && !TextUtils.isEmpty(_taskInfo.getTextForCancel()) && !TextUtils.isEmpty(_taskInfo.getTitleForCancel())) {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);

            mBuilder.setSmallIcon(smallIconResource);
            mBuilder.setLargeIcon(_taskInfo.getIconBitmap());
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(_taskInfo.getTitleForCancel());
            mBuilder.setContentText(_taskInfo.getTextForCancel());
            mBuilder.setTicker(_taskInfo.getTextForCancel());

            Intent taskIntent = _taskInfo.getIntentCancelled();

            String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()) + _taskInfo.getStackedSeparator();
            String stackedTextSuccess = _taskInfo.getStackedTextSuccess();
            String stackedSummarySuccess = _taskInfo.getStackedSummarySuccess();

            // Cancellations post under _id + 1 with an empty bundle title, so they stay apart from
            // the success stack.
            NotificationStackWrapper.postStackedNotification(_context, _id + 1, mBuilder, iconResource, smallIconResource, color, "", time, stackedTextSuccess, stackedSummarySuccess, taskIntent, null);



        }
        else if (status == ITaskView.TaskStatus.FAILED  && !TextUtils.isEmpty(_taskInfo.getTextForException()) && !TextUtils.isEmpty(_taskInfo.getTitleForException())) {
            // Failures are notified through setErrorMessage
        }

    }



}
