package com.ralvavan.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for collections and for reading typed values out of Map<String, Object>. None of
 * them adds to or removes from the collections or maps passed in.
 */
public class CollectionsUtils {


    /**
     * Predicate.
     * <br/>
     * <br/>
     * <em>Example</em>:
     * <pre>
     * <code>
     * Predicate<String> predicateAnEmail = new Predicate<String>() {
     *              @Override
     *              public boolean apply(String item) {
     *                  return EmailValidator.validate(item);
     *              }
     * };
     * </code>
     * </pre>
     */
    public interface Predicate<T> {
        boolean apply(T item);
    }


    /**
     * Remove all the elements of "toExcludeList" from the "list" param.
     *
     * @param list          : the list on which exclusion will be done (not null).
     * @param toExcludeList : the list of elements to exclude from list param (not null)
     * @return Return the resultant Collection. If "list == toExclude", it will be an empty list
     */
    public static <T> Collection<T> exclude(Collection<T> list, Collection<T> toExcludeList) {
        // Order and duplicates of list are kept. Matching uses equals() through contains(), so
        // with a List as toExcludeList each element scans it, while with a HashSet it is a hash
        // lookup.
        Collection<T> result = new ArrayList<>();

        for (T element : list) {
            if (!toExcludeList.contains(element)) {
                result.add(element);
            }
        }

        return result;
    }


    /**
     * Return a filtered list.
     * <br/>
     * <br/>
     * <em>Example usage</em>:
     * <pre>
     * <code>
     * {@code
     * Collection<String> mEmailsAsString = ...
     * Collection<String> mEmailsWithValidFormatAsString = CollectionsUtils.filter(mEmailsAsString, new Predicate<String>() {
     *                @Override
     *                public boolean apply(String item) {
     *                    return EmailValidator.validate(item);
     *                }
     *            });
     * }
     * </code>
     * </pre>
     *
     * @param list      The list to filter
     * @param predicate the callback that filter elements.
     * @return Return the filtered collection
     */
    public static <T> Collection<T> filter(Collection<T> list, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<>();

        // A null list yields an empty collection, never null. The predicate is called once per
        // element, in iteration order.
        if (list != null) {
            for (T element : list) {
                if (predicate.apply(element)) {
                    result.add(element);
                }
            }
        }

        return result;
    }


    /**
     * Find an object of the collection according to a defined predicate.
     *
     * @param list      list of object
     * @param predicate Predicate defined to filter objects
     * @param <T>       class of obj
     * @return found object or null
     */
    public static <T> T find(Collection<T> list, Predicate<T> predicate) {
        // Returns the first match in iteration order. A null result means either no match or a
        // matching null element, and list must not be null.
        for (T t : list) {
            if (predicate.apply(t))
                return t;
        }
        return null;
    }


    /**
     * Retrieve elements that are present in list1 and list2.<br/>
     * result = list1 ∩ list2 (intersection of list1 and list2)
     */
    public static <T> Collection<T> intersection(Collection<T> list1, Collection<T> list2) {
        // Duplicates and order come from list1 only: [a, a, b] ∩ [a] gives [a, a], while [a] ∩ [a,
        // a, b] gives [a].
        Collection<T> result = new ArrayList<>();

        for (T element : list1) {
            if (list2.contains(element)) {
                result.add(element);
            }
        }

        return result;
    }


    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static boolean optBooleanFromMap(@Nullable Map<String, Object> map, @NonNull String key, boolean defaultValue) {
        boolean result = defaultValue;
        // Any value is read through toString(), and parseBoolean is true only for "true" in any
        // case. So a present but different value such as "yes" or 1 gives false, not defaultValue.
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            result = Boolean.parseBoolean(map.get(key).toString());
        }

