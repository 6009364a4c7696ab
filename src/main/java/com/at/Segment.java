package com.at;

import java.net.URLEncoder;

/**
 * A segment value sent with a hit, numbered by its place in the parameters.
 */
public class Segment {

    private final String _value;

    public Segment(String value) {
        _value = value;
    }

    /**
     * @return the URL parameter of the segment at index, e.g. "&x1=value"
     */
    public String format(int index) {
        return "&x" + index + "=" + URLEncoder.encode(_value);
    }
}
