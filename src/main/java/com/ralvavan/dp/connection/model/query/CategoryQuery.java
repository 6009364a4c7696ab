/*
 * Describes a query for one category's items, adding a category id, an items-type selector and a
 * fetch-categories flag to the paging and issue filters of its parent query. Values are staged on
 * a private CategoryQuery held by InternalBuilder. build() calls create, which runs the
 * constructor here; the parent constructors copy their own staged state and check the limit.
 */
package com.ralvavan.dp.connection.model.query;

import com.ralvavan.dp.connection.ConnectionGlobals;

public class CategoryQuery extends QueryIssueFilter {

    private String _categoryId;
    /**
     * InternalBuilder's constructor overwrites this default with its argument, so a built query
     * holds whatever type was passed, null included.
     */
    private ConnectionGlobals.CategoryItemsType _categoryItemsType = ConnectionGlobals.CategoryItemsType.ALL;
    private boolean _fetchCategories = false;

    protected CategoryQuery() {
        super();
    }

    protected CategoryQuery(InternalBuilder builder) {
        super(builder);
        // The parent constructors have already copied limit, offset and issue filters, so only the
        // category fields staged on the builder's own object are copied here; setter calls made on
        // the builder afterwards leave this query unchanged.
        CategoryQuery protectedBuilder = builder._categoryQuery;
        this._categoryId = protectedBuilder._categoryId;
        this._categoryItemsType = protectedBuilder._categoryItemsType;
        this._fetchCategories = protectedBuilder._fetchCategories;
    }

    /**
     * Gets the fetch categories
     *
     * @return fetchCategories fetch categories boolean
     */
    public boolean fetchCategories() {
        return _fetchCategories;
    }

    /**
     * Gets the Category ID
     *
     * @return categoryId categories id
     */
    public String getCategoryId() {
        return _categoryId;
    }

    /**
     * Gets the Category Items Type
     *
     * @return categoryItem category item type
     */
    public ConnectionGlobals.CategoryItemsType getCategoryItemsType() {
        return _categoryItemsType;
    }

    public static class Builder extends CategoryQuery.InternalBuilder<Builder, CategoryQuery> {

        public Builder(String categoryId, ConnectionGlobals.CategoryItemsType categoryItemsType) {
            super(categoryId, categoryItemsType);
        }

        @Override
        protected CategoryQuery create(Builder builder) {
            return new CategoryQuery(builder);
        }

    }

    public static abstract class InternalBuilder<T extends InternalBuilder<T, Q>, Q extends Query> extends QueryIssueFilter.Builder<T, Q> {

        CategoryQuery _categoryQuery;

        public InternalBuilder(String categoryId, ConnectionGlobals.CategoryItemsType categoryItemsType) {
            _categoryQuery = new CategoryQuery();
            _categoryQuery._categoryItemsType = categoryItemsType;
            _categoryQuery._categoryId = categoryId;
        }

        /**
         * Sets if we want to fetch the categories or not
         *
         * @param fetchCategories param
         * @return T
         */
        public T setFetchCategories(boolean fetchCategories) {
            _categoryQuery._fetchCategories = fetchCategories;
            return (T) this;
        }
    }

}
