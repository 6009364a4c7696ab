/*
 * Parses text to float with fixed fallbacks: empty text gives 0, unparseable text logs and gives
 * -1, and the int variant rounds the result.
 */
package com.ralvavan.framework.utils.view;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

public class NumberUtils {
    private static final String LOG_TAG = "AquaNumberFormatError";
    private static final boolean LOG = false;

    public static float convertStringToFloat(@NonNull String text) {
        Float fFloat = -1f;
        if (!TextUtils.isEmpty(text)) {
            try {
                Float value = Float.valueOf(text);
                if (value != null) {
                    fFloat = value.floatValue();
                }
            } catch (NumberFormatException numberFormatException) {
                Log.e(LOG_TAG, numberFormatException.getMessage());
            }
        } else {
            fFloat = 0f;
        }

        return fFloat;
    }

    public static int convertStringToInt(@NonNull String text) {
        // Math.round rounds halves up: "2.5" gives 3, "-2.5" gives -2, "abc" gives -1.
        return Math.round(convertStringToFloat(text));
    }
}
