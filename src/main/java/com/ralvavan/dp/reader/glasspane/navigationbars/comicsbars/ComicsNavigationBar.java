/*
 * Same glasspane wrapper as the detector bar, here registered under code 11, in groups 0 and 12,
 * with a ComicsView that starts fully transparent. Visibility requests and setFeatureState with a
 * non-null tag set the activation flag and desired group in the same way. Unlike the detector bar,
 * the flag is not cleared on position changes, so it persists across pages. This bar also hides
 * the view while fading or while group 12 is current, and forwards the previous and next enable
 * states to the view.
 */
package com.ralvavan.dp.reader.glasspane.navigationbars.comicsbars;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar used by the Comics engine, to support the panel navigation feature.
 */
public class ComicsNavigationBar extends Glasspane.GlasspaneBar implements GuidedNavigationManager.IBarManager
{
    private ComicsView _layoutBar;

    public ComicsNavigationBar(@NonNull Glasspane glasspane)
    {
        // Code 11 here, matching the code setBarVisibility requests.
        super(glasspane, 11, 11, getGroupCodesSupForBar());
    }

    // ---------------------------
    // Glasspane.GlasspaneBar overridings.
    // ---------------------------

    private static List<Integer> getGroupCodesSupForBar()
    {
        // A new list per call; the same groups 0 and 12 as the detector bar.
        List<Integer> groupCodes = new ArrayList<Integer>();
        groupCodes.add(0);
        groupCodes.add(12);
        return groupCodes;
    }

    @Override
    public View getBar()
    {
        return _layoutBar;
    }

    @NonNull
    @Override
    public View getView()
    {
        return _layoutBar;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String edition, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView)
    {
        _layoutBar = (ComicsView) LayoutInflater.from(context).inflate(R.layout.afdpreader_comics_layout, readerView, false);
        // Passing false for displayPrevious sets alpha 0, so nothing shows until onChangeFeature
        // makes it opaque.
        _layoutBar.initialize(context, document.isRightToLeftMode(), false);
        GlasspaneLayout.LayoutParams params = new GlasspaneLayout.LayoutParams(-1, -1, GlasspaneLayout.LayoutParams.Position.CONTENT);
        _layoutBar.setLayoutParams(params);
        return _layoutBar;
    }

    @Override
    public boolean isBarVisible()
    {
        // A null Boolean means no state change has happened yet and counts as hidden.
        return _featureActivated != null && _featureActivated;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
        //Do Nothing
    }

    @Override
    public void onChangeFeature(boolean fade)
    {
        // Example: with fade false and current group 12, the view goes transparent; with fade
        // false and group 0, it becomes opaque. Any call with fade true hides it.
        if (fade || getGlasspane().getCurrentGroup() == 12)
        {
            _layoutBar.displayButtons(false);
        }
        else
        {
            _layoutBar.displayButtons(true);
        }
    }

    @Override
    public void onFadeIn(boolean animated)
    {
        //Do Nothing
    }

    @Override
    public void onFadeOut(boolean animated)
    {
        //Do Nothing
    }

    @Override
    public void setBarListener(INavigationBarListener listener)
    {
        _layoutBar.setNavigationListener(listener);
    }

    @Override
    public void setBarVisibility(boolean visibility)
    {
        // A new non-null tag, so the tag check in setFeatureState passes.
        getGlasspane().requestFeatureVisibility(11, visibility, true, new Object());
    }

    @Override
    public void setButtonEnabled(int entryID, boolean enabled)
    {
        // Entry 3 maps to previous and 4 to next; other IDs are ignored. The view only stores
        // these flags.
        switch (entryID)
        {
            case 3:
                _layoutBar.setEnabledPrevious(enabled);
                break;

            case 4:
                _layoutBar.setEnabledNext(enabled);
                break;
        }
    }

    @Override
    public void setFeatureState(boolean visible, boolean fade, @Nullable Object tag)
    {
        super.setFeatureState(visible, fade, tag);
        // A null tag updates only the base-class state.
        if (tag != null)
        {
            if (visible)
            {
                _featureActivated = true;
                getGlasspane().setDesiredGroup(_groupCode);
            }
            else
            {
                _featureActivated = false;
                // On hide, the glasspane picks an activated group or none instead of keeping this
                // bar's group.
                getGlasspane().setDesiredGroupActivatedOrNoneGroup();
            }
        }
    }

    // ---------------------------
    // IBarManager overrides
    // ---------------------------

    @Override
    public void reset()
    {
        //Do Nothing
    }
}
