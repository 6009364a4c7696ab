/*
 * Keeps the app's locale within a configured set of languages. The authorized locales and a
 * default locale are set directly, from language strings, or from an XML resource parsed in the
 * background with ApplicationConfigurationDocumentHandler; each loadConfiguration path then calls
 * applyApprovedLanguage, which switches the resources' configuration to the default locale when
 * the current one is not authorized. An empty authorized list means every language is allowed, and
 * the fields start as English and an empty list, so nothing changes until a configuration is
 * loaded.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.LocaleUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LanguagesManager {

    private final String DEBUG_TAG = getClass().getName();

    private Context _context;
    private List<Locale> _authorizedLocales;
    private Locale _defaultLocale;

    public LanguagesManager(Context context) {
        _context = context;
        _defaultLocale = Locale.ENGLISH;
        _authorizedLocales = new ArrayList<>();
    }

    /**
     * The empty list is the no-restriction case; setAuthorizedLanguages also produces it when none
     * of the given strings converts.
     */
    private boolean isAllLanguagesAuthorized() {
        return _authorizedLocales.isEmpty();
    }

    /**
     * Matches on the language code only, so an authorized fr_CA also allows fr_FR or plain fr; the
     * loop stops at the first match.
     */
    private boolean isLanguageAuthorized(Locale locale) {

        boolean isLanguageAuthorized = isAllLanguagesAuthorized();

        if(!isAllLanguagesAuthorized()) {

            Iterator<Locale> localeAuthorizedIter = _authorizedLocales.iterator();
            while(!isLanguageAuthorized && localeAuthorizedIter.hasNext()) {
                Locale localeAuthorized = localeAuthorizedIter.next();
                if(localeAuthorized.getLanguage().equals(locale.getLanguage())) {
                    isLanguageAuthorized=true;
                }
            }
        }

        return isLanguageAuthorized;
    }

    /**
     * With authorized [en, fr], a current locale of de_DE is replaced by the default locale, while
     * fr_BE is left as it is.
     */
    public void applyApprovedLanguage() {

        Locale currentLocale =  _context.getResources().getConfiguration().locale;
        if(!isLanguageAuthorized(currentLocale)) {

            Configuration config = _context.getResources().getConfiguration();
            currentLocale = _defaultLocale;
            config.locale = currentLocale;
            // Both the locale field and setLocale are written, and updateConfiguration makes the
            // change visible through this context's resources.
            config.setLocale(currentLocale);
            _context.getResources().updateConfiguration(config, _context.getResources().getDisplayMetrics());
        }
    }

    public void loadConfiguration(String defaultLanguage, List<String> languagesAuthorized) {
        setDefaultLanguage(defaultLanguage);
        setAuthorizedLanguages(languagesAuthorized);
        applyApprovedLanguage();
    }

    public void loadConfiguration(Locale defaultLocale, List<Locale> locales) {
        setDefaultLocale(defaultLocale);
        setAuthorizedLocales(locales);
        applyApprovedLanguage();
    }

    public void loadConfigurationFromFile(String inputFileName) {
        loadConfigurationFromFile(inputFileName, null);
    }

    /**
     * Returns at once; the file is parsed on a background thread, the result applied on the main
     * thread, and then the listener, if any, is called.
     */
    public void loadConfigurationFromFile(String inputFileName, LanguagesInitializationListener languagesInitializationListener) {
        final ParseSettingsXmlTask parseSettingsXmlTask = new ParseSettingsXmlTask();
        parseSettingsXmlTask.setLanguagesInitializationListener(languagesInitializationListener);
        parseSettingsXmlTask.execute(inputFileName);
    }

    /**
     * Inner class so it can use the manager's context and loadConfiguration; the parsed handler is
     * the only state passed from doInBackground to onPostExecute.
     */
    private class ParseSettingsXmlTask extends AsyncTask<String, Void, Void> {

        private LanguagesInitializationListener _languagesInitializationListener = null;
        private ApplicationConfigurationDocumentHandler _parsedDocumentHandler = null;

        public void setLanguagesInitializationListener(LanguagesInitializationListener languagesInitializationListener) {
            _languagesInitializationListener = languagesInitializationListener;
        }

        private void performLanguagesInitialized() {
            if(_languagesInitializationListener != null) {
                _languagesInitializationListener.onLanguagesInitialized();
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            String inputFileName = "";
            if (params.length > 0) {
                inputFileName = params[0];
            }

            InputStream iStream = ResourceUtils.getInputStream(_context, getClass(), inputFileName);

            if(iStream == null) {
                // A missing resource leaves the current configuration untouched; the listener is
                // still notified in onPostExecute.
                Log.d(DEBUG_TAG, "No default locale set");
            } else {

                ApplicationConfigurationDocumentHandler applicationConfigurationDocumentHandler = new ApplicationConfigurationDocumentHandler();

                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    xr.setContentHandler(applicationConfigurationDocumentHandler);
                    xr.parse(new InputSource(iStream));

                } catch (ParserConfigurationException e) {
                    // Parse errors are only printed; the isParsingFinished check below then
                    // decides whether anything is applied.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                // The configuration is applied only after a complete parse, so a partial document
                // never replaces the current settings. It is applied later on the main thread.
                if(applicationConfigurationDocumentHandler.isParsingFinished()) {
                    _parsedDocumentHandler = applicationConfigurationDocumentHandler;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(_parsedDocumentHandler != null) {
                loadConfiguration(_parsedDocumentHandler.getLanguageDefault(), _parsedDocumentHandler.getLanguagesAuthorized());
            }
            // Called in every case, including a missing or unparsable file, so the listener learns
            // only that loading has ended.
            performLanguagesInitialized();
        }
    }

    /**
     * Converts each string with commons-lang LocaleUtils, such as en or fr_FR; strings it rejects
     * are printed and skipped, so [en, fr_FR, x] yields [en, fr_FR].
     */
    public void setAuthorizedLanguages(List<String> languagesAuthorized) {

        List<Locale> localesAuthorized = new ArrayList<>();

        for (String authorizedLanguage : languagesAuthorized) {

            try {
                Locale authorizedLocale = LocaleUtils.toLocale(authorizedLanguage);
                if(authorizedLocale != null) {
                    localesAuthorized.add(authorizedLocale);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setAuthorizedLocales(localesAuthorized);
    }

    /**
     * Replaces the previous set rather than adding to it; passing an empty list lifts all
     * restrictions.
     */
    public void setAuthorizedLocales(List<Locale> locales) {
        _authorizedLocales.clear();
        _authorizedLocales.addAll(locales);
    }

    /**
     * A string LocaleUtils cannot parse leaves defaultLocale null, which setDefaultLocale turns
     * into English.
     */
    public void setDefaultLanguage(String defaultLanguage) {

        Locale defaultLocale=null;
        try {
            defaultLocale = LocaleUtils.toLocale(defaultLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setDefaultLocale(defaultLocale);
    }

    /**
     * Null falls back to English, so together with the constructor _defaultLocale is never null.
     */
    public void setDefaultLocale(Locale defaultLocale) {
        _defaultLocale = defaultLocale;
        if(defaultLocale==null) {
            _defaultLocale = Locale.ENGLISH;
        }
    }

    /**
     * Fired on the main thread once a loadConfigurationFromFile call has finished, whether or not
     * a configuration was applied.
     */
    public interface LanguagesInitializationListener {
        void onLanguagesInitialized();
    }
}
