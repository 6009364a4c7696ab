/*
 * Singleton bean holding app-wide session data: the login response, a per-issue bound flag, and a
 * static map of category info keyed by id. isBoundIssue answers from the flag map; on a miss with
 * a logged-in client it sends an isIssueBound request and returns false at once. setIssueBound
 * fills the flag map, and clearBoundStates empties it and posts an IssueBoundStateEvent.
 */
package com.pelnenex.gongchengshibaodian.ui.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.model.CategoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dto.IssueBoundResponse;
import dto.LoginResponse;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.EventBus;

import events.IssueBoundStateEvent;

@EBean(scope = EBean.Scope.Singleton)
public class MemoryCache {

    @Bean
    EBClient _client = null;

    /**
     * Static, so the map is shared by every instance, including AppMemoryCache, and EBCategory can
     * read it without holding an instance.
     */
    private static Map<String, CategoryInfo> _categoryInfoMap = new HashMap<>();

    // 登录回复
    private LoginResponse _loginResp = null;

    // 临时列表
    private List<String> _tmpList = new ArrayList<>();

    private Map<String, Boolean> _issueBoundMap = new HashMap<>();

    /**
     * Never returns null: a missing id yields a new CategoryInfo named Unknown. That object is not
     * stored, so each later lookup of the same id creates another.
     */
    public static CategoryInfo getCategoryInfo(@NonNull String categoryId) {
        CategoryInfo ci = _categoryInfoMap.get(categoryId);
        if (ci == null) {
            ci = new CategoryInfo();
            ci.categoryId = categoryId;
            ci.name = "Unknown";
        }
        return ci;
    }

    public void addCategoryInfos(@Nullable List<CategoryInfo> infos) {
        if (infos != null) {
            for (CategoryInfo ci : infos) {
                // Keyed by categoryId, so a later info with the same id replaces the earlier one.
                _categoryInfoMap.put(ci.categoryId, ci);
            }
        }
    }

    public void clearBoundStates() {
        _issueBoundMap.clear();
        // Subscribers are notified with a null payload after the whole map has been cleared.
        EventBus.getDefault().post(new IssueBoundStateEvent(null));
    }

    public LoginResponse getLoginResponse() {
        return _loginResp;
    }

    public boolean isBoundIssue(String issueId) {
        if (_issueBoundMap.containsKey(issueId)) {
            return _issueBoundMap.get(issueId);
        } else {
            if (_client.isLoggedIn()) {
                // The callback ignores the result. Until setIssueBound records a value for this
                // id, every call returns false and sends the request again.
                _client.isIssueBound(issueId, new CallbackObserver<IssueBoundResponse>() {
                    @Override
                    protected void onResult(IssueBoundResponse result) { // ignore
                    }
                });
            }
            return false;
        }
    }

    public void setIssueBound(String issueId, boolean isBound) {
        _issueBoundMap.put(issueId, isBound);
    }

    public void setLoginResponse(LoginResponse loginResp) {
        this._loginResp = loginResp;
    }
}
