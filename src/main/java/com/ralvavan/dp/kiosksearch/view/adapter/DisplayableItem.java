package com.ralvavan.dp.kiosksearch.view.adapter;

/**
 * An item shown in a search list. The id tells whether two items stand for the same row.
 */
public interface DisplayableItem
{
    String getItemId();
}
