/*
 * Turns a CertificateInfo into the settings the connection uses: a portal type and the core,
 * media, Kyashu, portal and search URLs, plus the access mode, keys and application list copied
 * across. The constructor works out the portal type first, because loadUrls reads it when picking
 * the default media URL. Most URLs are chosen by StringUtils.firstNonNullOrEmpty from a
 * system-property value, then the certificate value, then a built-in default, and the candidates
 * are logged. Every field is set in the constructor and only read afterwards through getters.
 */
package com.ralvavan.dp.connection.model.certificate;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.StringUtils;

import java.util.List;

public class Certificate
{
    // ===========================================================
    // Const / Enum
    // ===========================================================
    private static final String TAG = "Certificate";

    /**
     * Matched exactly against the certificate's portal string in getPortalType; any other value,
     * including one still in Base64 form, counts as AVE.
     */
    private static final String AVE_SERVER_KEY = "avepublishing.com";
    private static final String QUARK_SERVER_KEY = "Quark App Studio";

    private static final String CORE_BASE_URL = "http://core.portal.example";
    private static final String CORE_BASE_SECURE_URL = "https://core.portal.example";

    private static final String CORE_DEFAULT_URL = CORE_BASE_URL + "/applicationController.php";
    /**
     * Checked before the certificate value in loadUrls. A setting (system property) fills it.
     */
    private static final String CORE_DEBUG_URL = System.getProperty("dp.connection.coreUrl", "");

    // If the core URL is this one, the preprod media URL is used by default
    private static final String PREPROD_CORE_DEFAULT_URL = "http://preprod.core.portal.example/applicationController.php";

    private static final String MEDIA_DEFAULT_URL = "http://media.portal.example/";
    private static final String PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.portal.example/";
    private static final String QUARK_MEDIA_DEFAULT_URL = "http://quark.media.portal.example/";

    /**
     * Each of these reads a system property, with an empty string when the property is absent, and
     * loadUrls lists it ahead of the certificate value.
     */
    private static final String MEDIA_DEBUG_URL = System.getProperty("dp.connection.mediaUrl", "");
    private static final String KYASHU_DEBUG_URL = System.getProperty("dp.connection.kyashuUrl", "");
    private static final String SEARCH_DEBUG_URL = System.getProperty("dp.connection.searchUrl", "");

    private static final String KYASHU_DEFAULT_URL = "http://download.vendor.example/wsapi/KyashuDownload.php?service=KS-Portal";


    /**
     * getPortalType only ever returns AVE or Quark, so the Unknown value is not produced in this
     * class.
     */
    public enum PortalType {
        AFDPPortalTypeUnknown,
        AFDPPortalTypeAVE,
        AFDPPortalTypeQuark
    }

    // ===========================================================
    // Private Members
    // ===========================================================
    private String _coreUrl;
    private String _mediaUrl;
    private String _kyashuUrl;
    private String _portalUrl;
    private String _searchUrl;

    private PortalType _portal;
    private String _accessMode;
    private String _serverKey;
    private String _applicationKey;
    private List<ApplicationDetailsInfo> _applicationDetailInfo;

    // ===========================================================
    // Constructors
    // ===========================================================
    /**
     * Constructor
     * @param certificateInfo Mandatory certificate
     */
    public Certificate(@NonNull  CertificateInfo certificateInfo)
    {
        // This must come before loadUrls, which passes _portal to getDefaultMediaUrl.
        _portal = getPortalType(certificateInfo);
        loadUrls(certificateInfo);

        _accessMode = certificateInfo.getAccessMode();
        _serverKey = certificateInfo.getServerKey();
        _applicationKey = certificateInfo.getApplicationKey();
        // The list reference itself is kept, so later changes to the CertificateInfo list show up
        // here too.
        _applicationDetailInfo = certificateInfo.getApplicationDetailInfo();
    }

    // ===========================================================
    // Statics Methods
    // ===========================================================
    /**
     * Get default MEDIA URL to use depending on the portal type and the CORE URL
     * @param portalType PortalType got from certificate
     * @param coreUrl    CoreURL to use (debug, certificate, default)
     * @return the default media URL
     */
    private static String getDefaultMediaUrl(PortalType portalType, String coreUrl)
    {
        // The Quark check wins over the core URL check, so a Quark certificate gets the Quark
        // media URL even with the preprod core URL. Otherwise only an exact match with the preprod
        // core URL selects preprod media.
        if (portalType == PortalType.AFDPPortalTypeQuark) {
            return QUARK_MEDIA_DEFAULT_URL;
        }
        else if (coreUrl.equals(PREPROD_CORE_DEFAULT_URL)) {
            return PREPROD_MEDIA_DEFAULT_URL;
        }

        return MEDIA_DEFAULT_URL;
    }

