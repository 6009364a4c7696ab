/*
 * Builds HTML fragments as strings and renders an HTML report file from a raw template resource.
 * Subclasses supply the header and row markup through renderHeaders and renderRows, which render
 * calls once each before streaming the template line by line into a temporary file in the cache
 * directory. The static open and close helpers, fed attribute maps from AttributeCreator, assemble
 * the tags and links that subclass markup can use.
 */
package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.kiosk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public abstract class ReportEmailTemplatingHelper {

    public static final String DEFAULT_TEMPLATE_HEADER_PLACE_HOLDER = "template_headers_place_holder";
    public static final String DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER = "template_rows_place_holder";

    public static final String DEFAULT_TEMPORARY_RENDERED_FILE_NAME = "email_report_temp";

    public static final String LESS_LINK_LABEL = "less";
    public static final String MORE_LINK_LABEL = "more";

    public static final String DEFAULT_TEMPLATE = "monitored_email_default_template.html";
    public static final int DEFAULT_TEMPLATE_RAW_RESSOUCE = R.raw.monitored_email_default_template;

    public static String close(String tag) {
        return "</" + tag + ">";
    }

    public static String getDocBeginning() {
        return "<!DOCTYPE html><html><head><title></title></head><body>";
    }

    public static String getDocEnding() {
        return "</body></html>";
    }

    /**
     * The leading space separates the link from the text before it; the two toggle labels carry
     * both captions, and the link starts out showing the "more" caption. Attribute order is not
     * fixed because AttributeCreator stores them in a HashMap.
     */
    protected static String getMoreLink(String targetId) {
        AttributeCreator attrCreator = new AttributeCreator();
        Map<String, String> moreLinkAttr = attrCreator.add("href", "#").add("class", "more-link")
                .add("data-target", targetId).add("data-toggle-label-1", MORE_LINK_LABEL)
                .add("data-toggle-label-2", LESS_LINK_LABEL).getAttributes();
        return " " + ReportEmailTemplatingHelper.open("a", false, moreLinkAttr) + MORE_LINK_LABEL + ReportEmailTemplatingHelper.close("a");
    }

    public static String getSimpleDoc(StringBuilder builder) {
        return getDocBeginning() + builder.toString() + getDocEnding();
    }

    /**
     * A times of zero or less leaves the loop unrun and yields an empty string; ("-", 3) yields
     * "---".
     */
    public static String multiAppend(String appendix, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++)
            builder.append(appendix);
        return builder.toString();
    }

    public static String open(String tag) {
        return open(tag, false);
    }

    public static String open(String tag, boolean selfClosing) {
        return !selfClosing ? "<" + tag + ">" : "<" + tag + " />";
    }

    /**
     * Each entry is written as key = "value" with only the value HTML-encoded, in the map's
     * iteration order; for example, tag "a" with href x&y gives <a href = "x&amp;y">.
     */
    public static String open(String tag, boolean selfClosing, Map<String, String> attributeMap) {
        StringBuilder attributes = new StringBuilder();

        attributes.append("<" + tag);

        for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
            attributes.append(" ").append(entry.getKey()).append(" = \"").append(TextUtils.htmlEncode(entry.getValue()))
                    .append("\"");
        }

        attributes.append(selfClosing ? " />" : ">");

        return attributes.toString();
    }

    /**
     * The url goes through attribute encoding, while displayName is inserted between the tags as
     * given.
     */
    public String getLink(String url, String displayName) {
        return open("a", false, new AttributeCreator().add("href", url).getAttributes()) + displayName + close("a");
    }

    public abstract String renderHeaders();

    public abstract String renderRows();

    /**
     * Copies the raw template into a temporary HTML file in the cache directory, replacing the first headers and
     * rows place holders with the rendered content. Returns null on failure.
     */
    public File render(Context context) {
        BufferedReader reader = null;
        FileOutputStream stream = null;
        try {
            // createTempFile adds a unique part to the name, so repeated renders do not overwrite
            // each other.
            File rendered = File.createTempFile("email_packets_report_temp", ".html", context.getCacheDir());

            reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(DEFAULT_TEMPLATE_RAW_RESSOUCE)));
            stream = new FileOutputStream(rendered);

            // Both fragments are built once before reading; the flags limit substitution to the
            // first line containing each place holder, and later lines with it are written
            // unchanged.
            Boolean headersPlaced = false, rowsPlaced = false;
            String headers = renderHeaders();
            String rows = renderRows();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!headersPlaced && line.contains(DEFAULT_TEMPLATE_HEADER_PLACE_HOLDER)) {
                    line = line.replace(DEFAULT_TEMPLATE_HEADER_PLACE_HOLDER, headers);
                    headersPlaced = true;
                }

                if (!rowsPlaced && line.contains(DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER)) {
                    line = line.replace(DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER, rows);
                    rowsPlaced = true;
                }

                // readLine strips line terminators and none are written back, so the output has no
                // line breaks; getBytes uses the platform default charset.
                stream.write(line.getBytes());
            }

            stream.flush();
            stream.close();
            reader.close();
            // Passing false as ownerOnly makes the file readable by every user rather than only
            // the owner.
            rendered.setReadable(true, false);

            return rendered;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static class AttributeCreator {

        private Map<String, String> attributes;

        public AttributeCreator() {
            attributes = new HashMap<String, String>();
        }

        /**
         * Null or empty keys are dropped silently; the builder returns itself so calls can be
         * chained.
         */
        public AttributeCreator add(String key, String value) {
            if (key != null && !key.equals("")) {
                attributes.put(key, value);
            }

            return this;
        }

        /**
         * Returns the live map, so adds made after this call also show up in the returned map.
         */
        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

}
