/*
 * Holds the notification texts, icons, intents and colour that describe how a background task is
 * shown while it runs, on success, on cancel and on failure. An instance is filled in one of three
 * ways: the telescoping constructors, the grouped setters such as setSuccess, or the nested
 * Builder. Other code then reads it through the getters. Icon resources and the colour start at
 * -1, and the eight titles and texts start as empty strings. TaskNotifView skips any state whose
 * title or text is empty. Builder edits one private instance and hands out a shallow copy of it on
 * each build call.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Implements Cloneable so that Object.clone, called from Builder.build, copies the fields instead
 * of throwing CloneNotSupportedException.
 */
public class TaskInfo implements Cloneable {

    /**
     * One intent per state, and each may be null; the constructors without an exception intent
     * leave _intentException null.
     */
    private Intent _intentProgressing;
    private Intent _intentCompleted;
    private Intent _intentCancelled;
    private Intent _intentException;
    /**
     * Set to -1 by the default constructor when no resource is given; TaskNotifView treats -1 as
     * not set.
     */
    private int _iconResource;
    private int _smallIconResource;
    /**
     * The large icon can be given as a decoded bitmap, as a URI, or neither; both may be null.
     */
    private Bitmap _iconBitmap;
    private Uri _iconBitmapUri;
    private String _titleForTask;
    private String _txtForTask;
    private String _titleForSuccess;
    private String _txtForSuccess;
    private String _titleForCancel;
    private String _txtForCancel;
    private String _titleForException;
    private String _txtForException;
    /**
     * Holds "..." unless the seventeen-argument constructor or setTextForEllipse replaces it.
     */
    private String _txtForEllipse;
    /**
     * Stays null unless one of the constructors that take notifTag is used; no setter or Builder
     * method assigns it.
     */
    private String _notifTag;
    /**
     * TaskNotifView appends this after the formatted time; it defaults to " - ".
     */
    private String _stackedSeparator;
    /**
     * Starts at -1 in every constructor; only setColor and Builder.setColor change it.
     */
    private int _color;

    /**
     * Stacked success texts stay null until setSuccess or the Builder sets them, because no
     * constructor assigns them.
     */
    private String _stackedTitleSuccess;
    private String _stackedTextSuccess;
    private String _stackedSummarySuccess;

    /**
     * Starts from -1 icon resources, a null bitmap, URI and intents, and empty strings for all
     * eight titles and texts.
     */
    public TaskInfo() {
        this(-1, -1, null, null,
                null, null, null, null,
                "", "", "", "", "", "", "", "");

    }

    /**
     * Every other constructor delegates to this one. It never sets _notifTag or the stacked
     * success fields, so those stay null.
     */
    public TaskInfo(int iconResource,
                    int smallIconResource,
                    Bitmap iconBitmap, Uri iconBitmapUri,
                    Intent intentProgressing, Intent intentCompleted, Intent intentCancelled, Intent intentException,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException) {

        _intentProgressing = intentProgressing;
        _intentCompleted = intentCompleted;
        _intentCancelled = intentCancelled;
        _intentException = intentException;

        _iconResource = iconResource;
        _smallIconResource = smallIconResource;
        _iconBitmap = iconBitmap;
        _iconBitmapUri = iconBitmapUri;

        _titleForTask = titleForTask;
        _txtForTask = txtForTask;
        _titleForSuccess = titleForSuccess;
        _txtForSuccess = txtForSuccess;
        _titleForCancel = titleForCancel;
        _txtForCancel = txtForCancel;
        _titleForException = titleForException;
        _txtForException = txtForException;

        // Every constructor passes through here, so all of them get these fixed defaults; the
        // seventeen-argument form then overwrites the ellipsis.
        _txtForEllipse = "...";
        _stackedSeparator = " - ";

        _color = -1;
    }

    /**
     * Same as the full constructor, except that the exception intent is passed as null.
     */
    public TaskInfo(int iconResource,
                    int smallIconResource,
                    Bitmap iconBitmap, Uri iconBitmapUri,
                    Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException) {

        this(iconResource, smallIconResource, iconBitmap, iconBitmapUri,
                intentProgressing, intentCompleted, intentCancelled, null,
                titleForTask, txtForTask, titleForSuccess, txtForSuccess,
                titleForCancel, txtForCancel, titleForException, txtForException);
    }

