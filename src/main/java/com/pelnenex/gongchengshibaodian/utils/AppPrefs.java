package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;
import android.content.SharedPreferences;

import d6.e_2;
import d6.f_2;
import d6.g_2;
import d6.i_2;
import d6.j_2;
import d6.k_2;

/**
 * Reads the same "Prefs" file as Prefs, so key names and defaults must match that interface.
 */
public final class AppPrefs extends i_2 {
    public AppPrefs(Context context) {
        super(context.getSharedPreferences("Prefs",
                Context.MODE_PRIVATE));
    }

    /**
     * Editors exist only for appInited, lastCheckUpdatedIssueTime, storeModelCategoryList, token
     * and userId.
     */
    public static final class Editor extends e_2<Editor> {
        Editor(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public d6.c_2<Editor> appInitedPref() {
            return b("appInited");
        }

        public f_2<Editor> lastCheckUpdatedIssueTimePref() {
            return e("lastCheckUpdatedIssueTime");
        }

        public j_2<Editor> storeModelCategoryListPref() {
            return f("storeModelCategoryList");
        }

        public j_2<Editor> tokenPref() {
            return f("token");
        }

        public j_2<Editor> userIdPref() {
            return f("userId");
        }
    }

    public d6.d_2 getAppInited() {
        return a("appInited", false);
    }

    public k_2 getRecentIssues() {
        return d("recentIssues", "[]");
    }

    public k_2 getStoreModelCategoryList() {
        return d("storeModelCategoryList", "[]");
    }

    public g_2 getLastCheckUpdatedIssueTime() {
        return c("lastCheckUpdatedIssueTime", (long) 0);
    }

    public g_2 getLastSmsRequestTime() {
        return c("lastSmsRequestTime", (long) 0);
    }

    public k_2 getUserId() {
        return d("userId", "");
    }

    public k_2 getToken() {
        return d("token", "");
    }

    /**
     * Each call returns a new Editor.
     */
    public Editor getEditor() {
        return new Editor(b());
    }
}
