package com.ralvavan.dp.reader.model.json.paneling;

import java.util.Map;

/**
 * A panel of a spread, with its bubbles keyed by id. Coordinates are read as the file gives them.
 */
public class PanelingPanel {
    public double x;
    public double y;
    public double width;
    public double height;
    private String id;
    private Map<String, PanelingBubble> bubbles;

    public String getId() {
        return id;
    }

    public Map<String, PanelingBubble> getBubbles() {
        return bubbles;
    }
}
