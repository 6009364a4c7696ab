/*
 * Holds one application's bundle id, name and icon URL, along with lists of licence and asset
 * entries, all kept as Base64 text until decode() is called. decode() replaces each of the three
 * strings with its decoded text. It then calls decode() on every ApplicationLicenceInfo and
 * AssetInfo in the lists, so one call converts the whole tree. CertificateInfo.decode() makes that
 * call for each application entry it holds.
 */
package com.ralvavan.dp.connection.model.certificate;

import android.util.Base64;

import com.ralvavan.dp.connection.utils.CertificateUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDetailsInfo
{
    // ===========================================================
    // Private Members
    // ===========================================================
    private String _bundleId;
    private String _name;
    private String _iconUrl;
    private List<ApplicationLicenceInfo> _applicationLicencesInfo;
    private List<AssetInfo> _assetsInfo;

    // ===========================================================
    // Constructors
    // ===========================================================
    public ApplicationDetailsInfo()
    {
        // Strings and lists start empty rather than null, so the getters and decode() can run on
        // an object whose setters were never called.
        _bundleId = "";
        _name = "";
        _iconUrl = "";
        _applicationLicencesInfo = new ArrayList<ApplicationLicenceInfo>();
        _assetsInfo = new ArrayList<AssetInfo>();
    }

    // ===========================================================
    // Statics Methods
    // ===========================================================
    private static String decodeString( String string )
    {
        // The Base64 text is turned into bytes, and CertificateUtils.stringWithData builds the
        // returned String from them; text that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return CertificateUtils.stringWithData(Base64.decode(string, Base64.NO_WRAP ));
    }

    // ===========================================================
    // Getters / Setters
    // ===========================================================
    public List<ApplicationLicenceInfo> getApplicationLicencesInfo()
    {
        // Returns the list held by this object, so entries the caller adds or removes are the ones
        // decode() later walks.
        return _applicationLicencesInfo;
    }

    public List<AssetInfo> getAssetsInfo()
    {
        return _assetsInfo;
    }

    public String getBundleId()
    {
        return _bundleId;
    }

    public String getIconUrl()
    {
        return _iconUrl;
    }

    public String getName()
    {
        return _name;
    }

    public void setBundleId( final String bundleId )
    {
        _bundleId = bundleId;
    }

    public void setIconUrl( final String iconUrl )
    {
        _iconUrl = iconUrl;
    }

    public void setName( final String value )
    {
        _name = value;
    }

    // ===========================================================
    // Public Methods
    // ===========================================================
    public void addApplicationLicencesInfo( ApplicationLicenceInfo applicationLicenceInfo )
    {
        // Appends without checking for duplicates; an entry added after decode() has run keeps its
        // encoded text.
        _applicationLicencesInfo.add( applicationLicenceInfo  );
    }

    public void addAssetsInfo( AssetInfo assetInfo  )
    {
        _assetsInfo.add( assetInfo );
    }

    public void decode()
    {
        // Each value is replaced in place, so decode() must run only once per object, since a
        // second call would try to decode text that is already decoded.
        _bundleId = decodeString( _bundleId );
        _iconUrl = decodeString( _iconUrl );
        _name = decodeString( _name );

        for (ApplicationLicenceInfo applicationLicenceInfo : _applicationLicencesInfo) {
            applicationLicenceInfo.decode();
        }
        for (AssetInfo assetInfo : _assetsInfo) {
            assetInfo.decode();
        }
    }
}
