package com.ralvavan.dp.reader.model.annotations;

/**
 * Indicates the type of an annotation.
 */
public enum AnnotationTypeEnum {
    NONE(0),
    HIGHLIGHT(1),
    UNDERLINE(2),
    CROSS_OUT(3),
    BOOKMARK(4),
    NOTE(5),
    RECT(6);

    /**
     * value of the annotation type.
     */
    private int value;

    /**
     * Constructor.
     *
     * @param V
     *            value of the type annotation.
     */
    AnnotationTypeEnum(int V) {
        value = V;
    }

    /**
     * Get the type annotation corresponding to the value set in param
     * @param val
     * @return
     * The corresponding type value.
     */
    public static AnnotationTypeEnum fromInt(int val) {
        // Any value without a case, negatives included, maps to NONE rather than failing.
        switch (val) {
            case 1:
                return AnnotationTypeEnum.HIGHLIGHT;
            case 2:
                return AnnotationTypeEnum.UNDERLINE;
            case 3:
                return AnnotationTypeEnum.CROSS_OUT;
            case 4:
                return AnnotationTypeEnum.BOOKMARK;
            case 5:
                return AnnotationTypeEnum.NOTE;
            case 6:
                return AnnotationTypeEnum.RECT;
            case 0:
            default:
                return AnnotationTypeEnum.NONE;
        }
    }

    /**
     * Returns the number given in the constructor, e.g. 4 for BOOKMARK.
     */
    public int getValue() {
        return value;
    }
}
