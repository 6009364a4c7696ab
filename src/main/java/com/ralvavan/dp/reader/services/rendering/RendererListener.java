package com.ralvavan.dp.reader.services.rendering;

/**
 * Told when the rendering service has written a page bitmap (or failed to).
 */
public interface RendererListener {

    void onRendered(String outputPath);

    void onException(Exception e);

    /** The rendered bitmap itself, for callers that render in process. */
    void onRendered(android.graphics.Bitmap result);
}
