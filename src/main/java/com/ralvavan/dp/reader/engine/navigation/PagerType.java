/*
 * Enum with three pager kinds, Default, PagerPages and PagerArticle.
 */
package com.ralvavan.dp.reader.engine.navigation;

public enum PagerType {
    Default, PagerPages, PagerArticle
}