    /**
     * Also records a notification tag. The tag is assigned after this() because Java requires the
     * delegating call first and the full constructor does not take a tag.
     */
    public TaskInfo(String notifTag,
                    int iconResource,
                    int smallIconResource,
                    Bitmap iconBitmap, Uri iconBitmapUri,
                    Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException) {

        this(iconResource, smallIconResource, iconBitmap, iconBitmapUri,
                intentProgressing, intentCompleted, intentCancelled, null,
                titleForTask, txtForTask, titleForSuccess, txtForSuccess,
                titleForCancel, txtForCancel, titleForException, txtForException);

        _notifTag = notifTag;
    }

    /**
     * Adds a custom ellipsis on top of the tagged form; passing null replaces the "..." default
     * with null.
     */
    public TaskInfo(String notifTag,
                    int iconResource,
                    int smallIconResource,
                    Bitmap iconBitmap, Uri iconBitmapUri,
                    Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException,
                    String txtForEllipse) {

        this(iconResource, smallIconResource, iconBitmap, iconBitmapUri,
                intentProgressing, intentCompleted, intentCancelled, null,
                titleForTask, txtForTask, titleForSuccess, txtForSuccess,
                titleForCancel, txtForCancel, titleForException, txtForException);

        _notifTag = notifTag;
        _txtForEllipse = txtForEllipse;
    }

    public int getColor() {
        return _color;
    }

    public Bitmap getIconBitmap() {
        return _iconBitmap;
    }

    public Uri getIconBitmapUri() {
        return _iconBitmapUri;
    }

    public int getIconResource() {
        return _iconResource;
    }

    public Intent getIntentCancelled() {
        return _intentCancelled;
    }

    public Intent getIntentCompleted() {
        return _intentCompleted;
    }

    public Intent getIntentException() {
        return _intentException;
    }

    public Intent getIntentProgressing() {
        return _intentProgressing;
    }

    public String getNotifTag() {
        return _notifTag;
    }

    public int getSmallIconResource() {
        return _smallIconResource;
    }

    public String getStackedSeparator() {
        return _stackedSeparator;
    }

    public String getStackedSummarySuccess() {
        return _stackedSummarySuccess;
    }

    public String getStackedTextSuccess() {
        return _stackedTextSuccess;
    }

    public String getStackedTitleSuccess() {
        return _stackedTitleSuccess;
    }

    public String getTextForCancel() {
        return _txtForCancel;
    }

    public String getTextForEllipse() {
        return _txtForEllipse;
    }

    public String getTextForException() {
        return _txtForException;
    }

    public String getTextForSuccess() {
        return _txtForSuccess;
    }

    public String getTextForTask() {
        return _txtForTask;
    }

    public String getTitleForCancel() {
        return _titleForCancel;
    }

    public String getTitleForException() {
        return _titleForException;
    }

    public String getTitleForSuccess() {
        return _titleForSuccess;
    }

    public String getTitleForTask() {
        return _titleForTask;
    }

    /**
     * Replaces all three cancel fields at once, so a null intent clears one that was set earlier.
     */
    public void setCancel(String titleForCancel, String txtForCancel, Intent intentCancelled) {
        _titleForCancel = titleForCancel;
        _txtForCancel = txtForCancel;
        _intentCancelled = intentCancelled;
    }

    public void setColor(int color) {
        _color = color;
    }

    /**
     * Delegates with a null intent, so any exception intent set earlier is cleared.
     */
    public void setException(String titleForException, String txtForException) {
        this.setException(titleForException, txtForException, null);
    }

    public void setException(String titleForException, String txtForException, Intent intentException) {
        _titleForException = titleForException;
        _txtForException = txtForException;
        _intentException = intentException;
    }

    /**
     * Sets both icon resources and both large-icon sources together; pass -1 or null for any that
     * should stay unset.
     */
    public void setImages(int iconResource, Bitmap iconBitmap, Uri iconBitmapUri, int smallIconResource) {
        _iconResource = iconResource;
        _iconBitmap = iconBitmap;
        _iconBitmapUri = iconBitmapUri;
        _smallIconResource = smallIconResource;
    }

    public void setIntentCancelled(Intent intentCancelled) {
        _intentCancelled = intentCancelled;
    }

    public void setIntentCompleted(Intent intentCompleted) {
        _intentCompleted = intentCompleted;
    }

    public void setIntentException(Intent intentException) {
        _intentException = intentException;
    }

    public void setProgressing(String titleForTask, String txtForTask, Intent intentProgressing) {
        _titleForTask = titleForTask;
        _txtForTask = txtForTask;
        _intentProgressing = intentProgressing;
    }

    public void setStackedSeparator(String stackedSeparator) {
        _stackedSeparator = stackedSeparator;
    }

