/*
 * Holds one licence entry, a SKU and a start date, as Base64 text set through the setters.
 * decode() swaps both for their decoded text and is called from ApplicationDetailsInfo.decode().
 */
package com.ralvavan.dp.connection.model.certificate;

import android.util.Base64;

import com.ralvavan.dp.connection.utils.CertificateUtils;

public class ApplicationLicenceInfo
{
    // ===========================================================
    // Private Members
    // ===========================================================
    private String _sku;
    private String _startDate;

    // ===========================================================
    // Constructors
    // ===========================================================
    public ApplicationLicenceInfo()
    {
        // Empty defaults keep both fields non-null, so an entry whose setters never ran can still
        // be decoded.
        _sku = "";
        _startDate = "";
    }

    // ===========================================================
    // Statics Methods
    // ===========================================================
    private static String decodeString( String string )
    {
        // The Base64 text becomes bytes, and CertificateUtils.stringWithData turns them into the
        // returned String; invalid Base64 makes Base64.decode throw IllegalArgumentException.
        return CertificateUtils.stringWithData( Base64.decode( string, Base64.NO_WRAP ) );
    }

    // ===========================================================
    // Getters / Setters
    // ===========================================================
    public String getSku()
    {
        return _sku;
    }

    public String getStartDate()
    {
        return _startDate;
    }

    public void setSku( String sku )
    {
        _sku = sku;
    }


    public void setStartDate( String startDate )
    {
        _startDate = startDate;
    }

    // ===========================================================
    // Managed Methods
    // ===========================================================
    public void decode()
    {
        // Both fields are overwritten, so a second call would decode text that is already decoded.
        _sku = decodeString( _sku );
        _startDate = decodeString( _startDate );
    }
}
