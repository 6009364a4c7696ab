package com.ralvavan.dp.connection.model;

import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extra information linked to prestige account. Extra information are written in the account "metadata".
 */
public class AccountExtraInfo {

    private static final String TAG = "AccountExtraInfo";

    /**
     * The type of extra information of prestige account
     */
    public enum AccountExtraType {
        /**
         * Types are matched by their exact enum name, so "FIRST_NAME" is recognised but
         * "first_name" is not.
         */
        UNKNOWN, FIRST_NAME, LAST_NAME;

        /**
         * Try to create {@link AccountExtraType} with value
         *
         * @param idType : value of type
         * @return one {@link AccountExtraType}
         */
        public static AccountExtraType getTypeFromIdType(String idType) {
            AccountExtraType[] identityProviders = values();
            for (AccountExtraType accountExtraType : identityProviders) {
                // The comparison is case-sensitive, and a null idType never matches, so it yields
                // UNKNOWN.
                if (accountExtraType.name().equals(idType)) {
                    return accountExtraType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Item extra information of prestige account
     */
    public static class AccountExtraItem {
        AccountExtraType _type;
        boolean _isRequired;

        /**
         * Instance of {@link AccountExtraItem}
         */
        AccountExtraItem(AccountExtraType type, boolean isRequired) {
            this._type = type;
            this._isRequired = isRequired;
        }
    }

    /**
     * Hold list of {@link AccountExtraItem}
     */
    private Map<AccountExtraType, Boolean> _accountExtraItemList;

    /**
     * Instance of {@link AccountExtraInfo}
     *
     * @param metadata : a JSON
     */
    public AccountExtraInfo(String metadata) {
        // Entries are keyed by type, so a later entry for the same type overwrites an earlier one.
        this._accountExtraItemList = new HashMap<AccountExtraInfo.AccountExtraType, Boolean>();
        parseMetadata(metadata);
    }

    private void parseMetadata(String metadata) {
        // Null or empty metadata leaves the map empty.
        if (!TextUtils.isEmpty(metadata)) {
            try {
                // Transform to Java hashmap
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = jsonParser.parse(metadata).getAsJsonObject();

                Map<String, Object> metaDataMap = JSONUtils.createMapFromJsonObject(jsonObject);

                if (metaDataMap != null && metaDataMap.get("createAccountExtraInformations") != null) {

                    // This cast is unchecked. A list element of another shape fails inside the
                    // loop, and that failure is caught below, with entries already added kept.
                    List<Map<String, Boolean>> listOfExtraInformationMap = (List<Map<String, Boolean>>) metaDataMap
                            .get("createAccountExtraInformations");
                    for (Map<String, Boolean> extraInfoMap : listOfExtraInformationMap) {
                        AccountExtraItem accountExtraItem = buildAccountExtraItem(extraInfoMap);
                        if (accountExtraItem != null) {
                            _accountExtraItemList.put(accountExtraItem._type, accountExtraItem._isRequired);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a root that is not an object, is logged and ends parsing
                // early without clearing earlier entries.
                Log.e(TAG, "Error while parsing metadata:", e);
            }
        }
    }

    /**
     * Create {@link AccountExtraItem} with hash map
     *
     * @param extraInfoMap : hash map corresponding of {@link AccountExtraItem}
     * @return the {@link AccountExtraItem}
     */
    public static AccountExtraItem buildAccountExtraItem(Map<String, Boolean> extraInfoMap) {
        // Only the first recognised key in the map is used. A null value for that key throws
        // NullPointerException when it is unboxed into _isRequired.
        for (Map.Entry<String, Boolean> entry : extraInfoMap.entrySet()) {
            if (AccountExtraType.getTypeFromIdType(entry.getKey()) != AccountExtraType.UNKNOWN) {
                return new AccountExtraItem(AccountExtraType.getTypeFromIdType(entry.getKey()), entry.getValue());
            }
        }
        // A null result means the map holds no known type, and the caller skips it.
        return null;
    }

    /**
     * Get "first name" is enable in extra information prestige account
     */
    public boolean isFirstNameEnable() {
        return _accountExtraItemList.containsKey(AccountExtraType.FIRST_NAME);
    }

    /**
     * Get "first name" is required in extra information prestige account
     */
    public boolean isFirstNameRequired() {
        // The containsKey check comes first so that get never returns null for unboxing.
        return isFirstNameEnable() && _accountExtraItemList.get(AccountExtraType.FIRST_NAME);
    }

    /**
     * Get "last name" is enable in extra information prestige account
     */
    public boolean isLastNameEnable() {
        return _accountExtraItemList.containsKey(AccountExtraType.LAST_NAME);
    }

    /**
     * Get "last name" is required in extra information prestige account
     */
    public boolean isLastNameRequired() {
        return isLastNameEnable() && _accountExtraItemList.get(AccountExtraType.LAST_NAME);
    }
}
