/*
 * Loads a requested image URL into a Fresco drawee and uses a second cache URL as a low-resolution
 * placeholder or as a fallback. setImageUrl checks connectivity through the static networkInfo,
 * which is refreshed only when the shared timer says the stored check is out of date, so all
 * instances share one network state. When connected, a normal controller loads both URLs.
 * Otherwise setImageUrlOnNoInternet fetches the requested image directly from the image pipeline,
 * decodes it into a drawable on a background task and installs it by hand. It falls back to a
 * controller for the cache URL when that fetch fails or returns nothing.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.fresco.FrescoUtil;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

public class CacheSimpleDraweeView extends CustomSimpleDraweeView {


    /**
     * The single key under which the connectivity check is recorded in the shared timer.
     */
    protected static final String NETWORK_KEY_SIMPLE_DRAWEE = "NETWORK_KEY_SIMPLE_DRAWEE";

    /**
     * Last connectivity result, shared by every instance and reused until the timer entry expires.
     */
    protected static NetworkInfo networkInfo;
    public static CacheRequestTimer<String> timer = new CacheRequestTimer<String>(15000L);

    protected ControllerListener<ImageInfo> _controllerListener;
    private ActionOnNoInternet _actionOnNoInternet;

    public CacheSimpleDraweeView(Context context) {
        super(context);
    }

    public CacheSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public CacheSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes ownership of imageReference. The drawable is built off the UI thread, then
     * onPostExecute installs it and closes the reference in a finally block, so the caller must
     * not close it. A null reference is ignored.
     */
    private void drawImage(final CloseableReference<CloseableImage> imageReference){
        if (imageReference != null){

            final Resources resources = getResources();
            AsyncTask<Void, Integer, Drawable> task = new AsyncTask<Void, Integer, Drawable>() {
                @Override
                protected Drawable doInBackground(Void... params) {
                    return FrescoUtil.createDrawable(resources, imageReference);
                }

                @Override
                protected void onPostExecute(Drawable drawable) {
                    super.onPostExecute(drawable);
                    try {
                        //need to reset the SimpleDraweeViewHierarchy to remove the ImageLoadingDrawable
                        getHierarchy().reset();
                        //reset the Controller of the SimpleDraweeViewHierarchy to avoid Fresco process the controller
                        setController(null);
                        // Progress 1 with immediate set shows the drawable as the final image. The
                        // hierarchy reset and the cleared controller above stop the loading
                        // drawable or a running controller from replacing it.
                        getHierarchy().setImage(drawable, 1, true);
                        if (_controllerListener != null) {
                            // Reports the manual load to the listener with no id and no
                            // animatable. The CloseableImage is passed as the ImageInfo and read
                            // before the reference is closed.
                            _controllerListener.onFinalImageSet(null, imageReference.get(), null);
                        }
                    } finally {
                        CloseableReference.closeSafely(imageReference);
                    }

                }
            };
            task.execute();
        }
    }



    /**
     * Posts the controller setup to a UI-thread handler, because the subscriber callbacks that
     * call this run on whatever thread delivers them.
     */
    private void requestImageCacheFromNotUiThread(final String imageCacheURL){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                requestImageCacheFromUiThread(imageCacheURL);
            }
        };

        Handler handler = SafeHandler.getInstance().createUIHandler();
        handler.post(runnable);
    }

    private void requestImageCacheFromUiThread(final String imageCacheURL) {
        // Passing the current controller as the old one lets Fresco reuse it for the cache URL
        // request.
        setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(imageCacheURL)).setControllerListener(_controllerListener).setOldController(getController()).build());
    }

    public ControllerListener<ImageInfo> getControllerListener() {
        return _controllerListener;
    }

    public void setActionOnNoInternet(ActionOnNoInternet actionOnNoInternet) {
        _actionOnNoInternet = actionOnNoInternet;
    }

    public void setControllerListener(ControllerListener<ImageInfo> controllerListener) {
        _controllerListener = controllerListener;
    }

    /**
     * Display cacheImageURL instantly followed by requestedImageURL.
     * <p />
     * If there is no internet connection, {@link #setImageUrlOnNoInternet(String, String)} is used instead.
     * <p />
     * @param cacheImageURL If the requestedImageURL is not available from the Memory/DiskCache, the imageCacheURL is downloaded.
     * @param requestedImageURL The requested image URL.
     */
    public void setImageUrl(final String cacheImageURL, final String requestedImageURL) {

        getHierarchy().reset();

        // The fade duration is the platform's medium animation time.
        getHierarchy().setFadeDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

        // The connectivity check is repeated only when the timer says the key is no longer up to
        // date. Otherwise the static networkInfo from an earlier call, possibly made by another
        // instance, is reused.
        if (!timer.isUpToDate(NETWORK_KEY_SIMPLE_DRAWEE)){
            networkInfo = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            timer.add(NETWORK_KEY_SIMPLE_DRAWEE);
        }

        // Load through the network when connected or when there is no requested URL
        if ((networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) || TextUtils.isEmpty(requestedImageURL)) {

            // Reached when online or when there is no requested URL. A regular controller loads
            // requestedImageURL and shows cacheImageURL as its low-resolution image when one is
            // given.
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            if (StringUtils.isNotEmpty(cacheImageURL)){
                builder.setLowResImageRequest(ImageRequest.fromUri(cacheImageURL));
            }
            builder.setImageRequest(ImageRequest.fromUri(requestedImageURL));
            builder.setControllerListener(_controllerListener);
            setController(builder.build());
        } else {
            setImageUrlOnNoInternet(cacheImageURL, requestedImageURL);
        }
    }

    /**
     * Offline path: runs the optional no-internet action, then asks the pipeline for the decoded
     * requested image at high priority, allowing every request level down to a full fetch.
     */
    protected void setImageUrlOnNoInternet(final String cacheImageURL, final String requestedImageURL) {

        if (_actionOnNoInternet != null) {
            _actionOnNoInternet.action();
        }

        // Fetch the requested image with a high priority
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(requestedImageURL))
                .setRequestPriority(Priority.HIGH)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build();

        // A failure and a finished empty result both drop requestedImageURL from CoverManager and
        // switch to cacheImageURL.
        final DataSubscriber<CloseableReference<CloseableImage>> dataSubscriber =
                new BaseDataSubscriber<CloseableReference<CloseableImage>>() {

                    @Override
                    public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // On failure, fall back to the cache image URL

                        CoverManager.getInstance(getContext()).removeImageURL(requestedImageURL);

                        // Skipped for a null cache URL or one equal to the requested URL, which
                        // would only repeat the failed request.
                        if (null != cacheImageURL && !cacheImageURL.equals(requestedImageURL)) {
                            requestImageCacheFromNotUiThread(cacheImageURL);
                        }
                    }

                    @Override
                    public void onNewResultImpl(
                            DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // Intermediate results are ignored; only the finished result is drawn.
                        if (!dataSource.isFinished()) {
                            return;
                        }
                        CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                        if (imageReference != null) {

                            // Draw a clone of the reference; the original one is released afterwards
                            try {
                                // getResult hands back a reference this code must close. A clone
                                // therefore goes to drawImage, which closes it later, and the
                                // original is closed here right away.
                                drawImage(imageReference.clone());
                            } finally {
                                CloseableReference.closeSafely(imageReference);
                            }
                        } else {
                            // The image is not available (not present in cache or disk)
                            CoverManager.getInstance(getContext()).removeImageURL(requestedImageURL);
                            requestImageCacheFromNotUiThread(cacheImageURL);
                        }
                    }
                };

        try {

            // The fetch is started on a background thread, and the subscription is made in
            // onPostExecute on the UI thread.
            AsyncTask<Void, Integer, DataSource> task = new AsyncTask<Void, Integer, DataSource>() {

                @Override
                protected DataSource doInBackground(Void... params) {
                    return imagePipeline.fetchDecodedImage(imageRequest, null);
                }

                @Override
                protected void onPostExecute(DataSource dataSource) {
                    super.onPostExecute(dataSource);

                    // This executor runs each subscriber callback on the thread that delivers it;
                    // any exception falls back to the cache URL through the UI handler.
                    dataSource.subscribe(dataSubscriber,
                            new Executor() {

                                @Override
                                public void execute(Runnable runnable) {
                                    try {
                                        runnable.run();
                                    } catch (Exception ex) {
                                        requestImageCacheFromNotUiThread(cacheImageURL);
                                    }
                                }
                            });
                }
            };

            task.execute();

        } catch (Exception ex) {
            // Reached when building or starting the task throws; the cache URL controller is then
            // set directly on the calling thread.
            requestImageCacheFromUiThread(cacheImageURL);
        }
    }
}
