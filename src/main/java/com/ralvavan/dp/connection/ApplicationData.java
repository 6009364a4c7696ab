/*
 * Holds application settings derived from one metadata JSON string, plus identity provider data,
 * all kept in the private "AccountPref" SharedPreferences file. The constructor calls load, which
 * reads the stored metadata and rebuilds the cached social sharing data, session data, library
 * mode and indexation mode from it. setMetadata rebuilds the same cached objects and also account
 * extra info from a new string. save writes the metadata, the identity provider JSON and the
 * session start time back to the file. Annotation and education data are not cached; each getter
 * builds them again from the current metadata.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.annotation.model.AnnotationDataFactory;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.EducationDataFactory;
import com.ralvavan.dp.connection.model.AccountExtraInfo;
import com.ralvavan.dp.connection.model.IdentityProviderData;
import com.ralvavan.dp.connection.model.SessionData;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains application data built from the stored application metadata
 */
public class ApplicationData {

    /**
     * The SharedPreferences file name
     */
    private static final String ACCOUNT_PREF = "AccountPref";

    /**
     * The string for the Application metadata
     */
    private static final String APPLICATION_METADATA_KEY = "ApplicationSettingsMetaData";

    /**
     * The string for the Application identity provider
     */
    private static final String APPLICATION_IDENTITY_PROVIDER_KEY = "ApplicationIdentityProvider";

    /**
     * The string for the Application session start time
     */
    private static final String APPLICATION_SESSION_START_TIME_KEY = "ApplicationSessionStartTimeKey";

    /**
     * library mode key
     */
    private static final String APPLICATION_LIBRARY_MODE_KEY = "libraryMode";

    /**
     * indexation mode key
     */
    private static final String APPLICATION_INDEXATION_MODE_KEY = "indexationMode";

    private static final String TAG = "ApplicationData";

    /**
     * Library mode retrieved from application metadata
     *
     * {@link LibraryMode#Default} as default
     */
    public enum LibraryMode {

        Default("default"),
        FullSync("fullSync");

        private String _key;

        LibraryMode(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }

        /**
         * Matches the key without regard to case, so "FULLSYNC" gives FullSync. An unknown key
         * gives Default, and so does null, because equalsIgnoreCase(null) returns false.
         */
        public static LibraryMode fromKey(String key) {
            for(LibraryMode mode : LibraryMode.values()) {
                if(mode.getKey().equalsIgnoreCase(key)) {
                    return mode;
                }
            }

            return LibraryMode.Default;
        }

        /**
         * Falls back to Default when the metadata is empty, is the literal text "null", is
         * malformed JSON (the JSONException is logged), has no "libraryMode" entry, or has an
         * empty value. For example, {"libraryMode":"fullsync"} gives FullSync, and
         * {"libraryMode":"other"} gives Default through fromKey.
         */
        public static LibraryMode parse(final String metadata) {
            if(!TextUtils.isEmpty(metadata) && ! metadata.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(metadata);

                    if(jsonObject.has(APPLICATION_LIBRARY_MODE_KEY)) {
                        String modeString = jsonObject.getString(APPLICATION_LIBRARY_MODE_KEY);
                        if(!TextUtils.isEmpty(modeString)) {
                            return LibraryMode.fromKey(modeString);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error while parsing library mode", e);
                }
            }

            return LibraryMode.Default;
        }
    }

    public enum IndexationMode {

        none("NONE"),
        metadata("METADATA"),
        full("FULL");

        private String _key;

        IndexationMode(String key) {
            _key = key;
        }

        /**
         * Matches the key without regard to case, so "Metadata" gives metadata. An unknown key or
         * a null key gives none.
         */
        public static IndexationMode fromKey(String key) {
            for(IndexationMode mode : IndexationMode.values()) {
                if(mode._key.equalsIgnoreCase(key)) {
                    return mode;
                }
            }

            return IndexationMode.none;
        }

        /**
         * Follows the same fallback rules as LibraryMode.parse but reads "indexationMode" and
         * returns none by default. It is private, so load and setMetadata are its only callers in
         * this class.
         */
        private static IndexationMode parse(final String metadata) {
            if(!TextUtils.isEmpty(metadata) && ! metadata.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(metadata);

                    if(jsonObject.has(APPLICATION_INDEXATION_MODE_KEY)) {
                        String modeString = jsonObject.getString(APPLICATION_INDEXATION_MODE_KEY);
                        if(!TextUtils.isEmpty(modeString)) {
                            return IndexationMode.fromKey(modeString);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error while parsing indexation mode", e);
                }
            }

            return IndexationMode.none;
        }
    }


    /**
     * Raw application metadata JSON that every derived field is built from. After load it is ""
     * when nothing has been stored.
     */
    private String _metadata = null;


    private AccountExtraInfo _accountExtraInfo;
    private SocialSharingData _socialSharingData;
    private String _deeplinkUrl;
    private SessionData _sessionData;
    private IdentityProviderData _identityProviderData;
    /**
     * Serialized form of _identityProviderData, kept so that save can write it as it is. An empty
     * string means no provider data is stored.
     */
    private String _identityProviderDataJson;
    private LibraryMode _libraryMode;
    private IndexationMode _indexationMode;

