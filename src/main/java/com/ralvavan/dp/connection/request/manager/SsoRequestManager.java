/*
 * Produces a SAML authentication URL for an identity provider without sending a request: it builds
 * a dictionary request whose encoded data names the provider, forces its payload to build so the
 * URL carries the current session token, and hands that URL straight to the callback.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;

import java.util.Map;

public class SsoRequestManager extends RequestManager {

    /**
     * Constructor
     */
    public SsoRequestManager(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Build the SAML authentication request for the given identity provider and
     * return its url through the callback
     */
    public void requireSamlAuthentication(final String entityId, @NonNull final Callback<String> callback) {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // The provider id travels inside the encoded "data" parameter, not as a plain
                // param.
                data.put("idpEntityId", entityId);
                final String etdata = encodeStringWithInfo(data);
                final Map<String, Object> params = getDefaultDataMap(CCService.SSO_REQUIRE_SAML_AUTHENTICATION);
                params.put("data", etdata);
                return params;
            }

            @Override
            public void onResponse(int responseCode, Map<String, Object> amfResultData) {
                // Reports success with null data; the URL is handed out by the method itself, not
                // here.
                callback.callback(null, responseCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int responseCode, ConnectionError e) {
                callback.callback(null, responseCode, e);
            }
        };

        final String url = _connectionManager.getCertificate().getCoreUrl();
        // The cache key depends only on the entity id, passed through getUserCacheKey.
        final String cacheKey = getUserCacheKey(join("requireSamlAuthentication", entityId));

        final CCRequest loginRequest =
                new CCDictRequestBuilder(_connectionManager).setBaseUrl(url)
                        .setController(controller)
                        .setCacheKey(cacheKey)
                        .setSessionRequired(true)
                        .setFlags(2)
                        .build();

        if (!loginRequest.hasDataBuilt()) {
            // Build the data so the url contains the current token
            loginRequest.buildData();
        }

        // The callback runs before the method returns, with the request URL and response code 2.
        // The request is never added to the ConnectionManager, so the controller's onResponse and
        // onError are not reached from this method.
        callback.callback(loginRequest.getUrl(), 2, ConnectionError.NO_ERROR);
    }
}
