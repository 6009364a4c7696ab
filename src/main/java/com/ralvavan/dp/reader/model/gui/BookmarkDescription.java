package com.ralvavan.dp.reader.model.gui;

/**
 * The bookmark settings of the gui file: the quick action button it shows, if any.
 */
public class BookmarkDescription {
    private QuickActionButtonDescription _quickActionButtonDescription;

    public QuickActionButtonDescription getQuickActionButtonDescription() {
        return _quickActionButtonDescription;
    }

    public void setActionButtonDescription(QuickActionButtonDescription quickActionButtonDescription) {
        _quickActionButtonDescription = quickActionButtonDescription;
    }
}