        return result;
    }

    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static float optFloatFromMap(@Nullable Map<String, Object> map, @NonNull String key, float defaultValue) {
        float result = defaultValue;
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            try {
                // Any value is read through toString(): Integer 3 gives 3.0f and "1.5" gives 1.5f.
                // Text that does not parse leaves defaultValue.
                result = Float.valueOf(map.get(key).toString());
            } catch (NumberFormatException exception) {
                if (map.get(key) instanceof Float) {
                    result = (float) map.get(key);
                }
            }
        }

        return result;
    }
    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static HashMap<String, Object> optHashMapFromMap(@Nullable Map<String, Object> map, @NonNull String key, @Nullable HashMap<String, Object> defaultValue) {
        HashMap<String, Object> result = defaultValue;

        if (map != null && map.containsKey(key) && map.get(key) != null) {
            // The instanceof test lets the cast succeed, but the cast is unchecked, so the key and
            // value types of the stored map are not verified. The stored instance itself is
            // returned, so edits to it show in the source map.
            if (map.get(key) instanceof HashMap){
                try {
                    result = (HashMap<String, Object>) map.get(key);
                } catch (ClassCastException exception) {
                }
            }
        }

        return result;
    }

    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static List<HashMap<String, Object>> optHashMapListFromMap(@Nullable Map<String, Object> map, @NonNull String key, @Nullable List<HashMap<String, Object>> defaultValue) {
        List<HashMap<String, Object>> result = defaultValue;

        if (map != null && map.containsKey(key) && map.get(key) != null) {
            // Only List-ness is tested, not the element type, so a wrong element surfaces as
            // ClassCastException where the caller reads it.
            if (map.get(key) instanceof List){
                try {
                    result = (List<HashMap<String, Object>>) map.get(key);
                } catch (ClassCastException exception) {
                }
            }
        }

        return result;
    }

    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static int optIntFromMap(@Nullable Map<String, Object> map, @NonNull String key, int defaultValue) {
        int result = defaultValue;
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            try {
                // Parsing goes through toString(), so a Double 3.0 gives "3.0" and falls back to
                // defaultValue, as does a number outside the int range.
                result = Integer.valueOf(map.get(key).toString());
            } catch (NumberFormatException exception) {
                // On ne fait rien, renvoie defaultValue
            }
        }

        return result;
    }


    /**
     * Returns the stored List itself, or defaultValue when the key is absent, maps to null or
     * holds something other than a List.
     */
    public static List<Object> optListFromMap(@Nullable Map<String, Object> map, @NonNull String key, @Nullable List<Object> defaultValue) {
        List<Object> result = defaultValue;

        if (map != null && map.containsKey(key) && map.get(key) != null) {
            if (map.get(key) instanceof List){
                result = (List<Object>) map.get(key);
            }
        }

        return result;
    }

    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static long optLongFromMap(@Nullable Map<String, Object> map, @NonNull String key, long defaultValue) {
        long result = defaultValue;
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            try {
                // Same rule as optIntFromMap: "12.5" or a value beyond the long range gives
                // defaultValue.
                result = Long.valueOf(map.get(key).toString());
            } catch (NumberFormatException exception) {
                // On ne fait rien, renvoie defaultValue
            }
        }

        return result;
    }


    public static List<Map<String, Object>> optMapListFromMap(@Nullable Map<String, Object> map, @NonNull String key, @Nullable List<Map<String, Object>> defaultValue) {
        List<Map<String, Object>> result = defaultValue;

        if (map != null && map.containsKey(key) && map.get(key) != null) {
            if (map.get(key) instanceof List){
                try{
                    result = (List<Map<String, Object>>) map.get(key);
                } catch (ClassCastException exception) {
                }
            }
        }

        return result;
    }


    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static String optStringFromMap(@Nullable Map<String, Object> map, @NonNull String key, @Nullable String defaultValue) {
        String result = defaultValue;

        if (map != null && map.containsKey(key) && map.get(key) != null) {
            // Any non-null value is stringified, so Integer 5 gives "5". Only an absent or null
            // entry gives defaultValue.
            result = map.get(key).toString();
        }

        return result;
    }


    /**
     * Return the result of Map.get.
     * If a problem occurs (i.e. the key is invalid), return the default value
     */
    public static List<String> optStringListFromMap(@Nullable Map<String, Object> map, @NonNull String key, @Nullable List<String> defaultValue) {
        List<String> result = defaultValue;

        if (map != null && map.containsKey(key) && map.get(key) != null) {
            if (map.get(key) instanceof List){
                try {
                    result = (List<String>) map.get(key);
                } catch (ClassCastException exception) {
                }
            }
        }

        return result;
    }


    /**
     * Construct the inverse view of of an {@link Map} by maping values to keys.
     * Elements order is preserved only with {@link LinkedHashMap}
     */
    public static <V, K> Map<V, K> reverseMap(Map<K, V> map) {
        // Repeated values collapse to one key. The later entry in iteration order wins, so the
        // result can be smaller than map.
        Map<V, K> reversedMap = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet())
            reversedMap.put(entry.getValue(), entry.getKey());

        return reversedMap;
    }

    /**
     * Sort a map by value, in descending order
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMap(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new ArrayList<>(map.size());
        list.addAll(map.entrySet());
        // Collections.sort is stable, so entries with equal values keep the source map's iteration
        // order. A null value throws NullPointerException in compareTo.
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        // LinkedHashMap keeps the sorted order when the result is iterated.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Convert a collection to a list.
     * @return a list with the same elements in iteration order, empty if the collection is null
     */
    public static <T> List<T> collectionToList(Collection<T> collection){
        // Always a fresh list, never null, even for a null collection.
        List<T> list = new ArrayList<>();

        if (collection != null) {
            for (T t : collection) {
                list.add(t);
            }
        }

        return list;
    }
}
