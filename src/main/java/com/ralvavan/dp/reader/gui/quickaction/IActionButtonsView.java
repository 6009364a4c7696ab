/*
 * Callers push state into the buttons: listeners, theme, enabled and visible flags, the bookmarked
 * flag and the note count. User actions come back through the four InteractionListener callbacks:
 * creating a note, showing notes, toggling the bookmark, and a configuration change.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import com.ralvavan.dp.reader.sdk.UserInterfaceService;

/**
 * The quick action buttons (bookmark, notes, new note) shown over the page.
 */
public interface IActionButtonsView {
    void addInteractionListener(InteractionListener listener);

    void removeInteractionListener(InteractionListener listener);

    void applyReaderTheme(UserInterfaceService.Theme readerTheme);

    void disable();

    void enable();

    void hide();

    void show();

    void isBookmarked(boolean isBookmarked);

    void setNumberOfNotes(int numberOfNotes);

    interface InteractionListener {
        void onCreateNote();

        void onConfigurationChanged();

        void onShowNotes();

        void onToggleBookmark();
    }
}
