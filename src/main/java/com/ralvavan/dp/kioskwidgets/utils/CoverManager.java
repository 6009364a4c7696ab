/*
 * Caches image URLs for each set of cover ids and each pixel size, and picks or builds the URL for
 * a requested size. The cache key is the ids joined with ";". Each key maps Point sizes to URLs
 * and has its own version, and a higher version empties that key's sizes. Every public getter
 * builds a UrlProvider. The provider first records the version, then either searches the cache or
 * asks the KioskKitController's ImageUrlBuilder and caches the URL it builds. A single instance is
 * created lazily and holds the application context.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ImageUrlBuilder;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Classe used to keep in memory all URL given by {@link KioskKitController}, and choose the best URL with this criteria :
 * <ol>
 * <li>Find an URL in the cache whose size is close enough to the size asked
 * <li>Otherwise, build an URL for the size asked with the {@link KioskKitController}
 * </ol>
 */

public class CoverManager
{

    //----------------------
    // Enum
    //----------------------
    private enum Dimension
    {
        /**
         * SURFACE is used when both width and height are requested, WIDTH or HEIGHT when only one
         * is positive.
         */
        WIDTH, HEIGHT, SURFACE
    }

    /**
     * Relative band for findClosestImageURLBySize; it is halved to 4% when surfaces are compared.
     */
    private static final float RQ_THRESHOLD = 0.08f; // 8% tolerance

    //----------------------
    // Static
    //----------------------
    private static CoverManager sInstance;

    //----------------------
    // Attributes
    //----------------------
    private final Context _context;
    private final KioskKitController _kkController;
    /**
     * Key is getGlobalId(ids). The inner map is keyed by the Point size, so lookups match only
     * when both x and y are equal.
     */
    private Map<String, Map<Point, String>> _coverUrls;
    /**
     * Highest version seen for each key; setVersion uses it to decide when the cached sizes are
     * stale.
     */
    private Map<String, Integer> _versions;

    //----------------------
    // Constructor
    //----------------------
    private CoverManager(Context context)
    {
        // The application context is kept so the singleton does not hold an Activity.
        _context = context.getApplicationContext();
        _kkController = KioskKitController.getInstance(_context);
        _coverUrls = new HashMap<String, Map<Point, String>>();
        _versions = new HashMap<String, Integer>();
    }

    //----------------------
    // Private Methods
    //----------------------
    private void cacheUrl(@NonNull String issueKey, @NonNull Point size, @NonNull String url)
    {
        // Creates the inner map on the first URL for a key.
        Map<Point, String> urlBySize = _coverUrls.get(issueKey);
        if (urlBySize == null)
        {
            urlBySize = new HashMap<Point, String>();
            _coverUrls.put(issueKey, urlBySize);
        }
        urlBySize.put(size, url);
    }

    private void clearCachedUrls(@NonNull String issueKey)
    {
        // Replaces the map rather than removing the key, so the key stays present but empty.
        _coverUrls.put(issueKey, new HashMap<Point, String>());
    }

    /**
     * Returns the scaled measure, truncated to int. For 100x200 with tolerance 0.04, SURFACE gives
     * 20000*1.04 = 20800, and with -0.04 it gives 19200.
     */
    private int computeDelta(Point size, Dimension dimension, float tolerance)
    {
        switch (dimension)
        {
            case SURFACE:
                return (int) (size.x * size.y * (1f + tolerance));
            case WIDTH:
                return (int) (size.x * (1f + tolerance));
            case HEIGHT:
                return (int) (size.y * (1f + tolerance));
            default:
                return Integer.MAX_VALUE;
        }
    }

