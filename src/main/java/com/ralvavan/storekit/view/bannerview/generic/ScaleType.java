package com.ralvavan.storekit.view.bannerview.generic;

/**
 * Different scale types of the banner image
 */
public enum ScaleType {

    /**
     * The lowercase name is what BaseBannerView passes to Kyashu.ScaleType.parse.
     */
    FILL("fill"),

    FIT("fit");

    private final String _scaleTypeName;

    private ScaleType(String scaleTypeName) {
        this._scaleTypeName = scaleTypeName;
    }

    public String getScaleTypeName() {
        return _scaleTypeName;
    }
}
