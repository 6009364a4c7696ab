/*
 * Declares factory methods for issue, title, category and store-model-file detail fragments. It
 * also declares a Builder that collects a class, an id and a locale before build() produces the
 * fragment.
 */
package com.ralvavan.storekit.controller.interfaces.detailview;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.io.Serializable;

public interface StoreKitFragmentFactoryInterface
{

    Fragment createDetailIssueFragment(String id);

    Fragment createDetailTitleFragment(String id);

    Fragment createDetailCategoryFragment(String id);

    /**
     * Only the id is marked nullable; the file path is not.
     */
    Fragment createDetailStoreModelFragment(String filePath, @Nullable String id);

    Builder create();

    interface Builder
    {
        Builder setClass(Serializable clazz);

        Builder setId(String id);

        Builder setLocale(String locale);

        Fragment build();
    }
}
