package com.ralvavan.dp.reader.model.json.paneling;

/**
 * A bubble of a panel: a point ("point" kind) or a rectangle.
 */
public class PanelingBubble {
    public double x;
    public double y;
    public double width;
    public double height;
    private String id;
    private String kind;

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }
}