    /**
     * Get the PortalType to use depending on the certificateInfo
     * @param certificateInfo Mandatory certificate
     * @return the portal type
     */
    private static PortalType getPortalType(@NonNull  CertificateInfo certificateInfo)
    {
        // A null or empty portal string, which TextUtils.isEmpty treats alike, defaults to AVE.
        if (TextUtils.isEmpty(certificateInfo.getPortal())) {
            return PortalType.AFDPPortalTypeAVE;
        }

        // contentEquals compares characters exactly, so a difference in case or spacing makes the
        // value fall through to AVE.
        if (certificateInfo.getPortal().contentEquals(QUARK_SERVER_KEY)) {
            return PortalType.AFDPPortalTypeQuark;
        }

        if (certificateInfo.getPortal().contentEquals(AVE_SERVER_KEY)) {
            return PortalType.AFDPPortalTypeAVE;
        }

        return PortalType.AFDPPortalTypeAVE;
    }

    // ===========================================================
    // Private Managed Methods
    // ===========================================================
    /**
     * Loads the urls coming from the certificate
     * Each certificate has 2 essential urls:
     * - CORE URL:
     *   it relies to the urls that contains all kiosk information (applications, bundles, assets list ...)
     * - MEDIA URL:
     *   it relies to the urls that contains all kiosk asset (icon, article...)
     * @param certificateInfo Mandatory certificate
     */
    private void loadUrls(@NonNull  CertificateInfo certificateInfo)
    {
        // Priority is the system-property value, then the certificate value, then
        // CORE_DEFAULT_URL.
        _coreUrl = StringUtils.firstNonNullOrEmpty(CORE_DEBUG_URL, certificateInfo.getAccessCoreUrl(), CORE_DEFAULT_URL);
        if (_coreUrl.startsWith(CORE_BASE_URL)) {
            _coreUrl = _coreUrl.replace(CORE_BASE_URL, CORE_BASE_SECURE_URL);
        }

        // This is computed after the HTTPS rewrite. The preprod core URL is not rewritten, so it
        // still equals PREPROD_CORE_DEFAULT_URL here and selects preprod media.
        String defaultMediaUrl = getDefaultMediaUrl(_portal, _coreUrl);
        _mediaUrl = StringUtils.firstNonNullOrEmpty(MEDIA_DEBUG_URL, certificateInfo.getAccessMediaUrl(), defaultMediaUrl);

        // The Kyashu URL follows the same property, certificate, default order, reading the
        // certificate value through getKyashuMediaUrl.
        _kyashuUrl = StringUtils.firstNonNullOrEmpty(KYASHU_DEBUG_URL, certificateInfo.getKyashuMediaUrl(), KYASHU_DEFAULT_URL);

        // Candidates are logged at verbose level and the value kept at info level, so the source
        // of each URL can be traced from the log.
        Log.v(TAG, "CoreURL (debug)        : " + StringUtils.getOptString(CORE_DEBUG_URL, "null"));
        Log.v(TAG, "CoreURL (certificate)  : " + StringUtils.getOptString(certificateInfo.getAccessCoreUrl(), "null"));
        Log.v(TAG, "CoreURL (default)      : " + StringUtils.getOptString(CORE_DEFAULT_URL, "null"));
        Log.i(TAG, "CoreURL set            : " + _coreUrl);

        Log.v(TAG, "MediaURL (debug)       : " + StringUtils.getOptString(MEDIA_DEBUG_URL, "null"));
        Log.v(TAG, "MediaURL (certificate) : " + StringUtils.getOptString(certificateInfo.getAccessMediaUrl(), "null"));
        Log.v(TAG, "MediaURL (default)     : " + StringUtils.getOptString(defaultMediaUrl, "null"));
        Log.i(TAG, "MediaURL set           : " + _mediaUrl);

        Log.v(TAG, "KyashuURL (certificate): " + StringUtils.getOptString(certificateInfo.getKyashuMediaUrl(), "null"));
        Log.v(TAG, "KyashuURL (default)    : " + StringUtils.getOptString(KYASHU_DEFAULT_URL, "null"));
        Log.i(TAG, "KyashuURL set          : " + _kyashuUrl);

        // The portal URL is taken from the certificate as is, with no override or default.
        _portalUrl = certificateInfo.getAccessPortalUrl();
        // The search URL has a system-property override but no built-in default.
        _searchUrl = StringUtils.firstNonNullOrEmpty(SEARCH_DEBUG_URL, certificateInfo.getAccessSearchUrl());
    }

    // ===========================================================
    // Getters / Setters
    // ===========================================================
    public String getAccessMode()
    {
        return _accessMode;
    }

    public List<ApplicationDetailsInfo> getApplicationDetailInfo()
    {
        return _applicationDetailInfo;
    }

    public String getApplicationKey()
    {
        return _applicationKey;
    }

    public String getCoreUrl()
    {
        return _coreUrl;
    }

    public String getKyashuUrl()
    {
        return _kyashuUrl;
    }

    public String getMediaUrl()
    {
        return _mediaUrl;
    }

    public PortalType getPortal()
    {
        return _portal;
    }

    public String getPortalUrl()
    {
        return _portalUrl;
    }

    public String getSearchUrl()
    {
        return _searchUrl;
    }

    public String getServerKey()
    {
        return _serverKey;
    }
}
