package com.ralvavan.utils;

import org.json.JSONObject;

import java.util.Collection;

/**
 * Small string helpers shared by the framework and the kiosk.
 */
public class StringUtils {

    /**
     * @return the value stored under key, or null when the key is missing or JSON null
     */
    public static String optString(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    /**
     * Joins the string values of the objects with the separator; null objects give "null".
     */
    public static String join(Object[] objects, String separator) {
        if (objects == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(String.valueOf(objects[i]));
        }
        return builder.toString();
    }

    /**
     * @return the first string that is neither null nor empty, or null when there is none
     */
    public static String firstNonNullOrEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && value.length() > 0) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * @return value, or defaultValue when value is null
     */
    public static String getOptString(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * @return value, or an empty string when value is null
     */
    public static String getStringNotNull(String value) {
        return value != null ? value : "";
    }

    /**
     * Copies at most size bytes of source into destination.
     */
    public static void strcpy(byte[] destination, byte[] source, int size) {
        int length = Math.min(size, Math.min(destination.length, source.length));
        System.arraycopy(source, 0, destination, 0, length);
    }

    /**
     * @return the items separated by commas, or null for a null collection
     */
    public static String arrayToCommaSeparatedString(Collection<String> items) {
        if (items == null) {
            return null;
        }
        return join(items.toArray(), ",");
    }

    /**
     * Keeps only the digits and the decimal separator ("$4.99" gives "4.99"); a comma is read as
     * the decimal separator.
     */
    public static String trimNonDigit(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                builder.append(c);
            } else if (c == ',') {
                builder.append('.');
            }
        }
        return builder.toString();
    }

    /**
     * @return true when the string is made only of digits, with an optional leading sign
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        int start = value.charAt(0) == '-' || value.charAt(0) == '+' ? 1 : 0;
        if (start == value.length()) {
            return false;
        }
        for (int i = start; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isFloat(String value) {
        if (value == null) {
            return false;
        }
        try {
            Float.parseFloat(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String capitalizeFirstLetter(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
