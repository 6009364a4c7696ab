package com.ralvavan.framework.utils;

import java.util.Arrays;

/**
 * hashCode helper for value objects.
 */
public class HashcodeUtils {

    /**
     * @return a hash code combining the hash codes of the values (null gives 0)
     */
    public static int hashcode(Object... values) {
        return Arrays.hashCode(values);
    }
}
