/*
 * Adapts a list of Locale values for a language dropdown, showing each language's name in the
 * current configuration's locale. setData must run before the adapter is shown, because it sets
 * the list, the inflater and the colors that getCount, getItem and getView read. Each row gets a
 * background that turns to the theme's dark color with alpha when the row is selected, activated,
 * checked or pressed. Its text switches from gray to the theme's primary dark color in those same
 * states.
 */
package com.ralvavan.storekit.adapter.storemodel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.utils.StringUtils;

import java.util.List;
import java.util.Locale;

public class StoreModelLocaleArrayAdapter extends ArrayAdapter<Locale> {

    List<Locale> _data;

    LayoutInflater _inflater;

    public int _defaultColor;
    public int _selectedColor;

    public int _backgroundSelectedColor;
    public int _backgroundColoraAlpha = 80;

    public StoreModelLocaleArrayAdapter(Context context) {
        // Layout resource 0 and no list are passed, so the ArrayAdapter's own storage stays empty;
        // getCount and getItem read _data, and getView inflates its own layout.
        super(context, 0);
    }

    /**
     * A StateListDrawable uses the first entry whose states match the view, so the empty state set
     * added last is the fallback; adding it earlier would hide every entry after it.
     */
    public Drawable getBackgroundStateList(int colorNormal, int colorSelected) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorSelected));
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(colorSelected));
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(colorSelected));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colorSelected));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(colorNormal));
        return stateListDrawable;
    }

    public ColorStateList getColorStateList(int colorNormal, int colorSelected) {

        // States and colors are paired by index with the colors array below, and the empty state
        // must stay last to act as the default.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{} // default
        };

        int[] colors = new int[]{
                colorSelected,
                colorSelected,
                colorSelected,
                colorSelected,
                colorNormal
        };

        ColorStateList myList = new ColorStateList(states, colors);
        return myList;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Locale getItem(int position) {
        return _data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.sk_sm_dropdown_language_item, parent, false);
        }

        if (convertView != null) {
            // A normal color of 0 leaves the unselected background fully transparent; a new
            // drawable and color list are built on every call, recycled views included.
            AQViewUtils.setBackgroundDrawable(convertView, getBackgroundStateList(0, _backgroundSelectedColor));
            TextView text = (TextView) convertView.findViewById(R.id.languageNametextView);
            text.setTextColor(getColorStateList(_defaultColor, _selectedColor));
            // The name is produced in the configuration's locale: for example, a French locale
            // under a French configuration gives "français" before capitalizeFirstLetter is
            // applied.
            text.setText(StringUtils.capitalizeFirstLetter(_data.get(position).getDisplayLanguage(getContext().getResources().getConfiguration().locale)));
        }
        return convertView;
    }

    public void setData(List<Locale> data) {
        _data = data;
        _inflater = LayoutInflater.from(getContext());
        _selectedColor = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
        _backgroundSelectedColor = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColorWithAlpha();
        _defaultColor = Color.GRAY;
    }
}
