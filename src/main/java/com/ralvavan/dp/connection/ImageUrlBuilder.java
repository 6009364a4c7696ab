/*
 * Builds an image URL for one or more ids. It starts from the certificate's Kyashu URL, taken from
 * the ConnectionManager each time build runs, and appends query parameters. The setters return
 * this so calls can be chained, and they replace the defaults of ORIGINAL_SIZE, the ORIGINAL
 * format, FILL scaling and version 0. build first checks the ids and the scale-type/size pairing
 * and returns null on failure. Otherwise it appends the parameter groups in a fixed order: common,
 * size, format, scale type, ids, version.
 */
package com.ralvavan.dp.connection;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.utils.StringUtils;

import java.util.Collections;
import java.util.List;

public class ImageUrlBuilder
{
    private static final String TAG = "ImageUrlBuilder";

    /**
     * A Point built with no arguments is (0,0), so addSizeParameters adds no width or height for
     * it.
     */
    public final static Point ORIGINAL_SIZE = new Point();
    private final ConnectionManager _connectionManager;
    private List<String> _ids;
    private Point _size;
    private Kyashu.Format _format;
    private Kyashu.ScaleType _scaleType;
    private int _version;

    public ImageUrlBuilder(@NonNull ConnectionManager connectionManager)
    {
        _connectionManager = connectionManager;
        _size = ORIGINAL_SIZE;
        _format = Kyashu.Format.ORIGINAL;
        _scaleType = Kyashu.ScaleType.FILL;
        _version = 0;
    }

    private void addBaseUrl(@NonNull StringBuilder sb)
    {
        sb.append(_connectionManager.getCertificate().getKyashuUrl());
    }

    private static void addCommonParameters(@NonNull StringBuilder sb)
    {
        // Every group appended after the base URL begins with "&", and nothing here inserts a "?",
        // so the value from getKyashuUrl is used as the prefix unchanged.
        sb.append("&error=404" + "&keepaspect=1" + "&uselength=0" + "&ratio_filter=0");
    }

    private static void addFormat(@NonNull StringBuilder sb, @NonNull Kyashu.Format format)
    {
        // The ORIGINAL format adds no format parameter at all.
        if (format == Kyashu.Format.ORIGINAL)
        {
            return;
        }

        sb.append("&format=");
        sb.append(format.toString());
    }

    private static void addIdList(@NonNull StringBuilder sb, @NonNull List<String> ids)
    {
        // Ids are joined with ";", so ["a", "b"] becomes "&ids=a;b". Empty ids stay in the list,
        // so ["", "b"] gives "&ids=;b".
        String idString = StringUtils.join(ids.toArray(), ";");

        sb.append("&ids=");
        sb.append(idString);
    }

    private static void addScaleType(@NonNull StringBuilder sb, @NonNull Kyashu.ScaleType scaleType)
    {
        sb.append("&upscale=1" + "&stickyRatio=desc" + "&operation=");
        sb.append(scaleType.toString());
    }

    /**
     * Sent in place of any dimension that is not positive.
     */
    public static final int WRAP_CONTENT = -1;

    private static void addSizeParameters(@NonNull StringBuilder sb, @NonNull Point size)
    {
        // Nothing is added unless at least one side is positive. Then a side that is 0 or negative
        // is sent as WRAP_CONTENT: (300,0) gives "&width=300&height=-1", and (0,0) gives nothing.
        if (size.x > 0 || size.y > 0)
        {
            if (size.x > 0)
            {
                sb.append("&width=");
                sb.append(size.x);
            }
            else
            {
                sb.append("&width=");
                sb.append(WRAP_CONTENT);
            }

            if (size.y > 0)
            {
                sb.append("&height=");
                sb.append(size.y);
            }
            else
            {
                sb.append("&height=");
                sb.append(WRAP_CONTENT);
            }
        }
    }

    private static void addVersion(@NonNull StringBuilder sb, int version)
    {
        sb.append("&version=");
        sb.append(version);
    }

    /**
     * The ids are checked before the scale type, so with both invalid only the "No id provided."
     * warning is logged.
     */
    private boolean checkParameters()
    {
        if (!isIdListValid())
        {
            Log.w(TAG, "No id provided.");
            return false;
        }

        if (!isScaleTypeValid())
        {
            Log.w(TAG, "Invalid scaleType/size combination.");
            return false;
        }

        return true;
    }
    private boolean isIdListValid()
    {
        // Valid when the list holds at least one non-empty id: ["", "x"] passes, while null, []
        // and ["", ""] fail.
        if (_ids == null || _ids.size() == 0)
        {
            return false;
        }

        for (String id : _ids)
        {
            if (!TextUtils.isEmpty(id))
            {
                return true;
            }
        }

        return false;
    }

    private boolean isScaleTypeValid()
    {
        // The fit scale type requires a bounded, positive width and height
        return _scaleType != Kyashu.ScaleType.FIT || _size == null || (_size.x > 0 && _size.y > 0 && _size.x < Integer.MAX_VALUE && _size.y < Integer.MAX_VALUE);
    }

    /**
     * With defaults and setId("abc") the result is the base URL +
     * "&error=404&keepaspect=1&uselength=0&ratio_filter=0&upscale=1&stickyRatio=desc&operation=" +
     * the FILL value's toString() + "&ids=abc&version=0".
     */
    @Nullable
    public String build()
    {
        if (!checkParameters())
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        addBaseUrl(sb);
        addCommonParameters(sb);
        addSizeParameters(sb, _size);
        addFormat(sb, _format);
        addScaleType(sb, _scaleType);
        addIdList(sb, _ids);
        addVersion(sb, _version);

        return sb.toString();
    }

    public ImageUrlBuilder setFormat(@NonNull Kyashu.Format format)
    {
        _format = format;
        return this;
    }

    /**
     * Wraps the single id in a one-element list, so it follows the same validation and joining as
     * setIds.
     */
    public ImageUrlBuilder setId(@NonNull String id)
    {
        return setIds(Collections.singletonList(id));
    }

    /**
     * The list reference itself is kept, so changes made to it before build are reflected in the
     * URL.
     */
    public ImageUrlBuilder setIds(@NonNull List<String> ids)
    {
        _ids = ids;
        return this;
    }

    public ImageUrlBuilder setScaleType(@NonNull Kyashu.ScaleType scaleType)
    {
        _scaleType = scaleType;
        return this;
    }

    /**
     * The Point reference is kept, so changing its x or y before build changes the size sent.
     */
    public ImageUrlBuilder setSize(@NonNull Point size)
    {
        _size = size;
        return this;
    }

    public ImageUrlBuilder setVersion(int version)
    {
        _version = version;
        return this;
    }
}
