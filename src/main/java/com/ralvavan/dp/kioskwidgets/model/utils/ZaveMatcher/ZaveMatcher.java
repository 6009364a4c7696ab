/*
 * Picks, from candidate source descriptions, the one that scores highest against the current
 * device, using ZaveInfo.evaluate. Device measurements are read by init into static fields shared
 * by every matcher instance, so later calls reuse them. Density and screen size class are read as
 * strings on each call and mapped to enums before scoring.
 */
package com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.utils.DeviceUtils;

import java.util.Collection;

/**
 * Utility used to find the best source info available corresponding to the given parameters
 */
public class ZaveMatcher<Info extends ZaveInfo> {

    /**
     * -1 marks "not yet read"; init fills each value once per process.
     */
    protected static float _deviceDiagonalInches = -1;
    protected static float _deviceRatio = -1;

    protected static Point _targetDeviceSize;
    protected static int _targetSmallestWidthWithDPCategory = -1;
    protected static int _targetSmallestWidthWithDP = -1;

    /**
     * Returns null for an empty collection or when the chosen source's type differs from
     * sourceType; a single candidate is taken without scoring, so only its type is checked.
     */
    @Nullable
    public Info getBestZaveInfo(@NonNull Context context, @NonNull Collection<Info> sourcesInfo, @NonNull SourceInfo.SourceType sourceType, @NonNull SourceInfo.SourceFormatType formatType) {
        Info bestSource = null;
        if (sourcesInfo.isEmpty()) {
            bestSource = null;
        } else if (sourcesInfo.size() == 1) {
            bestSource = sourcesInfo.iterator().next();
        } else {
            init(context);

            // Starting at 0 with a strict greater-than means a candidate scoring 0 or less is
            // never picked, and on a tie the earlier one in iteration order wins.
            int bestSourceStat = 0;

            String deviceDensity = ConnectionHelper.getDeviceDensity(context);
            SourceInfo.SourceScreenDensity density;
            // Any string other than these three maps to XHDPI.
            if (deviceDensity.contentEquals("ldpi"))
                density = SourceInfo.SourceScreenDensity.LDPI;
            else if (deviceDensity.contentEquals("mdpi"))
                density = SourceInfo.SourceScreenDensity.MDPI;
            else if (deviceDensity.contentEquals("hdpi"))
                density = SourceInfo.SourceScreenDensity.HDPI;
            else
                density = SourceInfo.SourceScreenDensity.XHDPI;

            String deviceSizeType = ConnectionHelper.getDeviceSizeType(context);
            SourceInfo.SourceScreenSize size;
            // Unrecognised size strings map to XXLARGE.
            if (deviceSizeType.contentEquals("small"))
                size = SourceInfo.SourceScreenSize.SMALL;
            else if (deviceSizeType.contentEquals("normal"))
                size = SourceInfo.SourceScreenSize.NORMAL;
            else if (deviceSizeType.contentEquals("large"))
                size = SourceInfo.SourceScreenSize.LARGE;
            else if (deviceSizeType.contentEquals("xlarge"))
                size = SourceInfo.SourceScreenSize.XLARGE;
            else
                size = SourceInfo.SourceScreenSize.XXLARGE;

            for (Info currentSource : sourcesInfo) {
                // Kind is passed as null, so evaluate gives a MULTI_PART source its one-point
                // bonus.
                int evaluatedSouceScore = currentSource.evaluate(sourceType, formatType, _targetSmallestWidthWithDPCategory, _deviceDiagonalInches, _deviceRatio, size, density, null);
                if (evaluatedSouceScore > bestSourceStat) {
                    bestSourceStat = evaluatedSouceScore;
                    bestSource = currentSource;
                }
            }
        }

        if (bestSource == null) {
            return null;
        }
        if (bestSource.getType() != sourceType) {
            return null;
        }

        return bestSource;
    }

    protected void init(Context context) {
        if (_deviceDiagonalInches == -1) {
            _deviceDiagonalInches = DeviceUtils.getDeviceDiagonalInches(context);
        }

        // Ratio is long side over short side, so orientation does not matter: 1080x1920 gives
        // 1920/1080 ≈ 1.78. If either side is not positive it stays -1 and is retried on the next
        // call.
        if (_deviceRatio == -1) {
            Point deviceSize = DeviceUtils.getDisplaySize(context);
            if (deviceSize.x > 0 && deviceSize.y > 0)
                _deviceRatio = (deviceSize.x > deviceSize.y ? (float) deviceSize.x / (float) deviceSize.y : (float) deviceSize.y / (float) deviceSize.x);
        }

        if (_targetDeviceSize == null) {
            _targetDeviceSize = DeviceUtils.getDisplaySize(context);
        }

        if (_targetSmallestWidthWithDP == -1) {
            _targetSmallestWidthWithDP = DeviceUtils.getSmallestScreenWithDP(context);
        }

        // The category depends on the smallest width, so it waits until that width has been read.
        if (_targetSmallestWidthWithDPCategory == -1 && _targetSmallestWidthWithDP != -1) {
            _targetSmallestWidthWithDPCategory = DeviceUtils.getSmallestWidthCategory(_targetSmallestWidthWithDP);
        }
    }
}
