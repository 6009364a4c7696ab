/*
 * Sorts the device into phone, phablet or tablet by comparing its smallest screen width in dp with
 * two integer resources, and picks a height from a "heights" map keyed by those sizes.
 * parseHeights takes the preference order from the device width. getBestHeight walks that order
 * and returns the first value that parses to a positive int, or 0.
 */
package com.ralvavan.utils.view;

import android.content.Context;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.NumberUtils;
import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Util to select in buyable the best model corresponding of the current device
 */
public class StoreModelUtils {

    /**
     * Keys looked up in the "heights" map; parseHeights orders them so the device's own size comes
     * first.
     */
    public static final String CC_PHONE   = "1";
    public static final String CC_PHABLET = "5";
    public static final String CC_TABLET  = "7";

    public static boolean isSmartphone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_small_maxwidth_dp);
    }

    /**
     * True only when the width is at least the small bound and below the normal bound.
     */
    public static boolean isPhablet(Context context) {
        return !isSmartphone(context) && context.getResources().getConfiguration().smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_normal_maxwidth_dp);
    }

    public static boolean isTablet(Context context) {
        // A smallest width equal to or above screen_normal_maxwidth_dp is reported as a tablet,
        // matching how parseHeights treats that width.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= context.getResources().getInteger(R.integer.screen_normal_maxwidth_dp);
    }

    /**
     * Returns 0 when there is no non-empty "heights" map or none of its three entries gives a
     * positive number. Example: at a phablet width with a "heights" map holding only "1" -> "480",
     * the phablet key yields no positive value, so the phone key's 480 is returned.
     */
    public static int parseHeights(Context context, Map<String, Object> map) {
        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        HashMap<String, Object> heightsMap = CollectionsUtils.optHashMapFromMap(map, "heights", new HashMap<String, Object>());
        if (heightsMap != null && !heightsMap.isEmpty()) {
            if (smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_small_maxwidth_dp)) {
                // A phone tries its own size first, then the next larger ones.
                return getBestHeight(heightsMap, new String[] { CC_PHONE, CC_PHABLET, CC_TABLET });
            } else if (smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_normal_maxwidth_dp)) {
                return getBestHeight(heightsMap, new String[] { CC_PHABLET, CC_PHONE, CC_TABLET });
            } else {
                // A tablet falls back to phablet before phone, so the nearest size is tried first.
                return getBestHeight(heightsMap, new String[] { CC_TABLET, CC_PHABLET, CC_PHONE });
            }

        }

        return 0;
    }

    private static int getBestHeight(HashMap<String, Object> heightsMap, String[] orderedArray) {
        for (String key : orderedArray) {
            String heightString = CollectionsUtils.optStringFromMap(heightsMap, key, null);
            int i = NumberUtils.convertStringToInt(heightString);
            // Zero or negative results count as missing, and the loop moves on to the next key.
            if (i > 0)
                return i;
        }
        return 0;
    }

}
