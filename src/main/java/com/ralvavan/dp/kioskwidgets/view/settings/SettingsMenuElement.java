/*
 * Pairs a menu label with the Fragment class it opens; both are set once in the constructor. The
 * label is also the key used to match panel names.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.support.v4.app.Fragment;

public class SettingsMenuElement
{
    private String _name;
    private Class<? extends Fragment> _fragment;

    public SettingsMenuElement(String name, Class<? extends Fragment> fragment)
    {
        _name = name;
        _fragment = fragment;
    }

    public Class<? extends Fragment> getFragment()
    {
        return _fragment;
    }

    public String getName()
    {
        return _name;
    }
}
