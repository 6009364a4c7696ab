package com.ralvavan.utils;

import java.util.ArrayList;
import java.util.List;

public class FilterUtils {

    public enum FilterStrategy {
        /**
         * Return true if all predicate applied.
         */
        ALL,

        /**
         * Return true if one predicate is applied.
         */
        ANY,

        /**
         * Return true if none predicate is applied.
         */
        NONE,

        /**
         * Return true if at least x number of predicate are applied
         */
        AT_LEAST
    }

    /**
     * Composite predicate that only evaluates its child filters and never tests the object itself.
     * A filter with no children therefore accepts everything.
     */
    public static class Filter<T> implements CollectionsUtils.Predicate<T> {

        private FilterStrategy _strategy;
        private List<Filter<T>> _filters;

        //used with FilterStrategy.AT_LEAST
        private int _atLeasNumbertOfSatisfiedFilter = 1;

        /**
         * The default is ALL with a threshold of 1, so a bare Filter behaves as a logical AND of
         * its children.
         */
        public Filter() {
            strategy(FilterStrategy.ALL);
        }

        private boolean processChainedFilters(T object) {
            // With no child filters, every strategy gives true.
            if (_filters == null || _filters.size() == 0) {
                return true;
            }

            int numberOfFilterSatisfied = 0;
            for (Filter<T> filter : _filters) {

                if (filter.apply(object)) {
                    // The count grows only on a match, and AT_LEAST checks it after each one. For
                    // example, with a threshold of 2 and results true, false, true, it returns at
                    // the third filter.
                    numberOfFilterSatisfied++;

                    // One predicate is satisfied then return true
                    if (_strategy == FilterStrategy.ANY) {
                        return true;
                    }

                    //check if at least x number of predicate are applied
                    if (_strategy == FilterStrategy.AT_LEAST && numberOfFilterSatisfied >= _atLeasNumbertOfSatisfiedFilter) {
                        return true;
                    }

                    // At least one predicate is satisfied then return false
                    if (_strategy == FilterStrategy.NONE) {
                        return false;
                    }
                } else {
                    // At least one predicate is not satisfied then return false
                    if (_strategy == FilterStrategy.ALL) {
                        return false;
                    }
                }
            }

            // No filter decided the result
            return _strategy != FilterStrategy.ANY
                    && (_strategy != FilterStrategy.AT_LEAST || numberOfFilterSatisfied >= _atLeasNumbertOfSatisfiedFilter);
        }

        /**
         * The list is created on the first add. Children are evaluated in insertion order, which
         * matters because evaluation stops at the first deciding result.
         */
        public Filter<T> addFilter(final Filter<T> filter) {
            if (_filters == null) {
                _filters = new ArrayList<Filter<T>>();
            }
            _filters.add(filter);
            return this;
        }

        @Override
        public boolean apply(T object) {
            return processChainedFilters(object);
        }

        /**
         * Set the filter strategy
         */
        public Filter<T> strategy(FilterStrategy strategy) {
            _strategy = strategy;
            return this;
        }

        /**
         * Set the filter strategy
         */
        public Filter<T> strategy(FilterStrategy strategy, int atLeasNumbertOfSatisfiedFilter) {
            _strategy = strategy;
            // The threshold is read only while the strategy is AT_LEAST.
            _atLeasNumbertOfSatisfiedFilter = atLeasNumbertOfSatisfiedFilter;
            return this;
        }
    }

}
