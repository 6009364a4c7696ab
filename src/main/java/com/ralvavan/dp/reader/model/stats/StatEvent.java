package com.ralvavan.dp.reader.model.stats;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A stat event.
 */
public class StatEvent {

    /**
     * The type.
     */
    private StatEventType type;

    /**
     * The issue ID.
     */
    private String issueId;

    /**
     * The page ID.
     */
    private String pageId;

    /**
     * The stat info
     */
    private String statsInfo;

    /**
     * The extra infos.
     */
    private HashMap<String, Object> extraInfos;

    /**
     * The date.
     */
    private Date date;

    /**
     * The sku.
     */
    private String sku;

    /**
     * The price.
     */
    private String price;

    /**
     * The tax percent.
     */
    private String taxePercent;

    /**
     * The currency code.
     */
    private String currency;

    /**
     * The transaction ID.
     */
    private String transactionId;

    /**
     * The application name.
     */
    private String applicationName;

    /**
     * The store name
     */
    private String storeName;

    /**
     * The user ID.
     */
    private String userId;
    private String title;
    private String issueName;
    private String itemName;
    private String appId;

    public StatEvent() {
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Gets the application name.
     *
     * @return The applicationName
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Gets the currency code.
     *
     * @return The currency code
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Gets the date.
     *
     * @return The date
     */
    public Date getDate() {
        return date;
    }

    /**
     * Gets the extra infos.
     *
     * @return The extra infos
     */
    public HashMap<String, Object> getExtraInfos() {
        // The map itself is returned, not a copy, so changes through it show in the event and in
        // toDictionnary.
        return extraInfos;
    }

    /**
     * Gets the issue ID.
     *
     * @return The issue ID
     */
    public String getIssueId() {
        return issueId;
    }

    public String getIssueName() {
        return issueName;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Gets the page ID.
     *
     * @return The page ID
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * Gets the page name.
     *
     * @return The page name
     */
    public String getPageName(String pattern) {

        // A non-empty stats info overrides the pattern passed in, so the settings' page pattern is
        // then ignored.
        String pName = statsInfo;
        if (!TextUtils.isEmpty(pName)) {
            pattern = pName;
        }
        // If the pattern or the page ID is empty, the pattern comes back unchanged, possibly null
        // or empty.
        if (!TextUtils.isEmpty(pattern) && !TextUtils.isEmpty(pageId)) {

            String app = "";
            String page = "";
            String other = "";

            // A dashed ID is read as app-page-other. For example, "12-34-56" gives app "12", page
            // "34" and other "56".
            if (pageId.split("-").length > 1) {
                app = pageId.split("-")[0];
                page = pageId.split("-")[1];
                other = pageId.split("-").length > 2 ? pageId.split("-")[2] : "";
            } else {
                // Without a dash the whole ID is the page, and app and other stay empty.
                page = pageId;
            }

            // Substitution runs in the order a, p, o, t, so a value containing a later token is
            // replaced again. replaceAll reads "$" and "\" in values as group references and
            // escapes. For example, "%a/%p" with "12-34-56" gives "12/34".
            pattern = pattern.replaceAll("%a", app).replaceAll("%p", page).replaceAll("%o", other).replaceAll("%t", title == null ? "" : title);
        }

        return pattern;
    }

    /**
     * Gets the price
     *
     * @return The price
     */
    public String getPrice() {
        return price;
    }

    /**
     * Gets the sku.
     *
     * @return The sku
     */
    public String getSku() {
        return sku;
    }

    /**
     * Gets the stat info.
     *
     * @return The stat info.
     */
    public String getStatsInfo() {
        return statsInfo;
    }

    /**
     * Gets the store name.
     *
     * @return The store name
     */
    public String getStoreName() {
        return storeName;
    }

    /**
     * Gets the taxe
     *
     * @return The tax percent
     */
    public String getTaxe() {
        return taxePercent;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Gets the transaction ID.
     *
     * @return The transaction ID
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Gets the type.
     *
     * @return The type
     */
    public StatEventType getType() {
        return type;
    }

    /**
     * Gets the user ID.
     *
     * @return The user ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the app ID.
     *
     * @param id The app ID to set
     */
    public void setAppId(String id) {
        this.appId = id;
    }

    /**
     * Sets the application name.
     *
     * @param applicationName The application name to set
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Sets the currency code.
     *
     * @param currency The currency code to set
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Sets the date.
     *
     * @param date The date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Sets the extra infos.
     *
     * @param extraInfos The extra infos to set
     */
    public void setExtraInfos(HashMap<String, Object> extraInfos) {
        this.extraInfos = extraInfos;
    }

    /**
     * Sets the issue ID.
     *
     * @param issueId The issue ID to set
     */
    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Sets the page ID.
     *
     * @param pageId The page ID to set
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Sets the price
     *
     * @param price The price to set
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Sets the sku.
     *
     * @param sku The sku to set
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Sets the stat info.
     *
     * @param statsInfo The stat info to set
     */
    public void setStatsInfo(String statsInfo) {
        // Null is stored as "", so after this setter getStatsInfo never returns null; before any
        // call the field is still null.
        this.statsInfo = (statsInfo == null ? "" : statsInfo);
    }

    /**
     * Sets the store name.
     *
     * @param storeName The store name to set
     */
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Sets the taxe
     *
     * @param publicPrice The tax percent to set
     */
    public void setTaxe(String publicPrice) {
        this.taxePercent = publicPrice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the transaction ID.
     *
     * @param transactionId The transaction ID to set
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Sets the type.
     *
     * @param type The type to set
     */
    public void setType(StatEventType type) {
        this.type = type;
    }

    /**
     * Sets the user ID.
     *
     * @param userId The user ID to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * To HashMap.
     *
     * @return The HashMap
     */
    public HashMap<String, Object> toDictionnary() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // The type must be set before this call, since toString is called on it.
        hashMap.put("t", type.toString());
        // Each key is always present, with "" standing in for a null or empty value, so readers
        // need no presence checks.
        if (TextUtils.isEmpty(issueId)) {
            hashMap.put("i", "");
        } else {
            hashMap.put("i", issueId);
        }
        if (TextUtils.isEmpty(pageId)) {
            hashMap.put("p", "");
        } else {
            hashMap.put("p", pageId);
        }
        if (TextUtils.isEmpty(statsInfo)) {
            hashMap.put("o", "");
        } else {
            hashMap.put("o", statsInfo);
        }
        if (extraInfos == null) {
            hashMap.put("dt", "");
        } else {
            // The extras map goes in by reference, so later changes to it show in the dictionary.
            hashMap.put("dt", extraInfos);
        }
        if (date == null) {
            hashMap.put("d", "");
        } else {
            // Milliseconds are turned into whole seconds and sent as a string. For example,
            // 1500000000123 ms gives "1500000000".
            hashMap.put("d", Long.valueOf(date.getTime() / 1000).toString());
            // "tz" appears only with a date. It is the device's current raw zone offset in seconds
            // as a Long, without daylight saving, not the date's own offset. For example, UTC+1
            // gives 3600.
            hashMap.put("tz", Long.valueOf(Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000));
        }

        return hashMap;
    }

}
