/*
 * Collects the raw certificate fields and a list of ApplicationDetailsInfo entries, all as Base64
 * text passed to the setters. The fields are the portal name, access mode, core, media, Kyashu,
 * portal and search URLs, and the server and application keys. decode() replaces every string with
 * its decoded text, then decodes each application entry, which in turn decodes its licences and
 * assets. Certificate's constructor reads these getters and compares the portal against plain-text
 * keys, so a value still in Base64 would not match them.
 */
package com.ralvavan.dp.connection.model.certificate;

import android.util.Base64;

import com.ralvavan.dp.connection.utils.CertificateUtils;

import java.util.ArrayList;
import java.util.List;

public class CertificateInfo
{
    // ===========================================================
    // Private Members
    // ===========================================================
    private String _portal;
    private String _accessMode;
    private String _accessCoreUrl;
    private String _accessMediaUrl;
    private String _accessKyashuMediaUrl;
    private String _accessPortalUrl;
    private String _accessSearchUrl;
    private String _serverKey;
    private String _applicationKey;
    private List<ApplicationDetailsInfo> _applicationDetailInfo;

    // ===========================================================
    // Constructors
    // ===========================================================
    public CertificateInfo()
    {
        // Every string starts empty and the list starts empty, so decode() and Certificate can
        // read a field whose setter was never called.
        _portal = "";
        _accessMode = "";
        _accessCoreUrl = "";
        _accessMediaUrl = "";
        _accessKyashuMediaUrl = "";
        _accessPortalUrl = "";
        _accessSearchUrl = "";
        _serverKey = "";
        _applicationKey = "";
        _applicationDetailInfo = new ArrayList<ApplicationDetailsInfo>();
    }

    // ===========================================================
    // Statics Methods
    // ===========================================================
    private static String decodeString( String stringBase64 )
    {
        // The Base64 text becomes bytes, and CertificateUtils.stringWithData builds the returned
        // String from them. Invalid Base64 makes Base64.decode throw IllegalArgumentException,
        // leaving the fields decoded before it already overwritten.
        return CertificateUtils.stringWithData(Base64.decode(stringBase64, Base64.NO_WRAP));
    }

    // ===========================================================
    // Getters / Setters
    // ===========================================================
    public String getAccessCoreUrl()
    {
        return _accessCoreUrl;
    }

    public String getAccessMediaUrl()
    {
        return _accessMediaUrl;
    }

    public String getAccessMode()
    {
        return _accessMode;
    }

    public String getAccessPortalUrl()
    {
        return _accessPortalUrl;
    }

    public String getAccessSearchUrl()
    {
        return _accessSearchUrl;
    }

    public List<ApplicationDetailsInfo> getApplicationDetailInfo()
    {
        // Returns the list held here, which Certificate keeps as is, so both objects share it.
        return _applicationDetailInfo;
    }

    public String getApplicationKey()
    {
        return _applicationKey;
    }

    /**
     * The name differs from the field it returns; Certificate.loadUrls reads the Kyashu URL
     * through this getter.
     */
    public String getKyashuMediaUrl()
    {
        return _accessKyashuMediaUrl;
    }

    public String getPortal()
    {
        return _portal;
    }

    public String getServerKey()
    {
        return _serverKey;
    }

    public void setAccessCoreUrl(String value)
    {
        _accessCoreUrl = value;
    }

    public void setAccessMediaUrl(String value)
    {
        _accessMediaUrl = value;
    }

    public void setAccessMode(String value)
    {
        _accessMode = value;
    }

    public void setAccessPortalUrl(String value)
    {
        _accessPortalUrl = value;
    }

    public void setAccessSearchUrl(String value)
    {
        _accessSearchUrl = value;
    }

    public void setApplicationKey(String value)
    {
        _applicationKey = value;
    }

    public void setKyashuMediaUrl(String value)
    {
        _accessKyashuMediaUrl = value;
    }

    public void setPortal(String value)
    {
        _portal = value;
    }

    public void setServerKey(String value)
    {
        _serverKey = value;
    }

    // ===========================================================
    // Public Methods
    // ===========================================================
    public void addApplicationDetailInfo(ApplicationDetailsInfo applicationDetailInfo)
    {
        // Appends without a duplicate check; entries added after decode() keep their encoded text.
        _applicationDetailInfo.add(applicationDetailInfo);
    }

    public void decode()
    {
        // Fields are overwritten in place, so call decode() once, since a second call would try to
        // decode text that is already decoded.
        _portal = decodeString(_portal);
        _accessSearchUrl = decodeString(_accessSearchUrl);
        _accessCoreUrl = decodeString(_accessCoreUrl);
        _accessMediaUrl = decodeString(_accessMediaUrl);
        _accessKyashuMediaUrl = decodeString(_accessKyashuMediaUrl);
        _accessMode = decodeString(_accessMode);
        _accessPortalUrl = decodeString(_accessPortalUrl);
        _applicationKey = decodeString(_applicationKey);
        _serverKey = decodeString(_serverKey);


        // Application entries are decoded after the top-level strings, and each call cascades to
        // that entry's licences and assets.
        for (ApplicationDetailsInfo applicationDetailsInfo : _applicationDetailInfo) {
            applicationDetailsInfo.decode();
        }
    }
}
