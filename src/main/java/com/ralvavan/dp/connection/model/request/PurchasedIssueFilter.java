/*
 * Collects search criteria for purchased issues: an exact name, a year and a month, title ids,
 * availability states and an external-acquisition flag, each left unset as null or an empty list
 * until a mutator fills it. Two conversion methods turn the criteria into key/value maps that use
 * different key names, and each adds only the criteria that are set. The DB-condition variant
 * keeps only name, availability and acquisition. Availability states are stored as enum constants
 * and turned into their string names on conversion, and only the first of them reaches either map.
 */
package com.ralvavan.dp.connection.model.request;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Entity used to indicate the search parameters for purchased issues
 */
public class PurchasedIssueFilter {

    Boolean _isExternalAcquisition = null;
    /**
     * Each format prints only one component of a stored Date, so a Date in March becomes "03".
     */
    SimpleDateFormat _monthFormat = new SimpleDateFormat("MM", Locale.US);
    SimpleDateFormat _yearFormat = new SimpleDateFormat("yyyy", Locale.US);
    List<PurchasedFilterAvailabilityEnum> _availabilities = null;
    /**
     * Only the month of this Date reaches the maps, through _monthFormat, but equals compares the
     * whole Date.
     */
    Date _month = null;
    String _name = null;
    List<String> _titleIds = null;
    Date _year = null;

    public PurchasedIssueFilter() {
        _titleIds = new ArrayList<>();
        _availabilities = new ArrayList<>();
    }

    /**
     * Skips a value already present, so when only this overload is used each state appears at most
     * once.
     */
    public void addAvailabilityFilterField(PurchasedFilterAvailabilityEnum availability) {
        if (!_availabilities.contains(availability)) {
            _availabilities.add(availability);
        }
    }

    /**
     * Appends without the duplicate check of the single-value overload, so repeated states can end
     * up in the list.
     */
    public void addAvailabilityFilterField(List<PurchasedFilterAvailabilityEnum> availabilities) {
        _availabilities.addAll(availabilities);
    }

    public void addTitleId(String titleId) {
        if (!_titleIds.contains(titleId)) {
            _titleIds.add(titleId);
        }
    }

    /**
     * Like the list overload for availabilities, this appends without checking for ids already
     * present.
     */
    public void addTitleIdList(List<String> titleIdList) {
        _titleIds.addAll(titleIdList);
    }

    /**
     * Uses its own key names, available and acquirableViaSubscription, where
     * convertFilterObjectToMap uses availability and isExternalAcquisition, and leaves out year,
     * month and title ids; an empty name is skipped just like null.
     */
    public Map<String, Object> convertFilterObjectToConditionalAndDBMap() {
        Map<String, Object> filterToQueryHashMap = new HashMap<>();

        // Check if we have an exact name on the Issue
        if (!TextUtils.isEmpty(_name)) {
            filterToQueryHashMap.put("name", _name);
        }

        // Add Availability
        List<String> availabilityNameList = getAvailabilityNameList();
        if (!availabilityNameList.isEmpty()) {
            // Only the first availability in insertion order is sent, so with [soldOut,
            // comingSoon] the value is "SOLDOUT".
            filterToQueryHashMap.put("available", availabilityNameList.get(0));
        }

        // Get acquirableViaSubscription condition
        if (_isExternalAcquisition != null) {
            filterToQueryHashMap.put("acquirableViaSubscription", _isExternalAcquisition);
        }

        return filterToQueryHashMap;
    }

    /**
     * Converts the filter to a map of query parameters
     *
     * @return filter parameters
     */
    public Map<String, Object> convertFilterObjectToMap() {
        Map<String, Object> filterToQueryHashMap = new HashMap<>();

        // Check if we have an exact name on the Issue
        if (!TextUtils.isEmpty(_name)) {
            filterToQueryHashMap.put("name", _name);
        }

        // Get issue year
        if (_year != null) {
            filterToQueryHashMap.put("year", _yearFormat.format(_year));
        }

        // Get issue month
        if (_month != null) {
            filterToQueryHashMap.put("month", _monthFormat.format(_month));
        }

        // Get title ids
        if (!_titleIds.isEmpty()) {
            // The list object itself goes into the map, so later changes to the filter's title ids
            // show through the returned map.
            filterToQueryHashMap.put("titleIds", _titleIds);
        }

        // Add Availability
        List<String> availabilityNameList = getAvailabilityNameList();
        if (!availabilityNameList.isEmpty()) {
            filterToQueryHashMap.put("availability", availabilityNameList.get(0));
        }

        // Get isExternalAcquisition condition
        if (_isExternalAcquisition != null) {
            filterToQueryHashMap.put("isExternalAcquisition", _isExternalAcquisition);
        }

        return filterToQueryHashMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchasedIssueFilter that = (PurchasedIssueFilter) o;

        if (_name != null ? !_name.equals(that._name) : that._name != null) return false;
        if (_year != null ? !_year.equals(that._year) : that._year != null) return false;
        if (_month != null ? !_month.equals(that._month) : that._month != null) return false;
        if (_titleIds != null ? !_titleIds.equals(that._titleIds) : that._titleIds != null) return false;
        if (_availabilities != null ? !_availabilities.equals(that._availabilities) : that._availabilities != null)
            return false;
        if (_isExternalAcquisition != null ? !_isExternalAcquisition.equals(that._isExternalAcquisition) : that._isExternalAcquisition != null)
            return false;
        // The two date formats take part in equality as well; every instance builds them with the
        // same patterns and locale.
        if (_yearFormat != null ? !_yearFormat.equals(that._yearFormat) : that._yearFormat != null) return false;
        return !(_monthFormat != null ? !_monthFormat.equals(that._monthFormat) : that._monthFormat != null);

    }

