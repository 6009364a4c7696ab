/*
 * Looks up Sku objects for a list of product ids and hands them back through a callback rather
 * than as a return value.
 */
package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Sku;
import java.util.List;

public interface SkuModuleInterface {
    void retrieveSkuList(@NonNull List<String> productIdList, int flags, @NonNull Callback<List<Sku>> callback);
}