    private String findClosestImageURLBySize(String issueKey, @NonNull Point sizeWanted)
    {
        float tolerance = RQ_THRESHOLD;

        Dimension targetDimension;
        // For example, a wanted size of (300, 0) picks WIDTH with the full 8% band, and (0, 0)
        // returns null without reading the cache.
        if (sizeWanted.x > 0 && sizeWanted.y > 0)
        {
            targetDimension = Dimension.SURFACE;
            // half the tolerance when comparing surfaces
            tolerance /= 2f;
        }
        else if (sizeWanted.x > 0)
        {
            targetDimension = Dimension.WIDTH;
        }
        else if (sizeWanted.y > 0)
        {
            targetDimension = Dimension.HEIGHT;
        }
        else
        {
            return null;
        }

        // Bounds of the accepted band. For a WIDTH request of 300 they are about 276 and 324.
        int minSurface = computeDelta(sizeWanted, targetDimension, -tolerance);
        int maxSurface = computeDelta(sizeWanted, targetDimension, +tolerance);

        int distanceSurface = Integer.MAX_VALUE;
        String closestMatchURL = null;

        // Among the cached URLs within the tolerance range, choose the one with the smallest size
        Map<Point, String> urlMapping = _coverUrls.get(issueKey);
        // A key with no map is iterated as an empty set, so the method returns null.
        for (Entry<Point, String> entry : (urlMapping != null) ? urlMapping.entrySet() : new HashSet<Entry<Point, String>>(0))
        {
            Point key = entry.getKey();
            int keySurface = computeDelta(key, targetDimension, 0);

            // distanceSurface keeps the smallest measure accepted so far, so the smallest cached
            // size in the band wins rather than the nearest. For a target of 300 with cached
            // widths 280 and 310, 280 is returned.
            if (keySurface >= minSurface && keySurface <= maxSurface && keySurface < distanceSurface)
            {
                distanceSurface = keySurface;
                closestMatchURL = entry.getValue();
            }
        }

        return closestMatchURL;
    }

    @Nullable
    private String getCachedUrl(@NonNull String issueKey, @NonNull Point size)
    {
        // Exact size match only; returns null when the key or the size is absent.
        Map<Point, String> urlBySize = _coverUrls.get(issueKey);
        if (urlBySize != null)
        {
            return urlBySize.get(size);
        }
        return null;
    }

    private String getGlobalId(List<String> coverIds)
    {
        // Order matters: ["a","b"] gives "a;b", while ["b","a"] is a different key.
        return TextUtils.join(";", coverIds);
    }