    /**
     * Returns the filter's own list, so changes made by the caller alter the filter.
     */
    public List<PurchasedFilterAvailabilityEnum> getAvailabilities() {
        return _availabilities;
    }

    /**
     * Maps each state to its stored name, such as "READYFORSALE", keeping list order; it throws if
     * the availability list was set to null.
     */
    public List<String> getAvailabilityNameList() {
        List<String> availabilityList = new ArrayList<>();
        for (PurchasedFilterAvailabilityEnum availability : _availabilities) {
            availabilityList.add(availability._name);
        }
        return availabilityList;
    }

    public Boolean getIsExternalAcquisition() {
        return _isExternalAcquisition;
    }

    public Date getMonth() {
        return _month;
    }

    public String getName() {
        return _name;
    }

    public List<String> getTitleIds() {
        return _titleIds;
    }

    /**
     * Every title id is put under the same key, so each put replaces the previous one and the map
     * ends with only the last id; an empty list gives an empty map.
     */
    public HashMap<String, Object> getTitlesDBConditionMap() {
        HashMap<String, Object> titleConditionHashMap = new HashMap<>();
        getAvailabilityNameList();
        if (!_titleIds.isEmpty()) {
            for (String titleBundleId : _titleIds) {
                titleConditionHashMap.put("titleBundleId", titleBundleId);
            }
        }
        return titleConditionHashMap;
    }

    public Date getYear() {
        return _year;
    }

    @Override
    public int hashCode() {
        int result = _name != null ? _name.hashCode() : 0;
        result = 31 * result + (_year != null ? _year.hashCode() : 0);
        result = 31 * result + (_month != null ? _month.hashCode() : 0);
        result = 31 * result + (_titleIds != null ? _titleIds.hashCode() : 0);
        result = 31 * result + (_availabilities != null ? _availabilities.hashCode() : 0);
        result = 31 * result + (_isExternalAcquisition != null ? _isExternalAcquisition.hashCode() : 0);
        // Folds in the same fields that equals compares, using the usual 31 multiplier, so equal
        // filters hash alike.
        result = 31 * result + (_yearFormat != null ? _yearFormat.hashCode() : 0);
        result = 31 * result + (_monthFormat != null ? _monthFormat.hashCode() : 0);
        return result;
    }

    /**
     * Replaces the list made in the constructor; a null list would make getAvailabilityNameList
     * and both conversions throw.
     */
    public void setAvailability(List<PurchasedFilterAvailabilityEnum> availabilities) {
        _availabilities = availabilities;
    }

    public void setIsExternalAcquisition(Boolean isExternalAcquisition) {
        _isExternalAcquisition = isExternalAcquisition;
    }

    public void setMonth(Date month) {
        _month = month;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * Replaces the constructor's list; both conversions and getTitlesDBConditionMap call isEmpty
     * on it, so it must not be null.
     */
    public void setTitleIds(List<String> titleIds) {
        _titleIds = titleIds;
    }

    public void setYear(Date year) {
        _year = year;
    }

    public enum PurchasedFilterAvailabilityEnum {
        // The 4 availability states
        removeForSale("REMOVEFROMSALE"),
        readyForSale("READYFORSALE"),
        comingSoon("COMINGSOON"),
        soldOut("SOLDOUT");

        String _name;

        PurchasedFilterAvailabilityEnum(String name) {
            this._name = name;
        }

        /**
         * Quotes each name and joins the names with " | ", and the counter keeps the separator off
         * the last entry: [readyForSale, soldOut] gives "'READYFORSALE' | 'SOLDOUT'", and an empty
         * list gives an empty string.
         */
        public static String concatFieldList(List<PurchasedFilterAvailabilityEnum> filterAvailabilityFieldList) {
            StringBuilder stringBuilder = new StringBuilder();

            int counter = 0;
            int listSize = filterAvailabilityFieldList.size();
            for (PurchasedFilterAvailabilityEnum filterAvailabilityField : filterAvailabilityFieldList) {
                counter++;
                stringBuilder.append("'");
                stringBuilder.append(filterAvailabilityField._name);
                stringBuilder.append("'");
                //if we have an other filter
                stringBuilder.append(counter < listSize ? " | " : "");
            }
            return stringBuilder.toString();
        }
    }
}
