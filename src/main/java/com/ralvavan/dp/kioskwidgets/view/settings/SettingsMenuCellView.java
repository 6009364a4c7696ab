/*
 * Shows one settings menu row. The constructor inflates the row layout into this LinearLayout and
 * caches its title TextView, and updateModel later writes a SettingsMenuElement's name into that
 * title. The generic adapter works with the row through the AFIGenItem interface.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.utils.adapter.AFIGenItem;

public class SettingsMenuCellView extends LinearLayout implements AFIGenItem<SettingsMenuElement>
{
    private TextView _titleTextView;

    public SettingsMenuCellView(Context context)
    {
        super(context);
        buildUI();
    }

    private void linkViewsToIds()
    {
        _titleTextView = (TextView) findViewById(R.id.settings_menu_cellview_title_textview);
    }

    public void buildUI()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the row views as children of this layout, so the title lookup that follows
        // finds them.
        inflater.inflate(R.layout.settings_menu_cellview, this);
        linkViewsToIds();
    }

    @Override
    public void updateModel(SettingsMenuElement model)
    {
        // Works only after buildUI has cached the TextView, which the constructor does.
        _titleTextView.setText(model.getName());
    }
}
