package com.ralvavan.dp.reader.gui.quickaction;

/**
 * A single quick action button (the bookmark button) shown over the page.
 */
public interface IActionButtonView {
    void addInteractionListener(InteractionListener interactionListener);

    void checked(boolean checked);

    void disable();

    void enable();

    void hide();

    void show();

    interface InteractionListener {
        void onToggle();

        void onConfigurationChanged();
    }
}
