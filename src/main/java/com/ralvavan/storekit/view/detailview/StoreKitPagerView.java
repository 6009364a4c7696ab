/*
 * Wraps a TabLayout whose tabs, listener and colors come from a PagerDTO given to updateModel. Tab
 * events are forwarded to the DTO's listener. Each selection is also stored in a static map keyed
 * by the DTO id, so a new view for the same id reselects that tab. Tab colors come from the
 * hosting activity's palette when the DTO enables it, otherwise from the theme's primary dark
 * color. The view subscribes to palette updates only while attached to a window.
 */
package com.ralvavan.storekit.view.detailview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.PagerDTO;
import com.ralvavan.storekit.util.palette.OnPaletteGeneratedListener;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.HashMap;
import java.util.Map;

public class StoreKitPagerView extends FrameLayout implements StoreKitGenericItemInterface<PagerDTO>,
        TabLayout.OnTabSelectedListener, OnPaletteGeneratedListener {

    /**
     * Static handler bound to the looper of the thread that loads this class; shared by all
     * instances for deferred tab selection.
     */
    private static final Handler handler = new Handler();
    /**
     * Shared by all instances and kept until resetPagerPositionMap: DTO id mapped to the last
     * selected tab position.
     */
    private static Map<String, Integer> SELECTED_TAB_INDEX_MAP = new HashMap<>();
    private PagerDTO _dto;
    /**
     * Color for the selected tab text and the indicator.
     */
    private int _backgroundTabColor;

    private TabLayout _tabLayout;
    private TabLayout.OnTabSelectedListener _listener;
    private StoreKitPalette.StoreKitPaletteInterface _storeKitPaletteInterface;

    public StoreKitPagerView(Context context) {
        this(context, null);
    }

    public StoreKitPagerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public StoreKitPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    // -- Generation Methods --
    private void buildUI() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.sk_tablayout, this, true);
        _tabLayout = (TabLayout) findViewById(R.id.storekit_tablayout_view);
    }

    /**
     * The theme color is used only when no palette source is set. With a source whose palette is
     * still null, the previous color is kept.
     */
    private void getBackgroundColor() {
        if (_storeKitPaletteInterface != null) {
            getPaletteColors();
        } else
            _backgroundTabColor = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
    }

    /**
     * Takes the palette's dark color with app_solid_primary_color as its fallback.
     * Context.getColor exists only from Android M, so older versions go through Resources.
     */
    private void getPaletteColors() {
        if (!isPaletteInterfaceEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                _backgroundTabColor = _storeKitPaletteInterface.getStoreKitPalette().getDarkColor(getContext().getColor(R.color.app_solid_primary_color));
            else
                _backgroundTabColor = _storeKitPaletteInterface.getStoreKitPalette().getDarkColor(getContext().getResources().getColor(R.color.app_solid_primary_color));
        }
    }

    /**
     * Makes every pager fall back to tab 0 on its next updateModel.
     */
    public static void resetPagerPositionMap() {
        SELECTED_TAB_INDEX_MAP.clear();
    }

    @SuppressWarnings("deprecation")
    private void setTabColors() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Unselected tabs use the primary text color; the selected tab and its indicator use
            // _backgroundTabColor.
            _tabLayout.setTabTextColors(getResources().getColor(R.color.app_solid_primary_text_color, getContext().getTheme()), _backgroundTabColor);
        } else {
            _tabLayout.setTabTextColors(getResources().getColor(R.color.app_solid_primary_text_color), _backgroundTabColor);
        }
        _tabLayout.setSelectedTabIndicatorColor(_backgroundTabColor);
    }
    //---------------------------


    // -- Getters And Setters --
    public boolean isPaletteInterfaceEmpty() {
        return _storeKitPaletteInterface == null || _storeKitPaletteInterface.getStoreKitPalette() == null;
    }
    //---------------------------


    // -- Lifecycle View --
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing here and unsubscribing on detach ties palette callbacks to the view's time
        // in a window; updateModel subscribes directly only when already attached.
        if (!isPaletteInterfaceEmpty())
            _storeKitPaletteInterface.getStoreKitPalette().addPaletteListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isPaletteInterfaceEmpty())
            _storeKitPaletteInterface.getStoreKitPalette().removePaletteListener(this);
    }
    //---------------------------


    // -- Interface Implementation --
    @Override
    public void onPaletteGenerated(@Nullable Palette palette) {
        // A newly generated palette recomputes the color and repaints the tabs.
        getPaletteColors();
        setTabColors();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (_listener != null)
            _listener.onTabReselected(tab);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Relies on updateModel having set _dto, since this view is registered as the tab listener
        // only there.
        SELECTED_TAB_INDEX_MAP.put(_dto.getId(), tab.getPosition());
        if (_listener != null)
            _listener.onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (_listener != null)
            _listener.onTabUnselected(tab);
    }
    //---------------------------


    @Override
    public void removeAllViews() {
        //Remove the tab listener first
        _listener = null;
        super.removeAllViews();
    }


    // -- StoreKitGenericItemInterface Implementation --
    @Override
    public void updateModel(PagerDTO data) {
        // Requires a non-null DTO, as its listener is read straight away.
        _dto = data;
        _listener = _dto.getListener();

        _tabLayout.setOnTabSelectedListener(this);

        // With no tabs, the existing tabs, colors and palette subscription are left unchanged.
        if (_dto.getTabs() != null && _dto.getTabs().length > 0) {
            _tabLayout.removeAllTabs();

            for (String tab : data.getTabs()) {
                // Tabs are added unselected so building them fires no selection; the stored
                // selection is applied afterwards.
                _tabLayout.addTab(_tabLayout.newTab().setText(tab), false);
            }

            if (data.isPaletteEnabled()) {
                //View contained to a StoreKit activity
                _storeKitPaletteInterface = (StoreKitPalette.StoreKitPaletteInterface) getContext();
                if (ViewCompat.isAttachedToWindow(this) && !isPaletteInterfaceEmpty())
                    _storeKitPaletteInterface.getStoreKitPalette().addPaletteListener(this);
            } else {
                // Unsubscribes from the previous palette before dropping it, so getBackgroundColor
                // uses the theme color and later palette updates no longer repaint this view.
                if (!isPaletteInterfaceEmpty())
                    _storeKitPaletteInterface.getStoreKitPalette().removePaletteListener(this);
                _storeKitPaletteInterface = null;
            }

            getBackgroundColor();

            setTabColors();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final int selectedTabIndex;
                    // Restores the stored position or tab 0. If the DTO now has fewer tabs, for
                    // example a stored 3 with only two tabs, getTabAt returns null and no tab is
                    // selected.
                    if (SELECTED_TAB_INDEX_MAP.containsKey(_dto.getId())) {
                        selectedTabIndex = SELECTED_TAB_INDEX_MAP.get(_dto.getId());
                    } else
                        selectedTabIndex = 0;
                    TabLayout.Tab tab = _tabLayout.getTabAt(selectedTabIndex);
                    if (tab != null) {
                        tab.select();
                    }
                }
            };
            // Selection runs on a later turn of the looper instead of inline. Selecting calls
            // onTabSelected, which writes the position back into the map.
            handler.post(runnable);
        }
    }
    //---------------------------
}
