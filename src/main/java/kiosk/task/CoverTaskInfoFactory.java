/*
 * Builds a download-progress TaskInfo for an issue. If the cover URL provider gives a URL for a
 * square, fill-scaled 50dp cover, it also starts an asynchronous Fresco fetch that copies the
 * decoded bitmap into the TaskInfo's images on the UI thread. The TaskInfo is returned at once,
 * before the fetch ends, so the cover shows up later, or not at all if the fetch fails. The
 * progressing and success intent methods both return null.
 */
package kiosk.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.storekit.util.factory.TaskInfoFactory;
import com.ralvavan.tasks.TaskInfo;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.facebook.common.executors.UiThreadImmediateExecutorService;

/**
 * Factory for a Task Info that builds a progression notification with the issue cover.
 * The cover is fetched at a fixed size (50dp).
 */

public class CoverTaskInfoFactory extends TaskInfoFactory {

    @Override
    public TaskInfo getTaskInfo(@NonNull final IssueKiosk issue, @NonNull final Context context) {
        // 50dp converted to pixels, used for both sides of the requested square cover.
        final int size = Pixels.convertDipsToPixels(50);

        CoverManager.UrlProvider urlProvider = CoverManager.getInstance(context)
                .getUrlProvider()
                .setSize(new Point(size, size))
                .setIds(issue.getCoverIdList())
                .setScaleType(Kyashu.ScaleType.FILL);

        urlProvider.getCacheImageURL();
        // May be empty, in which case no fetch is started and the TaskInfo keeps only its small
        // icon.
        String largeIconUrl = urlProvider.getImageURL(true);

        final TaskInfo taskInfo = new TaskInfo.Builder()
                .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
                .setColor(R.color.red)
                .setProgressTitle(context.getString(R.string.task_download_cover_in_progress_title))
                .setProgressText(issue.getName())
                .build();

        if (!TextUtils.isEmpty(largeIconUrl)) {
            // HIGH priority and the FULL_FETCH level let the pipeline go to the network when the
            // cover is not cached.
            ImageRequest largeIconRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(largeIconUrl))
                    .setRequestPriority(Priority.HIGH)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .build();
            // The factory itself is passed as the caller context of the fetch.
            final DataSource<CloseableReference<CloseableImage>> dataSource =
                    Fresco.getImagePipeline().fetchDecodedImage(largeIconRequest, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    // The subscriber can also be called with intermediate results, so only a
                    // finished source with a non-null bitmap is used.
                    if (dataSource.isFinished() && bitmap != null) {
                        // Copy the bitmap, the decoded one is released with the data source
                        Bitmap bmp = Bitmap.createBitmap(bitmap);
                        // The same drawable as the small icon is passed along with the copied
                        // cover.
                        taskInfo.setImages(-1, bmp, null, R.drawable.ic_cloud_download_white_24dp);
                        // Closed only after the copy, which releases the pipeline's decoded image
                        // while the copy stays with the TaskInfo.
                        dataSource.close();
                    }
                }

                // A failure is not handled here, so the notification keeps only its small icon.
                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

                }
            }, UiThreadImmediateExecutorService.getInstance());
        }

        return taskInfo;
    }

    /**
     * Returns no intent while the task is in progress.
     */
    @Override
    public Intent getIntentProgressing(@NonNull final IssueKiosk issue, @NonNull final Context context) {
        return null;
    }

    /**
     * Returns no intent when the task succeeds.
     */
    @Override
    public Intent getIntentSuccess(@NonNull final IssueKiosk issue, @NonNull final Context context) {
        return null;
    }
}