    /**
     * Sets the single and the stacked success texts in one call; any null argument overwrites the
     * earlier value.
     */
    public void setSuccess(String titleForSuccess, String txtForSuccess, Intent intentCompleted, String stackedTitleSuccess, String stackedTextSuccess, String stackedSummarySuccess) {
        _titleForSuccess = titleForSuccess;
        _txtForSuccess = txtForSuccess;
        _intentCompleted = intentCompleted;

        _stackedTitleSuccess = stackedTitleSuccess;
        _stackedTextSuccess = stackedTextSuccess;
        _stackedSummarySuccess = stackedSummarySuccess;
    }

    public void setTextForEllipse(String textForEllipse) {
        _txtForEllipse = textForEllipse;
    }

    /**
     * Each setter writes straight into one private TaskInfo and returns this, so calls chain.
     * Fields never set keep the default-constructor values. There is no setter for the tag, the
     * ellipsis or the separator, so those keep null, "..." and " - ".
     */
    public static class Builder {
        /**
         * Created once per builder and changed in place by every setter.
         */
        private TaskInfo _taskInfo = new TaskInfo();

        /**
         * Returns a shallow copy made by Object.clone, so two build calls give two TaskInfo
         * objects that share their Intent, Bitmap and Uri references. Later builder calls do not
         * touch copies already returned.
         */
        public TaskInfo build() {
            TaskInfo taskToReturn = null;

            try {
                taskToReturn = (TaskInfo) _taskInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return taskToReturn;
        }

        public Builder setCancelIntent(Intent intentCancelled) {
            _taskInfo._intentCancelled = intentCancelled;
            return this;
        }

        public Builder setCancelText(String txtForCancel) {
            _taskInfo._txtForCancel = txtForCancel;
            return this;
        }

        public Builder setCancelTitle(String titleForCancel) {
            _taskInfo._titleForCancel = titleForCancel;
            return this;
        }

        public Builder setColor(int color) {
            _taskInfo._color = color;
            return this;
        }

        public Builder setExceptionIntent(Intent intentException) {
            _taskInfo._intentException = intentException;
            return this;
        }

        public Builder setExceptionText(String txtForException) {
            _taskInfo._txtForException = txtForException;
            return this;
        }

        public Builder setExceptionTitle(String titleForException) {
            _taskInfo._titleForException = titleForException;
            return this;
        }

        public Builder setLargeIcon(Bitmap iconBitmap) {
            _taskInfo._iconBitmap = iconBitmap;
            return this;
        }

        /**
         * Stores a URI instead of a bitmap; setting one leaves the other unchanged.
         */
        public Builder setLargeIcon(Uri iconBitmapUri) {
            _taskInfo._iconBitmapUri = iconBitmapUri;
            return this;
        }

        public Builder setProgressIntent(Intent intentProgressing) {
            _taskInfo._intentProgressing = intentProgressing;
            return this;
        }

        public Builder setProgressText(String txtForTask) {
            _taskInfo._txtForTask = txtForTask;
            return this;
        }

        public Builder setProgressTitle(String titleForTask) {
            _taskInfo._titleForTask = titleForTask;
            return this;
        }

        public Builder setSmallIcon(int smallIconResource) {
            _taskInfo._smallIconResource = smallIconResource;
            return this;
        }

        /**
         * Sets _iconResource. TaskNotifView hands this to the stacked notification and also uses
         * it as the small icon when no small icon is set.
         */
        public Builder setStackedIcon(int iconResource) {
            _taskInfo._iconResource = iconResource;
            return this;
        }

        public Builder setSuccessIntent(Intent intentCompleted) {
            _taskInfo._intentCompleted = intentCompleted;
            return this;
        }

        public Builder setSuccessStackedSummary(String stackedSummarySuccess) {
            _taskInfo._stackedSummarySuccess = stackedSummarySuccess;
            return this;
        }

        public Builder setSuccessStackedText(String stackedTextSuccess) {
            _taskInfo._stackedTextSuccess = stackedTextSuccess;
            return this;
        }

        public Builder setSuccessStackedTitle(String stackedTitleSuccess) {
            _taskInfo._stackedTitleSuccess = stackedTitleSuccess;
            return this;
        }

        public Builder setSuccessText(String txtForSuccess) {
            _taskInfo._txtForSuccess = txtForSuccess;
            return this;
        }

        public Builder setSuccessTitle(String titleForSuccess) {
            _taskInfo._titleForSuccess = titleForSuccess;
            return this;
        }

    }
}
