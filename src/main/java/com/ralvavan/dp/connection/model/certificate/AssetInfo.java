/*
 * Holds one asset entry, a SKU and an expiration date, as Base64 text until decode() replaces both
 * with their decoded text. ApplicationDetailsInfo.decode() calls it for each asset in its list.
 */
package com.ralvavan.dp.connection.model.certificate;

import android.util.Base64;

import com.ralvavan.dp.connection.utils.CertificateUtils;

public class AssetInfo
{
    // ===========================================================
    // Private Members
    // ===========================================================
    private  String _sku;
    private  String _expirationDate;

    // ===========================================================
    // Constructors
    // ===========================================================
    public AssetInfo()
    {
        // Empty defaults keep both fields non-null, so an entry whose setters never ran can still
        // be decoded.
        _sku = "";
        _expirationDate = "";
    }

    // ===========================================================
    // Statics Methods
    // ===========================================================
    private static String decodeString( String encodedString )
    {
        // The Base64 text becomes bytes, and CertificateUtils.stringWithData builds the returned
        // String; invalid Base64 makes Base64.decode throw IllegalArgumentException.
        return CertificateUtils.stringWithData( Base64.decode( encodedString, Base64.NO_WRAP ) );
    }

    // ===========================================================
    // Getters / Setters
    // ===========================================================
    public String getExpirationDate()
    {
        return _expirationDate;
    }

    public String getSku()
    {
        return _sku;
    }

    public void setExpirationDate( String expirationDate )
    {
        _expirationDate = expirationDate;
    }

    public void setSku( String sku )
    {
        _sku = sku;
    }

    // ===========================================================
    // Managed Methods
    // ===========================================================
    public void decode()
    {
        // Overwrites both fields in place, so run it once per object, since another call would
        // decode the decoded text again.
        _sku = decodeString( _sku );
        _expirationDate = decodeString( _expirationDate );
    }
}
