/*
 * Generic callback whose one method receives a nullable result, integer flags and an error
 * annotated non-null.
 */
package com.ralvavan.dp.connection.callback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface Callback<T> {

    void callback(@Nullable T result, int flags, @NonNull ConnectionError error);
}
