/*
 * Receives title results: one title or a list of titles, each with a nullable error; the single
 * title is nullable while the list is marked non-null.
 */
package com.ralvavan.dp.kioskkit.service.title.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface TitleServiceListener {
    void onRequestTitleGot(@Nullable Title title, @Nullable ConnectionError error);

    void onRequestTitlesGot(@NonNull List<Title> titles, @Nullable ConnectionError error);
}
