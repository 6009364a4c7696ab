/*
 * Typed accessors over the app-private preferences file "Prefs", built on the AndroidAnnotations
 * helper classes. Each getter returns a field bound to one key and to the default used when that
 * key is absent. getEditor wraps the same SharedPreferences, so several keys can be chained and
 * written together. Keys and defaults match those declared in Prefs.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AppPrefs extends SharedPreferencesHelper {
    public AppPrefs(Context context) {
        // The file name is fixed and MODE_PRIVATE limits access to this app, so every AppPrefs
        // instance reads and writes one shared store.
        super(context.getSharedPreferences("Prefs",
                Context.MODE_PRIVATE));
    }

    /**
     * Writes go through this editor, which covers five keys; recentIssues and lastSmsRequestTime
     * have getters here but no setter on it.
     */
    public static final class Editor extends EditorHelper<Editor> {
        Editor(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Editor> appInitedPref() {
            return booleanField("appInited");
        }

        public LongPrefEditorField<Editor> lastCheckUpdatedIssueTimePref() {
            return longField("lastCheckUpdatedIssueTime");
        }

        public StringPrefEditorField<Editor> storeModelCategoryListPref() {
            return stringField("storeModelCategoryList");
        }

        public StringPrefEditorField<Editor> tokenPref() {
            return stringField("token");
        }

        public StringPrefEditorField<Editor> userIdPref() {
            return stringField("userId");
        }
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField getAppInited() {
        return booleanField("appInited", false);
    }

    public StringPrefField getRecentIssues() {
        return stringField("recentIssues", "[]");
    }

    public StringPrefField getStoreModelCategoryList() {
        return stringField("storeModelCategoryList", "[]");
    }

    public LongPrefField getLastCheckUpdatedIssueTime() {
        return longField("lastCheckUpdatedIssueTime", (long) 0);
    }

    public LongPrefField getLastSmsRequestTime() {
        return longField("lastSmsRequestTime", (long) 0);
    }

    public StringPrefField getUserId() {
        return stringField("userId", "");
    }

    public StringPrefField getToken() {
        return stringField("token", "");
    }

    /**
     * A new Editor on each call; chained changes are stored only once that editor is applied.
     */
    public Editor getEditor() {
        return new Editor(getSharedPreferences());
    }
}
