package com.ralvavan.dp.kioskwidgets.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates stored as text by the kiosk. The pattern sorts in time order as plain text.
 */
public class KioskDateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getStringFromDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * @return true when value is a text that reads as a date of {@link #getStringFromDate(Date)}.
     */
    public static boolean isDate(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setLenient(false);
        try {
            format.parse((String) value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
