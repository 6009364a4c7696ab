/*
 * Holds a preview size limit: the size, an orientation meant to be one of the three
 * PREVIEW_CONSTRAINT constants, and an exactly flag; the constructor takes orientation before
 * size.
 */
package com.ralvavan.dp.reader.model;

public class PreviewConstraint
{
    public static final int PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT = 2;
    public static final int PREVIEW_CONSTRAINT_WIDTH = 1;
    public static final int PREVIEW_CONSTRAINT_HEIGHT = 0;

    public int size;
    public int orientation;
    public boolean exactly;

    public PreviewConstraint(int orientation, int size, boolean exactly)
    {
        this.size = size;
        this.orientation = orientation;
        this.exactly = exactly;
    }
}
