/*
 * Shows an image through Fresco while caching a post-processed variant in the bitmap memory cache,
 * under a key made from the source URL plus a processor name. setImageUrl first looks for that
 * variant in memory and, on a hit, puts it straight into the hierarchy. On a miss it attaches a
 * controller whose request carries the anonymous postprocessor, and that postprocessor's process
 * stores its result under the same key so the next call hits. A PostProcessorAction supplies the
 * actual transform and receives callbacks around it. init must run, and setImageUrl must hand the
 * processor its key URL, before the pipeline calls process.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.fresco.FrescoSettings;
import com.ralvavan.framework.utils.fresco.FrescoUtil;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;


public class PostProcessorCacheDraweeView extends CacheSimpleDraweeView
{
    /**
     * Appended to the URL to form the cache key, and also returned by the processor's getName.
     */
    private String _postProcessorName;
    /**
     * Built by init; it stays null after the constructors that take no processor name, and
     * setImageUrl then loads the image with no postprocessor.
     */
    private StoreKitBasePostProcessor _postprocessor;
    /**
     * Last resolved source: the remote URL, or the local file path chosen while offline.
     */
    private String _url;
    /**
     * May be null, in which case process defers to the base class and setImageUrl skips the action
     * callbacks.
     */
    private PostProcessorAction _postProcessorAction;

    public PostProcessorCacheDraweeView(Context context, String postProcessorName)
    {
        super(context);
        init(postProcessorName, null);
    }

    public PostProcessorCacheDraweeView(Context context, String postProcessorName, PostProcessorAction postProcessorAction)
    {
        super(context);
        init(postProcessorName, postProcessorAction);
    }

    public PostProcessorCacheDraweeView(Context context)
    {
        super(context);
    }

    public PostProcessorCacheDraweeView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PostProcessorCacheDraweeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public PostProcessorCacheDraweeView(Context context, GenericDraweeHierarchy hierarchy)
    {
        super(context, hierarchy);
    }

    /**
     * Replaces the processor on each call; the anonymous class reads the outer fields when it
     * runs, so a later setPostProcessorName is seen by the existing processor.
     */
    public void init(String postProcessorName, PostProcessorAction postProcessorAction)
    {
        _postProcessorName = postProcessorName;
        _postProcessorAction = postProcessorAction;

        createPostProcessor();
    }

    private void createPostProcessor()
    {
        _postprocessor = new StoreKitBasePostProcessor()
        {


            @Override
            public String getName()
            {
                return _postProcessorName;
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory opts)
            {
                // Without an action, the base class handles the bitmap.
                if (_postProcessorAction != null)
                {
                    // Bitmap.copy with isMutable true gives the action a separate, writable bitmap
                    // rather than the pipeline's source.
                    Bitmap cpySrcBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                    CloseableReference<Bitmap> tmpBitmapRef = _postProcessorAction.process(cpySrcBitmap, opts);
                    // A null result means the action produced nothing; the action is still told,
                    // with null as the processed bitmap, and the base class result is returned.
                    if (tmpBitmapRef != null)
                    {
                        // On a fresh decode the callback order is process, then postProcess with
                        // the copy and the result, then postProcessBeforeDisplay.
                        _postProcessorAction.postProcess(cpySrcBitmap, tmpBitmapRef.get());

                        CloseableReference<CloseableImage> closeableRef = null;
                        CloseableReference<CloseableImage> cachedResult = null;

                        try
                        {
                            // The key comes from the URL that setImageUrl looks up in memory, so a
                            // later setImageUrl call finds this result; _postProcessedURL must
                            // already be set at this point.
                            ImageRequest request = ImageRequest.fromUri(_postProcessedURL);
                            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getBitmapCacheKey(request, null);

                            // Wrapped as a full-quality static image with rotation 0 so it can go
                            // into the bitmap memory cache.
                            closeableRef = CloseableReference.<CloseableImage> of(new CloseableStaticBitmap(tmpBitmapRef, ImmutableQualityInfo.FULL_QUALITY, 0));
                            cachedResult = Fresco.getImagePipelineFactory().getBitmapCountingMemoryCache().cache(cacheKey, closeableRef);
                            // The action may return a different bitmap to show, and whether it is
                            // null decides which branch follows.
                            Bitmap transformedBitmap = _postProcessorAction.postProcessBeforeDisplay(FrescoUtil.getBitmap(closeableRef));
                            if (transformedBitmap != null)
                            {
                                // Allocates a bitmap of the transformed size from FrescoSettings'
                                // factory; the loops then copy every pixel, so a 200 by 300 bitmap
                                // takes 60,000 getPixel and setPixel pairs.
                                CloseableReference<Bitmap> tmpReturnedBitmap = FrescoSettings.getPlatformBitmapFactory().createBitmap(transformedBitmap.getWidth(), transformedBitmap.getHeight());
                                Bitmap destBitmap = tmpReturnedBitmap.get();

                                for (int i = 0; i < destBitmap.getWidth(); i++)
                                {
                                    for (int j = 0; j < destBitmap.getHeight(); j++)
                                    {
                                        destBitmap.setPixel(i, j, transformedBitmap.getPixel(i, j));
                                    }
                                }
                                // The action's own result is released because the copied bitmap is
                                // returned instead.
                                CloseableReference.closeSafely(tmpBitmapRef);
                                return tmpReturnedBitmap;
                            }
                        }
                        finally
                        {
                            // Releases the references this method opened on the wrapper and on the
                            // cache entry.
                            CloseableReference.closeSafely(closeableRef);
                            CloseableReference.closeSafely(cachedResult);
                        }

                        // With no transformed bitmap, the action's result itself goes back to the
                        // pipeline.
                        return tmpBitmapRef;
                    }
                    else
                    {
                        _postProcessorAction.postProcess(cpySrcBitmap, null);
                    }
                }

                return super.process(sourceBitmap, opts);
            }
        };
    }

    /**
     * Loads with no local fallback path.
     */
    public void setImageUrl(String url)
    {
        setImageUrl(null, url);

    }

    @Override
    public void setImageUrl(String imageFilePath, String url)
    {
        // Clears the previous image before a new source is chosen.
        getHierarchy().reset();

        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Counts as online only when an active network is both available and connected; no active
        // network means offline.
        boolean isConnected = (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());

        // When offline and the local path differs, the remote URL is dropped from CoverManager and
        // the local path is used instead. Example: offline, url "cover.jpg?id=7" and a null path
        // leave both null, so the method returns below.
        if (!isConnected && !TextUtils.equals(imageFilePath, url))
        {
            CoverManager.getInstance(getContext()).removeImageURL(url);
            url = imageFilePath;
        }
        // Nothing to load; the hierarchy is already reset and _url keeps its previous value.
        if (url == null && imageFilePath == null)
        {
            return;
        }
        else if (url != null)
        {
            _url = url;
        }
        else
        {
            _url = imageFilePath;
        }

        // Example: "cover.jpg?id=7" with the name "blur" gives "cover.jpg?id=7&blur".
        String postProcessUrl = getPostProcessUrl(_url, _postProcessorName);
        if (_postprocessor != null)
        {
            // Must happen before the controller below starts the fetch, because process builds its
            // cache key from this URL.
            _postprocessor.setPostProcessURL(postProcessUrl);
        }

        ImageRequest postProcessRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(postProcessUrl)).setRequestPriority(Priority.HIGH).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build();
        ImageRequest normalRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(_url)).setRequestPriority(Priority.HIGH).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Both lookups read only the bitmap memory cache, so a miss here starts no download.
        DataSource<CloseableReference<CloseableImage>> postProcessDS = imagePipeline.fetchImageFromBitmapCache(postProcessRequest, null);
        DataSource<CloseableReference<CloseableImage>> dataDS = imagePipeline.fetchImageFromBitmapCache(normalRequest, null);
        try
        {

            CloseableReference<CloseableImage> imageReference = null;
            BitmapDrawable postProcessDrawable = null;
            Bitmap imageBitmap = null;

            CloseableReference<CloseableImage> rawImageReference = null;
            Bitmap rawImageBitmap = null;
            try
            {
                // A null result means the post-processed variant is not in memory.
                imageReference = postProcessDS.getResult();
                if (imageReference != null)
                {
                    postProcessDrawable = FrescoUtil.createDrawable(getResources(), imageReference);

                    if (postProcessDrawable != null)
                    {
                        imageBitmap = postProcessDrawable.getBitmap();
                        if (_postProcessorAction != null)
                        {
                            // The return value is ignored here; the callback runs before the image
                            // is shown.
                            _postProcessorAction.postProcessBeforeDisplay(imageBitmap);
                        }
                        // Dropping the controller and setting the drawable directly shows the
                        // cached bitmap at full progress without a new pipeline request.
                        setController(null);
                        getHierarchy().setImage(postProcessDrawable, 1, true);

                        if (_postProcessorAction != null)
                        {

                            try
                            {
                                // On a cache hit the order is postProcessBeforeDisplay then
                                // postProcess, the reverse of a fresh decode.
                                rawImageReference = dataDS.getResult();

                                if (rawImageReference != null)
                                {
                                    rawImageBitmap = FrescoUtil.getBitmap(rawImageReference);

                                }
                                else
                                {
                                    // Falls back to the processed bitmap when the raw image is no
                                    // longer in memory.
                                    rawImageBitmap = FrescoUtil.getBitmap(imageReference);
                                }

                                _postProcessorAction.postProcess(rawImageBitmap, imageBitmap);

                            }
                            finally
                            {
                                CloseableReference.closeSafely(rawImageReference);
                            }
                        }
                    }
                }
                else
                {
                    // On a miss, the normal request goes through a controller with the processor
                    // attached, so process runs on the decoded image and fills the cache for the
                    // next call.
                    AbstractDraweeControllerBuilder newBuilder = Fresco.newDraweeControllerBuilder();
                    newBuilder.setImageRequest(ImageRequestBuilder.fromRequest(normalRequest).setPostprocessor(_postprocessor).build());
                    setController(newBuilder.build());
                }
            }
            finally
            {
                // Releases the post-processed reference; the drawable set above keeps the bitmap
                // it was built from.
                CloseableReference.closeSafely(imageReference);

            }
        }
        finally
        {
            // Both data sources are closed whichever branch ran.
            postProcessDS.close();
            dataDS.close();
        }

    }

    public String getUrl()
    {
        return _url;
    }

    /**
     * Only stores the URL; nothing is loaded.
     */
    public void setUrl(String url)
    {
        _url = url;
    }

    public String getPostProcessorName()
    {
        return _postProcessorName;
    }

    public void setPostProcessorName(String postProcessorName)
    {
        _postProcessorName = postProcessorName;
    }

    public StoreKitBasePostProcessor getPostprocessor()
    {
        return _postprocessor;
    }

    /**
     * A processor set here is used by setImageUrl until the next init replaces it.
     */
    public void setPostprocessor(StoreKitBasePostProcessor postprocessor)
    {
        _postprocessor = postprocessor;
    }

    /**
     * Plain string concatenation, so a null name appends "&null".
     */
    public static String getPostProcessUrl(String url, String postProcessorName)
    {
        return url + "&" + postProcessorName;
    }

    /**
     * Callbacks into the transform; the order in which they run depends on whether the processed
     * image was already cached.
     */
    public static interface PostProcessorAction
    {
        public Bitmap postProcessBeforeDisplay(Bitmap displayedBitmap);

        public void postProcess(Bitmap rawImageBitmap, @Nullable Bitmap afterProcessBitmap);

        public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory opts);
    }

    /**
     * Holds the key URL that process caches under, given to it by setImageUrl through
     * setPostProcessURL.
     */
    public static abstract class StoreKitBasePostProcessor extends BasePostprocessor
    {
        protected String _postProcessedURL;

        public void setPostProcessURL(String postProcessedURL)
        {
            _postProcessedURL = postProcessedURL;
        }

    }
}
