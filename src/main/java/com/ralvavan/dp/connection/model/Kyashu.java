/*
 * Holds two enums of image options, each constant carrying the text used for it; the private
 * constructor keeps the outer class from ever being instantiated.
 */
package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;

public final class Kyashu {

    /**
     * Enumeration of possible scale type options to resize image according to parameters.
     *
     */
    public enum ScaleType {
        FIT("fit"),
        FILL("fill");

        private String _text;

        private ScaleType(String text) {
            _text = text;
        }

        /**
         * Compares the value against each constant's text, ignoring case, so "FIT" or "Fit" both
         * give FIT; any unmatched value throws IllegalArgumentException.
         */
        public static ScaleType parse(@NonNull String value) {
            ScaleType[] values = ScaleType.values();
            for (ScaleType type : values) {
                if (type.toString().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Can't parse ScaleType");
        }

        /**
         * Returns the text rather than the constant name, which is what parse compares against.
         */
        @Override
        public String toString() {
            return _text;
        }
    }

    /**
     * Enumeration of possible format options to convert or not image format.
     *
     */
    public enum Format {
        PNG("png"),
        JPG("jpg"),
        ORIGINAL("");

        private String _text;

        private Format(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    private Kyashu() {
    }
}