    /**
     * Used to open the SharedPreferences file and passed to SessionData when the start time is
     * set.
     */
    private Context _context;

    /**
     * Create an ApplicationData object and load the stored data
     */
    ApplicationData(final Context context) {
        _context = context;
        load();
    }

    /**
     * Get extra information related to an account
     */
    public AccountExtraInfo getAccountExtraInfo() {
        return _accountExtraInfo;
    }

    /**
     * Get AnnotationData of the application
     *
     * @return the {@link com.ralvavan.dp.connection.annotation.model.AnnotationData} of the application
     */
    public AnnotationData getAnnotationData() {
        // Builds a new AnnotationData from the current metadata on every call, so the result
        // reflects the latest setMetadata.
        AnnotationData annotationData = AnnotationDataFactory.createAnnotationData(_metadata);
        return annotationData;
    }

    /**
     * Get the deeplink url
     */
    public String getDeeplinkUrl() { return  _deeplinkUrl; }

    /**
     * Get EducationData of the application
     *
     * @return the {@link com.ralvavan.dp.connection.education.model.EducationData} of the application
     */
    public EducationData getEducationData(){
        return EducationDataFactory.createEducationData(_metadata);
    }

    /**
     * Return the identity provider data for this application
     *
     * @return {@link com.ralvavan.dp.connection.model.IdentityProviderData}
     */
    public IdentityProviderData getIdentityProviderData() {
        return _identityProviderData;
    }

    /**
     * Return the indexation mode used by the application
     *
     * @return {@link com.ralvavan.dp.connection.ApplicationData.IndexationMode}
     */
    public IndexationMode getIndexationMode() {
        return _indexationMode;
    }

    /**
     * Return the library mode used by the application
     *
     * @return {@link com.ralvavan.dp.connection.ApplicationData.LibraryMode}
     */
    public LibraryMode getLibraryMode() {
        return _libraryMode;
    }

    /**
     * Get session data of the application
     */
    public SessionData getSessionData() { return _sessionData; }

    /**
     * Get SocialSharingData of the application
     *
     * @return the {@link com.ralvavan.dp.connection.model.SocialSharingData} of the application
     */
    public SocialSharingData getSocialSharingData() {
        return _socialSharingData;
    }

    /**
     * Mode 0 opens the file as MODE_PRIVATE. The stored start time is applied only after
     * SessionData has been rebuilt, because the new object replaces the previous one. When no
     * start time is stored, 0 is used.
     */
    void load() {
        SharedPreferences sharedPref = _context.getSharedPreferences(ACCOUNT_PREF, 0);
        _metadata = sharedPref.getString(APPLICATION_METADATA_KEY, "");
        _socialSharingData = new SocialSharingData(_metadata);
        _sessionData = new SessionData(_metadata);
        long sessionStartTime = sharedPref.getLong(APPLICATION_SESSION_START_TIME_KEY, 0);
        _sessionData.setStartTime(sessionStartTime, _context);
        _libraryMode = LibraryMode.parse(_metadata);
        _indexationMode = IndexationMode.parse(_metadata);

        // When the stored JSON is empty, _identityProviderData is left as it was, which is null on
        // the first load from the constructor.
        Gson gson = new Gson();
        _identityProviderDataJson = sharedPref.getString(APPLICATION_IDENTITY_PROVIDER_KEY, "");
        if (!_identityProviderDataJson.isEmpty()) {
            _identityProviderData = gson.fromJson(_identityProviderDataJson, IdentityProviderData.class);
        }
    }

    /**
     * commit writes synchronously, and its boolean result is not checked. The session start time
     * is read from _sessionData, so that field must be set first; load does this in the
     * constructor.
     */
    void save() {
        SharedPreferences sharedPref = _context.getSharedPreferences(ACCOUNT_PREF, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(APPLICATION_METADATA_KEY, _metadata);
        editor.putString(APPLICATION_IDENTITY_PROVIDER_KEY, _identityProviderDataJson);
        editor.putLong(APPLICATION_SESSION_START_TIME_KEY, _sessionData.getStartTime());
        editor.commit();
    }

    /**
     * Set extra information of the application account
     */
    public void setAccountExtraInfo(AccountExtraInfo accountExtraInfo) {
        _accountExtraInfo = accountExtraInfo;
    }

    /**
     * Set the deeplink url
     */
    public void setDeeplinkUrl(final String deeplinkUrl) {
        _deeplinkUrl = deeplinkUrl;
    }

    /**
     * Keeps the JSON copy in step with the object so that a later save persists it. Nothing is
     * written to storage until save is called.
     */
    void setIdentityProviderData(IdentityProviderData data) {
        _identityProviderData = data;
        Gson gson = new Gson();
        _identityProviderDataJson = gson.toJson(_identityProviderData);
    }

    /**
     * Keeps the new metadata and its derived objects in memory only until save is called. Unlike
     * load, it does not reapply the stored session start time to the new SessionData.
     */
    void setMetadata(final String metaData) {
        _metadata = metaData;
        _socialSharingData = new SocialSharingData(metaData);
        _sessionData = new SessionData(_metadata);
        _accountExtraInfo = new AccountExtraInfo(_metadata);
        _libraryMode = LibraryMode.parse(_metadata);
        _indexationMode = IndexationMode.parse(_metadata);
    }

}
