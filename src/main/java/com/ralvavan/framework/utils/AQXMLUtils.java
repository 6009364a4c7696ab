package com.ralvavan.framework.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * This class simply provides some utility methods for XML values and resources.
 */
public class AQXMLUtils {

    /**
     * Provides a good way to convert a {@link CharSequence} to an integer.<br/>
     * <br/>
     * The String at {@code value} can start with {@code -} to define the sign of the integer.<br/>
     * When the String starts with {@code 0x} or {@code 0X} this will parse the String as an hexadecimal integer.<br/>
     * When the String starts with {@code #} this will parse the String as an hexadecimal integer.<br/>
     * When the String starts with {@code 0} this will parse the String as an octal integer.
     *
     * @param value        the value to be converted.
     * @param defaultValue defaultValue to return if {@code value} is {@code null}.
     * @return an integer representing the int stored in the {@link CharSequence} or {@code defaultValue}.
     * @throws NumberFormatException string could not be parsed
     */
    public static final int convertValueToInt(CharSequence value, int defaultValue) {
        // Only null maps to defaultValue. An empty string or a lone "-" throws
        // StringIndexOutOfBoundsException from charAt, not NumberFormatException.
        if (value == null)
            return defaultValue;

        String valueString = value.toString();
        int sign = 1, index = 0, len = valueString.length(), base = 10;

        if ('-' == valueString.charAt(0)) {
            sign = -1;
            index++;
        }

        // "0" and "-0" return here, because reading the prefix character at index + 1 would run
        // past the end.
        if ('0' == valueString.charAt(index)) {
            //  Check for hex or octal
            if (index == len - 1)
                return 0;

            char c = valueString.charAt(index + 1);
            if ('x' == c || 'X' == c) {
                index += 2;
                base = 16;
            } else {
                index++;
                base = 8;
            }
        } else if ('#' == valueString.charAt(index)) {
            index++;
            base = 16;
        }
        // Examples: "0x1F" gives 31, "#FF" gives 255, "017" gives 15 and "-0x10" gives -16. "0x"
        // alone throws, since nothing is left to parse. "#FFFFFFFF" also throws, because parseInt
        // rejects values above Integer.MAX_VALUE.
        return sign * Integer.parseInt(valueString.substring(index), base);
    }

    /**
     * Reads <item name="..."> elements into a map. Returns null if any item lacks a name attribute
     * or any exception occurs. A repeated name keeps the last value.
     */
    public static Map<String, String> getMapFromResource(Context context, int aquascopeIdentifierString){

        Map<String, String> map = null;
        XmlResourceParser xml = null;

        try {
            map = new HashMap<>();
            xml = context.getResources().getXml(aquascopeIdentifierString);
            String key = null;
            String value = null;
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        Log.d("Parsing", "start parsing ");
                        break;

                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("item")) {
                            key = xml.getAttributeValue(null, "name");
                            if (key == null) {
                                xml.close();
                                return null;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (xml.getName().equals("item")) {
                            // value is null when the item had no text node. Resetting both
                            // afterwards keeps text from leaking into the next item.
                            map.put(key, value);
                            key = null;
                            value = null;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Text outside an item is ignored because key is null there.
                        if (key != null)
                            value = xml.getText();
                        break;
                }
                event = xml.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        } finally {
            if (xml != null)
                xml.close();
        }
        return map;
    }
}
