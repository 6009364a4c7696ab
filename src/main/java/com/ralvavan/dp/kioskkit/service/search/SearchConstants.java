package com.ralvavan.dp.kioskkit.service.search;

/**
 * Constants of the catalogue search.
 */
public final class SearchConstants
{
    /**
     * Metadata keys whose values the local search looks into.
     */
    public static final String[] METADATA_WANTED = {"subtitle", "author", "keywords"};

    private SearchConstants()
    {
    }
}
