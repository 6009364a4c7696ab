/*
 * Maps a model class and an id to the matching detail fragment. The four create methods each hand
 * their arguments straight to a fragment's newInstance. The builder from create() collects a
 * class, an id and a locale, and build() routes them to the first of those methods whose model
 * type the class fits. Setters can be called in any order but must come before build, and each
 * create() call starts a fresh builder whose fields are null.
 */
package com.ralvavan.storekit.util.factory;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitFragmentFactoryInterface;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.fragment.StoreKitCategoryFragment;
import com.ralvavan.storekit.fragment.StoreKitIssueFragment;
import com.ralvavan.storekit.fragment.StoreKitTitleFragment;
import com.ralvavan.storekit.fragment.StoreModelFragment;

import java.io.Serializable;

/**
 * Default fragment factory: builds the detail fragment of an issue, a title, a category or a store model
 */
public class StoreKitFragmentFactoryImpl implements StoreKitFragmentFactoryInterface {

    @Override
    public Fragment createDetailIssueFragment(String id) {
        return StoreKitIssueFragment.newInstance(id);
    }

    @Override
    public Fragment createDetailTitleFragment(String id) {
        return StoreKitTitleFragment.newInstance(id);
    }

    @Override
    public Fragment createDetailCategoryFragment(String id) {
        return StoreKitCategoryFragment.newInstance(id);
    }

    /**
     * id may be null and is passed on unchanged.
     */
    @Override
    public Fragment createDetailStoreModelFragment(String filePath, @Nullable String id) {
        return StoreModelFragment.newInstance(filePath, id);
    }

    @Override
    public Builder create() {
        // A new anonymous builder per call, so values set on one builder never leak into another.
        return new Builder() {
            // Typed Serializable, so any value can be set, but build only accepts a Class
            // instance.
            private Serializable _clazz;
            private String _id;
            // Read only on the store model branch of build.
            private String _locale;

            @Override
            public Builder setClass(Serializable clazz) {
                _clazz = clazz;
                // Returning this lets the setters be chained before build.
                return this;
            }

            @Override
            public Builder setId(String id) {
                _id = id;
                return this;
            }

            @Override
            public Builder setLocale(String locale) {
                _locale = locale;
                return this;
            }

            @Override
            public Fragment build() {
                // No fragment without an id, or for a class none of the detail fragments shows
                if (_id == null || !(_clazz instanceof Class)) {
                    // Callers must expect null, both here and when the class matches none of the
                    // model types.
                    return null;
                }
                // The instanceof check above makes this raw cast succeed.
                Class clazz = (Class) _clazz;
                // Checked in this order, and isAssignableFrom also accepts subclasses and
                // implementations, so a class fitting more than one type gets the first match.
                if (Issue.class.isAssignableFrom(clazz)) {
                    return createDetailIssueFragment(_id);
                } else if (Title.class.isAssignableFrom(clazz)) {
                    return createDetailTitleFragment(_id);
                } else if (Category.class.isAssignableFrom(clazz)) {
                    return createDetailCategoryFragment(_id);
                } else if (StoreModel.class.isAssignableFrom(clazz)) {
                    // For a store model, the builder's id is passed as the file path and its
                    // locale as the optional id.
                    return createDetailStoreModelFragment(_id, _locale);
                }
                // A Class fitting none of Issue, Title, Category or StoreModel yields no fragment.
                return null;
            }
        };
    }
}
