/*
 * Mutable holder for one screen's category state: a config, a list of categories, a selected and a
 * parent category, subcategories and issues, all exposed as public fields.
 */
package com.pelnenex.gongchengshibaodian.ui.model;

import com.ralvavan.dp.kioskkit.model.Issue;

import config.CategoryConfig;

import java.util.ArrayList;
import java.util.List;

public class CategoryData {

    public CategoryConfig    config;

    public List<EBCategory> categories = new ArrayList<>();

    public EBCategory       selectedCategory;

    public List<Issue>       issues            = new ArrayList<>();

    public List<EBCategory> subCategories    = new ArrayList<>();

    public EBCategory       parentCategory;

    /**
     * Empties only categories; the selection, issues and subcategories are left as they are.
     */
    public void clearCategories() {
        categories.clear();
    }
}
