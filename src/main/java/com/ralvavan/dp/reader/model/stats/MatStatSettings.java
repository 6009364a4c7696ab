/*
 * Holds the settings of a MAT stat: the advertiser ID and conversion key are set once by the
 * constructor and have no setters, the page pattern goes to the StatSettings superclass, and
 * getType reports code 6.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * A MAT (mobile app tracking) stat settings.
 */
public class MatStatSettings extends StatSettings {

    private static final long serialVersionUID = 1L;

    private String _advertizerID;
    private String _conversionKey;

    public MatStatSettings(String advertizerID, String conversionKey, String pagePattern) {
        super(pagePattern);
        _advertizerID = advertizerID;
        _conversionKey = conversionKey;
    }

    public String getAdvertizerID() {
        return _advertizerID;
    }

    public String getConversionKey() {
        return _conversionKey;
    }

    @Override
    public int getType() {
        // Type code 6, after the Flurry settings' 5.
        return 6;
    }
}
