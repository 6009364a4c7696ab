package com.ralvavan.dp.kioskwidgets.dal;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    protected static final String PREFS_NAME = "kioskPreferences";

    /**
     * Created lazily on the first call. Later calls ignore their context.
     */
    public static SettingsManager _instance;

    protected SettingsManager(Context context) {
        this.load(context);
    }

    /**
     * recupere l'instance unique
     *
     * @return l'instance unique
     */
    public static SettingsManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SettingsManager(context);
        }
        return _instance;
    }

    /**
     * Charge les réglages à partir des sharedPreferences
     */
    private void load(Context context) {
        // nop -> les preferences sont charges a la demande
    }

    /**
     * Sauvegarde les réglages à partir des sharedPreferences
     */
    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // No values are put before committing, so this writes no settings.
        editor.commit();
    }

    /**
     * @deprecated Use addIssueHash(context, issueHash, "", key)
     */
    @Deprecated
    public static void addIssueHash(final Context context, final String issueHash, final String key) {
        // "" as the type gives the same preference name as the hash alone, so entries written this
        // way stay readable through the three-argument getter.
        addIssueHash(context, issueHash, "", key);
    }

    /**
     * Stock en preference le key pour un mode de stockage d'un issue
     *
     * @param context
     * @param issueHash  hash de l'issue
     * @param typeIssues type d'issue
     * @param key        valeur a stocker
     */
    public static void addIssueHash(final Context context, final String issueHash, final String typeIssues, final String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The preference name is the two strings joined with no separator. For example, ("abc",
        // "pdf") gives "abcpdf", the same name as ("ab", "cpdf").
        String cle = issueHash + typeIssues;
        // key is the value that is stored; cle is the preference name it is stored under.
        editor.putString(cle, key);

        // Commit the edits!
        editor.commit();
    }

    /**
     * @deprecated Use getIssueHash(context, issueHash, "")
     */
    @Deprecated
    public static String getIssueHash(final Context context, final String issueHash) {
        return getIssueHash(context, issueHash, "");
    }

    /**
     * Recupere en preference le key pour un mode de stockage d'un issue
     *
     * @param context
     * @param issueHash  hash de l'issue
     * @param typeIssues type d'issue
     * @return key le hash deja stocke
     */
    public static String getIssueHash(final Context context, final String issueHash, final String typeIssues) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cle = issueHash + typeIssues;
        // Returns null when nothing was stored under this name.
        return settings.getString(cle, null);
    }

}
