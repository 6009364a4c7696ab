/*
 * Its nested Builder fixes the item type to ISSUE and implements create, which hands the builder
 * to the protected constructor.
 */
package com.ralvavan.dp.connection.model.query;

import com.ralvavan.dp.connection.ConnectionGlobals;

/**
 * Query of the issues of a category.
 */
public class IssueCategoryQuery extends CategoryQuery {

    protected IssueCategoryQuery(Builder builder) {
        super(builder);
    }

    public static class Builder extends CategoryQuery.InternalBuilder<Builder, IssueCategoryQuery> {

        /**
         * Takes only the category id, so the item type cannot be chosen.
         */
        public Builder(String categoryId) {
            super(categoryId, ConnectionGlobals.CategoryItemsType.ISSUE);
        }

        @Override
        protected IssueCategoryQuery create(Builder builder) {
            return new IssueCategoryQuery(builder);
        }
    }
}
