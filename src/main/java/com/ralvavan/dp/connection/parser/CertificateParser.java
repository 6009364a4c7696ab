/*
 * Builds one CertificateInfo from a certificate XML document by acting as a SAX handler:
 * parseDocument opens the file (or takes a stream) and starts a namespace-aware parser that calls
 * startElement, characters and endElement on this object. A set of boolean flags records which
 * container elements are currently open, so a tag is only acted on when all its expected ancestors
 * are open. Text is gathered into a shared StringBuilder, which recognised start tags clear and
 * recognised end tags read and then clear. Application details, licences and assets are created
 * when their start tags open, filled by child end tags, and handed to their parent when they
 * close. getCertificateInfo returns the filled object after parsing.
 */
package com.ralvavan.dp.connection.parser;

import android.util.Log;

import com.ralvavan.dp.connection.model.certificate.ApplicationDetailsInfo;
import com.ralvavan.dp.connection.model.certificate.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.model.certificate.AssetInfo;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CertificateParser extends DefaultHandler
{

  private static String LOG_TAG = "CertificateParser";
  /**
   * Only read by the no-argument parseDocument(), which opens this path as a file.
   */
  private String _filePath;
  /**
   * One instance for the parser's whole life; a second parse on the same parser writes into it
   * again instead of starting over.
   */
  private CertificateInfo _certificateInfo;
  /**
   * Set at the applicationDetails start tag, filled by bundleId, name, iconUrl, licence and asset
   * end tags, then passed to _certificateInfo and set to null at its end tag.
   */
  private ApplicationDetailsInfo _currentApplicationDetailsInfo;
  /**
   * Exists only between an appLicense start and end tag; at the end tag it is added to the current
   * application details.
   */
  private ApplicationLicenceInfo _currentApplicationLicenceInfo;
  /**
   * Exists only between an asset start and end tag; at the end tag it is added to the current
   * application details.
   */
  private AssetInfo _currentAssetInfo;

  // FLAGS
  private StringBuilder _currentValueBuilder;
  /**
   * Each flag is true only between the start and end tag of its element. Later branches require
   * all enclosing flags, so an element seen outside its expected parent matches no branch and is
   * ignored.
   */
  private boolean _isRootParsing;
  private boolean _isAccessParsing;
  private boolean _isApplicationDetailsParsing;
  private boolean _isApplicationLicencesParsing;
  private boolean _isApplicationLicenceParsing;
  private boolean _isAssetsParsing;
  private boolean _isAssetParsing;

  /**
   * Leaves _filePath null, so parseDocument(InputStream) is the one to call on such an instance.
   */
  public CertificateParser()
  {
    this(null);
  }

  public CertificateParser(final String filePath)
  {
    super();
    _filePath = filePath;
    _certificateInfo = new CertificateInfo();
    _currentValueBuilder = new StringBuilder();
    _isRootParsing = false;
    _isAccessParsing = false;
    _isApplicationDetailsParsing = false;
    _isApplicationLicencesParsing = false;
    _isApplicationLicenceParsing = false;
    _isAssetsParsing = false;
    _isAssetParsing = false;
  }

  /**
   * SAX may deliver one element's text in several chunks. Appending them here lets endElement read
   * the whole text at once.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    super.characters(ch, start, length);
    _currentValueBuilder.append(ch, start, length);
  }

  /**
   * Just returns the an empty object
   * 
   * @return an empty {@link CertificateInfo}
   */
  public CertificateInfo createEmptyCertificateInfo()
  {
    // Returns a new object on each call, separate from the one that parsing fills and
    // getCertificateInfo returns.
    return new CertificateInfo();
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    super.endElement(uri, localName, qName);

    // Taken before any branch, so every setter below gets the full text gathered since the last
    // recognised start tag.
    final String value = _currentValueBuilder.toString();

    final String ROOT_TAG = "root";
    final String PORTAL_TAG = "portal";
    final String ACCESS_TAG = "access";
    final String ACCESS_MODE_TAG = "mode";
    final String ACCESS_CORE_URL_TAG = "coreUrl";
    final String ACCESS_KYASHU_MEDIA_URL_TAG = "kyashuUrl";
    final String ACCESS_MEDIA_URL_TAG = "mediaUrl";
    final String ACCESS_PORTAL_URL_TAG = "portalUrl";
    final String ACCESS_SEARCH_URL_TAG = "searchUrl";
    final String SERVER_KEY_TAG = "serverKey";
    final String APP_KEY_TAG = "applicationKey";
    final String APPLICATION_DETAILS_TAG = "applicationDetails";
    final String BUNDLE_ID_TAG = "bundleId";
    final String NAME_TAG = "name";
    final String ICON_URL_TAG = "iconUrl";
    final String APP_LICENCES_TAG = "appLicenses";
    final String APP_LICENCE_TAG = "appLicense";
    final String LICENCE_SKU_TAG = "sku";
    final String LICENCE_START_DATE_TAG = "startDate";
    final String ASSETS_TAG = "assets";
    final String ASSET_TAG = "asset";
    final String ASSET_SKU_TAG = "sku";
    final String ASSET_EXPIRATION_DATE_TAG = "expirationDate";

    // Check if it's the end of the root tag
    if (localName.equals(ROOT_TAG))
    {
      // Clearing the root flag makes every later tag fail its branch conditions, so content after
      // the root closes is ignored.
      _isRootParsing = false;
    }

    // PORTAL TAG
    else if (localName.equals(PORTAL_TAG) && _isRootParsing)
    {
      _certificateInfo.setPortal(_currentValueBuilder.toString());
    }

    // ACCESS TAG
    else if (localName.equals(ACCESS_TAG) && _isRootParsing)
    {
      // Once access closes, mode, coreUrl and the other URL tags no longer match until a new
      // access element opens.
      _isAccessParsing = false;
    }
    else if (localName.equals(ACCESS_MODE_TAG) && _isRootParsing && _isAccessParsing)
    {
      _certificateInfo.setAccessMode(value);
    }
    else if (localName.equals(ACCESS_CORE_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
      _certificateInfo.setAccessCoreUrl(value);
    }
    else if (localName.equals(ACCESS_KYASHU_MEDIA_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
      _certificateInfo.setKyashuMediaUrl(value);
    }
    else if (localName.equals(ACCESS_MEDIA_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
      _certificateInfo.setAccessMediaUrl(value);
    }
    else if (localName.equals(ACCESS_PORTAL_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
      _certificateInfo.setAccessPortalUrl(value);
    }
    else if (localName.equals(ACCESS_SEARCH_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
      _certificateInfo.setAccessSearchUrl(value);
    }

    // SERVER KEY TAG
    else if (localName.equals(SERVER_KEY_TAG) && _isRootParsing)
    {
      _certificateInfo.setServerKey(value);
    }

    // APP KEY TAG
    else if (localName.equals(APP_KEY_TAG) && _isRootParsing)
    {
      _certificateInfo.setApplicationKey(value);
    }

    // APPLICATION DETAILS TAG
    else if (localName.equals(APPLICATION_DETAILS_TAG) && _isRootParsing)
    {
      _isApplicationDetailsParsing = false;
      // The details object built since the matching start tag is handed over whole. Nulling it
      // means a stray child tag cannot change it afterwards, since its branch also needs the
      // details flag.
      _certificateInfo.addApplicationDetailInfo(_currentApplicationDetailsInfo);
      _currentApplicationDetailsInfo = null;
    }
    else if (localName.equals(BUNDLE_ID_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      _currentApplicationDetailsInfo.setBundleId(value);
    }
    else if (localName.equals(NAME_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      _currentApplicationDetailsInfo.setName(value);
    }
    else if (localName.equals(ICON_URL_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      _currentApplicationDetailsInfo.setIconUrl(value);
    }

    // APPLICATION LICENCES TAG
    else if (localName.equals(APP_LICENCES_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      // Only the flag is cleared; each licence was already added when its own appLicense closed.
      _isApplicationLicencesParsing = false;
    }

    // APPLICATION LICENCE TAG
    else if (localName.equals(APP_LICENCE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing)
    {
      _isApplicationLicenceParsing = false;
      // A licence is only accepted while appLicenses is open inside applicationDetails.
      _currentApplicationDetailsInfo.addApplicationLicencesInfo(_currentApplicationLicenceInfo);
      _currentApplicationLicenceInfo = null;
    }
    else if (localName.equals(LICENCE_SKU_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing
        && _isApplicationLicenceParsing)
    {
      // Both licences and assets use the tag name sku. This branch is checked first and takes a
      // sku whenever an appLicense is open; otherwise the tag falls through to the asset branch
      // further down.
      _currentApplicationLicenceInfo.setSku(value);
    }
    else if ((localName.equals(LICENCE_START_DATE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing)
        || (localName.equals(LICENCE_START_DATE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing))
    {
      // Both sides of the condition are the same test, so startDate is only taken inside an open
      // appLicense.
      _currentApplicationLicenceInfo.setStartDate(value);
    }

    // ASSETS TAG
    else if (localName.equals(ASSETS_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      // As with appLicenses, each asset was already stored when it closed; only the flag is reset
      // here.
      _isAssetsParsing = false;
    }

    // ASSET TAG
    else if (localName.equals(ASSET_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isAssetsParsing)
    {
      _isAssetParsing = false;
      // The finished asset goes to the application details that are still open. Licences and
      // assets of one application end up on the same details object.
      _currentApplicationDetailsInfo.addAssetsInfo(_currentAssetInfo);
      _currentAssetInfo = null;
    }
    else if (localName.equals(ASSET_SKU_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isAssetsParsing && _isAssetParsing)
    {
      // Reached only for a sku inside an asset when no appLicense is open at the same time.
      _currentAssetInfo.setSku(value);
    }
    else if (localName.equals(ASSET_EXPIRATION_DATE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isAssetsParsing && _isAssetParsing)
    {
      _currentAssetInfo.setExpirationDate(value);
    }
    else
    {
      // Unrecognised or misplaced end tags leave the builder as it is. For example, in
      // <foo>x</foo><serverKey>k</serverKey> the text "x" stays in the builder until the serverKey
      // start tag clears it.
      return;
    }
    // Clearing after each recognised end tag stops the text of one field from leaking into the
    // next field's value.
    _currentValueBuilder.setLength(0);
  }

  public CertificateInfo getCertificateInfo()
  {
    return _certificateInfo;
  }

  public void parseDocument()
  {
    try
    {
      // A missing file is logged and parsing is skipped, so getCertificateInfo then returns the
      // object as it was before the call.
      parseDocument(new FileInputStream(_filePath));
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      Log.e(LOG_TAG, "FileNotFoundException :" + _filePath);
    }
  }

  public void parseDocument(final InputStream inputStream)
  {
    // get a factory
    final SAXParserFactory spf = SAXParserFactory.newInstance();
    // the handler reads localName, which only a namespace-aware parser fills
    spf.setNamespaceAware(true);
    try
    {
      // refuse external entities where the parser supports it
      try
      {
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (Exception e)
      {
        // feature not supported by this parser
      }

      // get a new instance of parser
      final SAXParser sp = spf.newSAXParser();

      // parse the file and also register this class for call backs
      final InputStream is = inputStream;
      // Blocks until the whole stream is read; all results come through the callbacks of this
      // handler.
      sp.parse(is, this);
    }
    catch (Exception e)
    {
      // Every parse failure is only logged, not rethrown. Values and objects stored before the
      // failure stay in _certificateInfo, and a half-built licence, asset or details object stays
      // unattached.
      Log.e(LOG_TAG, "Parse error :" + e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
  {
    super.startElement(uri, localName, qName, attributes);

    final String ROOT_TAG = "root";
    final String PORTAL_TAG = "portal";
    final String ACCESS_TAG = "access";
    final String ACCESS_MODE_TAG = "mode";
    final String ACCESS_CORE_URL_TAG = "coreUrl";
    final String ACCESS_KYASHU_MEDIA_URL_TAG = "kyashuUrl";
    final String ACCESS_MEDIA_URL_TAG = "mediaUrl";
    final String ACCESS_PORTAL_URL_TAG = "portalUrl";
    final String ACCESS_SEARCH_URL_TAG = "searchUrl";
    final String SERVER_KEY_TAG = "serverKey";
    final String APP_KEY_TAG = "applicationKey";
    final String APPLICATION_DETAILS_TAG = "applicationDetails";
    final String BUNDLE_ID_TAG = "bundleId";
    final String NAME_TAG = "name";
    final String ICON_URL_TAG = "iconUrl";
    final String APP_LICENCES_TAG = "appLicenses";
    final String APP_LICENCE_TAG = "appLicense";
    final String LICENCE_SKU_TAG = "sku";
    final String LICENCE_START_DATE_TAG = "startDate";
    final String ASSETS_TAG = "assets";
    final String ASSET_TAG = "asset";
    final String ASSET_SKU_TAG = "sku";
    final String ASSET_EXPIRATION_DATE_TAG = "expirationDate";

    // Check if it's the root tag
    if (localName.equals(ROOT_TAG))
    {
      // Nothing below root is recognised until this flag is set.
      _isRootParsing = true;
    }

    // PORTAL TAG
    else if (localName.equals(PORTAL_TAG) && _isRootParsing)
    {
    }

    // ACCESS TAG
    else if (localName.equals(ACCESS_TAG) && _isRootParsing)
    {
      _isAccessParsing = true;
    }
    else if (localName.equals(ACCESS_MODE_TAG) && _isRootParsing && _isAccessParsing)
    {
    }
    else if (localName.equals(ACCESS_CORE_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
    }
    else if (localName.equals(ACCESS_KYASHU_MEDIA_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
    }
    else if (localName.equals(ACCESS_MEDIA_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
    }
    else if (localName.equals(ACCESS_PORTAL_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
    }
    else if (localName.equals(ACCESS_SEARCH_URL_TAG) && _isRootParsing && _isAccessParsing)
    {
    }

    // SERVER KEY TAG
    else if (localName.equals(SERVER_KEY_TAG) && _isRootParsing)
    {
    }

    // APP KEY TAG
    else if (localName.equals(APP_KEY_TAG) && _isRootParsing)
    {
    }

    // APPLICATION DETAILS TAG
    else if (localName.equals(APPLICATION_DETAILS_TAG) && _isRootParsing)
    {
      // A new details object for each applicationDetails element. If one opened before the
      // previous one closed, the earlier object would be replaced and never stored.
      _isApplicationDetailsParsing = true;
      _currentApplicationDetailsInfo = new ApplicationDetailsInfo();
    }
    else if (localName.equals(BUNDLE_ID_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
    }
    else if (localName.equals(NAME_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
    }
    else if (localName.equals(ICON_URL_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
    }

    // APPLICATION LICENCES TAG
    else if (localName.equals(APP_LICENCES_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      _isApplicationLicencesParsing = true;
    }

    // APPLICATION LICENCE TAG
    else if (localName.equals(APP_LICENCE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing)
    {
      // Created here so the sku and startDate end tags that follow have an object to fill.
      _isApplicationLicenceParsing = true;
      _currentApplicationLicenceInfo = new ApplicationLicenceInfo();
    }
    else if (localName.equals(LICENCE_SKU_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing)
    {
    }
    else if ((localName.equals(LICENCE_START_DATE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing)
        || (localName.equals(LICENCE_START_DATE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing))
    {
    }

    // ASSETS TAG
    else if (localName.equals(ASSETS_TAG) && _isRootParsing && _isApplicationDetailsParsing)
    {
      _isAssetsParsing = true;
    }

    // ASSET TAG
    else if (localName.equals(ASSET_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isAssetsParsing)
    {
      // Created here so the sku and expirationDate end tags that follow have an object to fill.
      _isAssetParsing = true;
      _currentAssetInfo = new AssetInfo();
    }
    else if (localName.equals(ASSET_SKU_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isAssetsParsing && _isAssetParsing)
    {
    }
    else if (localName.equals(ASSET_EXPIRATION_DATE_TAG) && _isRootParsing && _isApplicationDetailsParsing && _isAssetsParsing && _isAssetParsing)
    {
    }
    else
    {
      // Unknown tags do not clear the builder, so their text is joined with whatever comes next
      // until a recognised tag clears it.
      return;
    }
    // Clearing at each recognised start tag drops the whitespace between elements. After this, the
    // builder holds only this element's own text when its end tag arrives.
    _currentValueBuilder.setLength(0);
  }

}
