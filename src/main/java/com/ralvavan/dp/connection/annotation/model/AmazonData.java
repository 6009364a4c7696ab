/*
 * Cognito and AWS account settings read from an annotation map. The JSON form is parsed by Gson
 * into a HashMap and passed to the map form. The map form copies four known keys into fields and
 * every entry into the inherited metadata map.
 */
package com.ralvavan.dp.connection.annotation.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class AmazonData extends AnnotationData {

    //KEYS
    public static final String AMAZON_COGNITO_ROLE_AUTH_PARAMS = "cognitoRoleAuth";
    public static final String AMAZON_COGNITO_ROLE_UNAUTH_PARAMS = "cognitoRoleUnauth";
    public static final String AMAZON_AWS_ACCOUNT_ID_PARAMS = "AWSAccountID";
    public static final String AMAZON_COGNITO_POOL_ID_PARAMS = "cognitoPoolID";

    //ATTRIBUTES
    private String _roleAuth;
    private String _roleUnauth;
    private String _accountId;
    private String _poolId;


    public AmazonData(HashMap map) {
        super(map);
    }
    public AmazonData(String annotation) {
        super(annotation);
    }
    public AmazonData() {
        super();
    }
    /**
     * Puts without filtering, so the four known keys also stay in the metadata.
     */
    private void addMapEntry(String key, Object value) {
        _metaData.put(key, value);
    }

    public String get_poolId() {
        return _poolId;
    }

    public String get_roleAuth() {
        return _roleAuth;
    }

    public String get_roleUnauth() {
        return _roleUnauth;
    }

    public String get_accountId() {
        return _accountId;
    }

    /**
     * Text that is not valid JSON makes parse throw, and a JSON value that is not an object makes
     * getAsJsonObject throw IllegalStateException.
     */
    @Override
    void parseAnnotationData(String json) {

        JsonParser jsonParser = new JsonParser();
        HashMap<String, Object> valuesMap = JSONUtils.createMapFromJsonObject(jsonParser.parse(json).getAsJsonObject());

        parseAnnotationData(valuesMap);
    }

    @Override
    void parseAnnotationData(HashMap<String, Object> hasMap) {
        // A null or empty map leaves the fields as they were, which is null if nothing was parsed
        // before.
        if (hasMap != null && !hasMap.isEmpty()) {

            // Missing keys fall back to the empty string passed as default.
            _roleAuth = CollectionsUtils.optStringFromMap(hasMap, AmazonData.AMAZON_COGNITO_ROLE_AUTH_PARAMS, "");
            _roleUnauth = CollectionsUtils.optStringFromMap(hasMap, AmazonData.AMAZON_COGNITO_ROLE_UNAUTH_PARAMS, "");
            _accountId = CollectionsUtils.optStringFromMap(hasMap, AmazonData.AMAZON_AWS_ACCOUNT_ID_PARAMS, "");
            _poolId = CollectionsUtils.optStringFromMap(hasMap, AmazonData.AMAZON_COGNITO_POOL_ID_PARAMS, "");

            for (Map.Entry<String, Object> entry : hasMap.entrySet()) {
                addMapEntry(entry.getKey(), entry.getValue());
            }
        }
    }
}
