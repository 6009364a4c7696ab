/*
 * Holds the tab titles for a pager, a tab-selection listener and a palette flag. Equality and
 * hashCode look only at the contents of the tab array. As a result getId gives the same string for
 * two instances with equal tabs, whatever their listener or flag.
 */
package com.ralvavan.storekit.data;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;

import java.util.Arrays;

public class PagerDTO {

    private String[] _tabs;
    private TabLayout.OnTabSelectedListener _listener;
    private boolean _isPaletteEnabled;

    public PagerDTO(@NonNull final String[] tabs) {
        _tabs = tabs;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final PagerDTO pagerDTO = (PagerDTO) o;
        return Arrays.equals(_tabs, pagerDTO._tabs);
    }

    public String getId() {
        // The id is the tab-array hash written in decimal, so different tab arrays whose hashes
        // collide get the same id.
        return String.valueOf(hashCode());
    }

    public TabLayout.OnTabSelectedListener getListener() {
        return _listener;
    }

    public String[] getTabs() {
        return _tabs;
    }

    @Override
    public int hashCode() {
        return _tabs != null ? Arrays.hashCode(_tabs) : 0;
    }

    public boolean isPaletteEnabled() {
        return _isPaletteEnabled;
    }

    public void setIsPaletteEnabled(boolean isPaletteEnabled) {
        _isPaletteEnabled = isPaletteEnabled;
    }

    public void setListener(TabLayout.OnTabSelectedListener listener) {
        _listener = listener;
    }

    public void setTabs(final String[] tabs) {
        _tabs = tabs;
    }
}
