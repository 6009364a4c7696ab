/*
 * Hosts the settings ListView inflated from its layout resource and forwards row taps to a single
 * listener. Every constructor inflates the resource into this view and then wires the list: a 1dp
 * spacer header on screens under 600dp, a 1dp spacer footer on all screens, and this view as click
 * listener. Taps are checked at once and passed on with their raw ListView position, header and
 * footer included, so the listener must map positions back to adapter indices.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

public class SettingsMenuLayout extends LinearLayout implements AdapterView.OnItemClickListener
{
    private ListView _menuListView;

    private static final int XML_RESOURCE = R.layout.settings_menu;

    private SettingsMenuLayoutListener _settingsMenuLayoutListener;

    /**
     * All three constructors run the same setup, so the view works whether built in code or
     * inflated from XML.
     */
    public SettingsMenuLayout(Context context)
    {
        super(context);

        initialize(XML_RESOURCE);
    }

    public SettingsMenuLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialize(XML_RESOURCE);
    }

    public SettingsMenuLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialize(XML_RESOURCE);
    }

    private void initialize(int resourceViewId)
    {
        // Inflation must come first because linkIdsToViews looks up the ListView among the
        // inflated children.
        buildUI(resourceViewId);
        linkIdsToViews();
    }

    // ==========================================================
    // Building methods
    // ==========================================================
    private void buildUI(int xml)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated views as children of this layout instead of returning a separate
        // root.
        inflater.inflate(xml, this);
    }

    private void linkIdsToViews()
    {
        _menuListView = (ListView) findViewById(R.id.settings_menu_listview);

        // Small screens get a 1dp header view
        if (DeviceUtils.getSmallestScreenWithDP(getContext()) < 600)
        {
            // Added in the constructor, so the spacers exist before setAdapter is called from
            // outside.
            View header = new View(getContext());
            AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    Pixels.convertDipsToPixels(1));
            header.setLayoutParams(headerParams);
            // This header shifts every row down by one on small screens; SettingsMenuFragment
            // subtracts one from clicked positions to compensate.
            _menuListView.addHeaderView(header);
        }

        View footer = new View(getContext());
        AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(1));
        footer.setLayoutParams(footerParams);
        // The footer sits at position adapter count plus header count, which the fragment's bounds
        // check rejects.
        _menuListView.addFooterView(footer);

        _menuListView.setOnItemClickListener(this);
    }

    // ==========================================================
    // Listener Methods/Interfaces
    // ==========================================================
    public interface SettingsMenuLayoutListener
    {
        public void onSettingsItemSelected(int index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Select clicked item and notify listener
        selectItem(position);
        // The row is checked before the listener runs, so the highlight moves even when the
        // listener ignores the index.
        performSettingsItemSelected(position);
    }

    // ==========================================================
    // Listener Methods/Interfaces
    // ==========================================================
    public void performSettingsItemSelected(int index)
    {
        // Public so code can trigger a selection without a tap; it does nothing until a listener
        // is set.
        if (_settingsMenuLayoutListener != null)
        {
            _settingsMenuLayoutListener.onSettingsItemSelected(index);
        }
    }

    // ==========================================================
    // Getters/Setters
    // ==========================================================
    public void selectItem(int index)
    {
        // Takes a ListView position that counts any header row, not a menu index.
        _menuListView.setItemChecked(index, true);
    }

    public void setAdapter(AFGenAdapter<SettingsMenuElement> adapter)
    {
        _menuListView.setAdapter(adapter);
    }

    public void setSettingsMenuLayoutListener(SettingsMenuLayoutListener listener)
    {
        _settingsMenuLayoutListener = listener;
    }
}