    public static CoverManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new CoverManager(context);
        }
        return sInstance;
    }

    /**
     * Versions only move forward. With 2 stored, version 3 clears the sizes and stores 3, while 1,
     * 2 or the default 0 do nothing. A first version for a key is stored without clearing.
     */
    private void setVersion(@NonNull String issueKey, int version)
    {
        Integer currentVersion = _versions.get(issueKey);
        if (currentVersion != null)
        {
            if (currentVersion >= version)
            {
                return;
            }
            clearCachedUrls(issueKey);
        }
        _versions.put(issueKey, version);
    }

    //#################################################################
    // Public Methods

    public String getCoverURL(Object coverObject, Point size)
    {
        // Defaults to the FILL scale type.
        return getCoverURL(coverObject, size, Kyashu.ScaleType.FILL);
    }

    /**
     * Return the most relevant cover URL of coverObject corresponding to the asked size. If there is no one return the URL corresponding to the issue in the KioskController
     *
     * @param coverObject : Issue, Title or Source corresponding to the cover
     * @param size        : The asked size of the cover
     * @return the most relevant cover URL corresponding to the asked size
     */
    public String getCoverURL(Object coverObject, Point size, @Nullable Kyashu.ScaleType scaleType)
    {
        // Null and types other than Issue, Title or Source give null.
        if (coverObject == null)
        {
            return null;
        }

        List<String> globalIds;
        int version;

        if (coverObject instanceof Issue)
        {
            final Issue issue = (Issue) coverObject;
            globalIds = issue.getCoverIdList();
            version = issue.getVersion();
        }
        else if (coverObject instanceof Title)
        {
            final Title title = (Title) coverObject;
            // A title has one icon id, so its key is that id alone.
            globalIds = Collections.singletonList(title.getIconId());
            version = title.getVersion();
        }
        else if (coverObject instanceof Source)
        {
            final Source title = (Source) coverObject;
            globalIds = title.getImageList();
            version = title.getVersion();
        }
        else
        {
            return null;
        }

        // Goes through the tolerance search first, then the builder.
        return getImageURL(size, globalIds, version, scaleType);
    }

    public CoverURL getCoverURLWithDimensions(CoverParams params, int width, int height)
    {
       return getCoverURLWithDimensions(params, new Point(width, height));
    }

    public CoverURL getCoverURLWithDimensions(CoverParams params, int width, int height, Class c)
    {
        return getCoverURLWithDimensions(params, width, height);
    }

    public CoverURL getCoverURLWithDimensions(CoverParams params, Point size)
    {
        // Yields both the cache-only URL and the search-or-build URL for the same ids, version and
        // size.
        return new UrlProvider()
                .setCoverParams(params)
                .setSize(size)
                .getCoverURL();
    }

    @Nullable
    public String getImageURL(Point size, List<String> globalIds)
    {
        return new UrlProvider()
                .setIds(globalIds)
                .setSize(size)
                .getImageURL();
    }

    @Nullable
    public String getImageURL(Point size, List<String> globalIds, int version)
    {
        return new UrlProvider()
                .setIds(globalIds)
                .setSize(size)
                .setVersion(version)
                .getImageURL();
    }

    @Nullable
    public String getImageURL(Point size, List<String> globalIds, int version, @Nullable Kyashu.ScaleType scaleType)
    {
        return new UrlProvider()
                .setIds(globalIds)
                .setSize(size)
                .setVersion(version)
                .setScaleType(scaleType)
                .getImageURL();
    }

    @Nullable
    public String getImageURL(Point size, List<String> globalIds, int version, boolean shouldFindClosest, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format)
    {
        return new UrlProvider()
                .setIds(globalIds)
                .setSize(size)
                .setVersion(version)
                .setScaleType(scaleType)
                .setFormat(format)
                .getImageURL(shouldFindClosest);
    }

    /**
     * Uses version 0, which never changes a stored version or clears the cache.
     */
    public String getImageURLForTitle(Point size, List<String> globalId)
    {
        return getImageURLForTitle(size, globalId, null);
    }

    public String getImageURLForTitle(Point size, List<String> globalId, @Nullable Kyashu.ScaleType scaleType)
    {
        return getImageURL(size, globalId, 0, scaleType);
    }

    /**
     * Never builds a URL, so it returns null when nothing is cached for the key.
     */
    @Nullable
    public String getImageURLFromCache(Point size, String globalId, int version)
    {
        return new UrlProvider()
                .setId(globalId)
                .setSize(size)
                .setVersion(version)
                .getCacheImageURL();
    }

    @Nullable
    public String getImageURLFromCache(Point size, List<String> globalIds, int version)
    {
        return new UrlProvider()
                .setIds(globalIds)
                .setSize(size)
                .setVersion(version)
                .getCacheImageURL();
    }

    @NonNull
    public UrlProvider getUrlProvider()
    {
        return new UrlProvider();
    }

    public void removeImageURL(@NonNull Point size, String globalId)
    {
        removeImageURL(size, Collections.singletonList(globalId));
    }

    public void removeImageURL(@NonNull Point size, List<String> globalIds)
    {
        // The ids must be in the same order as when the URL was cached, or the key will not match.
        String issueKey = getGlobalId(globalIds);
        Map<Point, String> urlBySize = _coverUrls.get(issueKey);
        if (urlBySize != null)
        {
            urlBySize.remove(size);
        }
    }

    /**
     * Removes every size entry, under any key, whose URL equals the given one.
     */
    public void removeImageURL(String url)
    {
        if (url == null)
        {
            return;
        }

        for (Entry<String, Map<Point, String>> entry : _coverUrls.entrySet())
        {
            Map<Point, String> urlBySize = entry.getValue();

            if (urlBySize != null)
            {
                Iterator<Entry<Point, String>> it = urlBySize.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<Point, String> urlBySizeEntry = it.next();
                    String curentUrl = urlBySizeEntry.getValue();
                    if (curentUrl.equals(url))
                    {
                        // Removal goes through the iterator so the entry set can be changed during
                        // the scan.
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Builder for a single request. The setters return this, and _ids and _size must be set before
     * getCacheImageURL. A _version left at 0 is never stored over an existing version and is not
     * passed to the builder.
     */
    public class UrlProvider
    {
        private Point _size;
        private List<String> _ids;
        private int _version = 0;
        private Kyashu.Format _format;
        private Kyashu.ScaleType _scaleType;

        UrlProvider() {}

        @Nullable
        public String getCacheImageURL()
        {
            final String issueKey = getGlobalId(_ids);
            // Updating the version first drops stale sizes before the lookup.
            CoverManager.this.setVersion(issueKey, _version);

            String imageUrl = getCachedUrl(issueKey, _size);
            if (!TextUtils.isEmpty(imageUrl))
            {
                return imageUrl;
            }

            // With no map for the key, imageUrl is still the empty or null result of the exact
            // lookup.
            Map<Point, String> urlsBySize = _coverUrls.get(issueKey);

            if (urlsBySize == null)
            {
                return imageUrl;
            }

            Map<Point, String> widthFilteredMap = new HashMap<>();

            int pointDiff = Integer.MAX_VALUE;
            int bestMatchFirstDim = -1;
            // Keeps the entries whose width is nearest to the target. Using <= means ties are
            // kept, but a tie at a different width (such as 290 and 310 for 300) clears the
            // earlier entries, so only entries sharing one x survive.
            for (Entry<Point, String> urlBySize : urlsBySize.entrySet())
            {
                final Point sizeKey = urlBySize.getKey();
                int widthDiff = Math.abs(sizeKey.x - _size.x);
                if (widthDiff <= pointDiff)
                {
                    imageUrl = urlBySize.getValue();
                    if (bestMatchFirstDim != sizeKey.x && !widthFilteredMap.isEmpty())
                    {
                        widthFilteredMap.clear();
                    }
                    widthFilteredMap.put(urlBySize.getKey(), urlBySize.getValue());
                    bestMatchFirstDim = sizeKey.x;
                    pointDiff = widthDiff;
                }
            }

            // Breaks a width tie by the nearest height. For a target of (300, 400) with (320, 500)
            // and (320, 410), the second is chosen. With one survivor, imageUrl is already its
            // URL.
            if (widthFilteredMap.size() > 1)
            {
                pointDiff = Integer.MAX_VALUE;

                for (Entry<Point, String> urlBySize : widthFilteredMap.entrySet())
                {
                    final Point sizeKey = urlBySize.getKey();
                    int heightDiff = Math.abs(sizeKey.y - _size.y);
                    if (heightDiff <= pointDiff)
                    {
                        pointDiff = heightDiff;
                        imageUrl = urlBySize.getValue();
                    }
                }
            }

            return imageUrl;
        }

        @NonNull
        public CoverURL getCoverURL()
        {
            // Reads the cache before getImageURL can add a freshly built URL, so the cache half
            // reflects the state before this call.
            String cacheImageUrl = getCacheImageURL();
            String networkImageUrl = getImageURL();
            return new CoverURL(cacheImageUrl, networkImageUrl);
        }

        @Nullable
        public String getImageURL()
        {
            return getImageURL(true);
        }

        @Nullable
        public String getImageURL(boolean shouldFindClosest)
        {
            final String issueKey = getGlobalId(_ids);
            CoverManager.this.setVersion(issueKey, _version);

            String imageURL = null;

            // The tolerance search runs only when it is enabled and a size is set; otherwise the
            // builder is always used.
            if (shouldFindClosest && _size != null)
            {
                imageURL = findClosestImageURLBySize(issueKey, _size);
            }

            if (imageURL == null)
            {
                // The best we can do is to ask the ImageBuilder from the KioskKitController to build with given parameters
                ImageUrlBuilder builder = _kkController.getImageUrlBuilder().setIds(_ids);
                // Options still at their defaults (null, or version 0) are left off the builder.
                if (_size != null)
                {
                    builder.setSize(_size);
                }
                if (_version != 0)
                {
                    builder.setVersion(_version);
                }
                if (_format != null)
                {
                    builder.setFormat(_format);
                }
                if (_scaleType != null)
                {
                    builder.setScaleType(_scaleType);
                }
                imageURL = builder.build();

                // The built URL is cached under the requested size, so later exact or tolerance
                // lookups reuse it.
                if (imageURL != null)
                {
                    cacheUrl(issueKey, _size, imageURL);
                }
            }

            return imageURL;
        }

        public UrlProvider setCoverParams(@NonNull CoverParams coverParams)
        {
            // Sets only ids and version; the size must still be given through setSize.
            _ids = coverParams.getCoverIdList();
            _version = coverParams.getVersion();
            return this;
        }

        public UrlProvider setFormat(@NonNull Kyashu.Format format)
        {
            _format = format;
            return this;
        }

        public UrlProvider setId(String globalId)
        {
            _ids = Collections.singletonList(globalId);
            return this;
        }

        public UrlProvider setIds(List<String> globalIds)
        {
            _ids = globalIds;
            return this;
        }

        public UrlProvider setScaleType(@NonNull Kyashu.ScaleType scaleType)
        {
            _scaleType = scaleType;
            return this;
        }

        public UrlProvider setSize(@NonNull Point size)
        {
            _size = size;
            return this;
        }

        public UrlProvider setVersion(int version)
        {
            _version = version;
            return this;
        }

    }
}
