package com.ralvavan.utils;

import android.util.Patterns;

/**
 * Web related checks.
 */
public class WebUtils {

    /**
     * @return true when the text has the form of an email address
     */
    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
