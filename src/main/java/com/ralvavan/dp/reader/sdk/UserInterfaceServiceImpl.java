/*
 * Implements UserInterfaceService on top of the hosting ReaderActivity and its Glasspane.
 * Visibility, feature-state and theme requests are forwarded to them, with SDK feature codes
 * translated through UserInterfaceUtils. Two listener lists are kept: the dispatch methods fan
 * events out to every interactivity listener in registration order, and as a
 * GlasspaneLayout.InsetsListener it hands each inset change to the registered insets listeners.
 * onReaderContextFinish ends this fan-out by emptying both lists. The nested theme classes hold
 * the nine colors that ThemeUtils fills in; one variant restyles a view tree and the other does
 * nothing.
 */
package com.ralvavan.dp.reader.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.ColorStateListBuilder;

import java.util.ArrayList;
import java.util.List;

class UserInterfaceServiceImpl implements UserInterfaceService, GlasspaneLayout.InsetsListener {
    /**
     * Plain ArrayLists: a listener added twice receives each event twice, and remove takes out one
     * occurrence. A callback must not add or remove listeners, because the for-each loops would
     * then throw ConcurrentModificationException.
     */
    final List<InsetsListener> _insetsListeners = new ArrayList<>();
    final List<InteractivityListener> _interactivityListeners = new ArrayList<>();
    ReaderActivity _container;
    /**
     * Result of generateThemeFromDocument(); it is filled on the first call and never cleared in
     * this class.
     */
    Theme _docThemeCache = null;
    Glasspane _glasspane;

    /**
     * The context must be a ReaderActivity, otherwise the cast throws ClassCastException.
     */
    UserInterfaceServiceImpl(Context context) {
        _container = (ReaderActivity) context;
        _glasspane = getGlasspane();
    }

    /**
     * If the activity had no glasspane yet when the constructor ran, later calls ask again until a
     * non-null one is returned, which is then kept.
     */
    private Glasspane getGlasspane() {
        if (_glasspane == null) {
            _glasspane = _container.getGlasspane();
        }

        return _glasspane;
    }

    public void addInsetsListener(@NonNull InsetsListener insetsListener) {
        _insetsListeners.add(insetsListener);
    }

    public void addInteractivityListener(@NonNull InteractivityListener interactivityListener) {
        _interactivityListeners.add(interactivityListener);
    }

    /**
     * Calls each interactivity listener in the order added; the other dispatch methods below
     * follow the same pattern.
     */
    public void dispatchAnnotationJump(@NonNull AnnotationService.Annotation annotation, @NonNull Location location) {
        for (InteractivityListener il : _interactivityListeners) {
            il.onAnnotationJump(annotation, location);
        }
    }

    public void dispatchAnnotationsToggled(boolean visible) {
        for (InteractivityListener il : _interactivityListeners) {
            il.onAnnotationsToggled(visible);
        }
    }

    public void dispatchBrowserJump(@NonNull Location location) {
        for (InteractivityListener il : _interactivityListeners) {
            il.onBrowserJump(location);
        }
    }

    public void dispatchFeatureStateChanged(int featureCode, boolean visible) {
        for (InteractivityListener il : _interactivityListeners) {
            il.onFeatureStateChanged(featureCode, visible);
        }
    }

    public void dispatchMenuItemClicked(int menuItemId) {
        for (InteractivityListener il : _interactivityListeners) {
            il.onMenuItemClicked(menuItemId);
        }
    }

    public void dispatchTocJump(@NonNull TableOfContentsService.TableOfContentItem tocItem, @NonNull Location targetLocation) {
        for (InteractivityListener il : _interactivityListeners) {
            il.onTocJump(tocItem, targetLocation);
        }
    }

    @NonNull
    public Theme generateThemeFromAndroidTheme(@NonNull Resources.Theme theme) {
        return ThemeUtils.generateThemeFromAndroidTheme(theme);
    }

    @NonNull
    public Theme generateThemeFromColors(@ColorInt int uiColor, @ColorInt int accentColor) {
        return ThemeUtils.generateThemeFromColors(uiColor, accentColor);
    }

    @NonNull
    public Theme generateThemeFromDocument() {
        // Only the first call builds the theme. Later calls return the cached one, even if the
        // menu bar color has changed since. A document without a menu bar counts as white, as in
        // generateThemeFromDocument(1).
        if (_docThemeCache == null) {
            MenuBarDescription menuBar = _container.getAveDocument().getMenuBar();
            int menuBarBackground = menuBar != null ? menuBar.getBackgroundColor() : Color.WHITE;
            _docThemeCache = generateThemeFromColors(
                    menuBarBackground, AQColorUtils.getVibrantColorFromBackground(menuBarBackground));
        }

        return _docThemeCache;
    }

    /**
     * Switches on the raw value: 1 reads the menu bar, 2 the browse bar of the document's best
     * layout for this activity, and anything else counts as white. White gives null instead of a
     * theme, even for a bar whose background really is Color.WHITE. Unlike the no-argument
     * overload, nothing is cached.
     */
    @Nullable
    public Theme generateThemeFromDocument(int bar) {
        int color;

        switch (bar) {
            case 1:
                MenuBarDescription bard = _container.getAveDocument().getMenuBar();
                color = bard != null ? bard.getBackgroundColor() : Color.WHITE;

                break;
            case 2:
                BrowseBarDescription browseBarDescription = _container.getAveDocument().getBestLayout(_container).getBrowseBar();
                color = browseBarDescription != null ? browseBarDescription.getBackgroundColor() : Color.WHITE;

                break;
            default:
                color = Color.WHITE;
        }

        return color != Color.WHITE ? generateThemeFromColors(color, AQColorUtils.getVibrantColorFromBackground(color)) : null;
    }

    public Theme getTheme() {
        return _container.getReaderTheme();
    }

    /**
     * Toggles only while the glasspane is visible, so repeated calls do not flip it back; show()
     * is the mirror case.
     */
    public void hide() {
        if (isUIVisible())
            _container.getGlasspane().toggleVisibilityWithAnimation();
    }

    /**
     * Returns false when the glasspane has no bar for the translated feature code.
     */
    public boolean isFeatureVisible(int featureCode) {
        Glasspane.GlasspaneBar bar = getGlasspane().getBarByFeatureID(UserInterfaceUtils.mapFeatureCodeFromSDKToInternal(featureCode));
        return bar != null && bar.getBarState();
    }

    public boolean isUIVisible() {
        return getGlasspane().getVisibility() == View.VISIBLE;
    }

    /**
     * Called by GlasspaneLayout with the computed reader insets; the same Rect goes to each insets
     * listener.
     */
    public void onApplyReaderInsets(Rect calculated) {
        for (InsetsListener listener : _insetsListeners) {
            listener.onApplyReaderInsets(calculated);
        }
    }

    /**
     * Empties both lists so no further events reach SDK listeners, and detaches the glasspane
     * gesture listener from the activity.
     */
    public void onReaderContextFinish() {
        _interactivityListeners.clear();
        _insetsListeners.clear();

        if (_container != null) {
            _container.setOnGlasspaneGestureListener(null);
        }
    }

    public void removeInsetsListener(@NonNull InsetsListener insetsListener) {
        _insetsListeners.remove(insetsListener);
    }

    public void removeInteractivityListener(@NonNull InteractivityListener interactivityListener) {
        _interactivityListeners.remove(interactivityListener);
    }

    public void requestFeatureState(int featureCode, boolean visible, boolean waitForTimer) {
        getGlasspane().requestFeatureVisibility(UserInterfaceUtils.mapFeatureCodeFromSDKToInternal(featureCode), visible, waitForTimer, null);
    }

    public void setTheme(@NonNull Theme theme) {
        _container.setReaderTheme(theme);
    }

    /**
     * Here bar is an SDK feature code passed through mapFeatureCodeFromSDKToInternal, unlike
     * generateThemeFromDocument(int), which switches on the raw value.
     */
    public void setTheme(@NonNull Theme theme, int bar) {
        getGlasspane().dispatchApplyTheme(theme, UserInterfaceUtils.mapFeatureCodeFromSDKToInternal(bar));
    }

    /**
     * onSingleTapUp fires on the up event of a tap without waiting to rule out a double tap, and
     * returning true marks the event consumed.
     */
    public void setUIGestureListener(final GestureListener listener) {
        _container.setOnGlasspaneGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onSingleTapConfirmed(e);
                return true;
            }
        });
    }

    /**
     * Without animation, hiding uses View.GONE rather than INVISIBLE, so the glasspane takes no
     * layout space.
     */
    public void setUIState(boolean visible, boolean animated) {
        if (animated)
            getGlasspane().setVisibilityWithAnimation(visible);
        else
            getGlasspane().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void show() {
        if (!isUIVisible())
            _container.getGlasspane().toggleVisibilityWithAnimation();
    }

    /**
     * Color holder shared by both theme variants; ThemeUtils writes the package-private fields
     * directly, and the getters return them unchanged.
     */
    static abstract class AbsThemeImpl implements Theme {
        @ColorInt int _accent;
        @ColorInt int _darkPrimary;
        @ColorInt int _divider;
        @ColorInt int _icon;
        @ColorInt int _navigationBar;
        @ColorInt int _textPrimary;
        @ColorInt int _textSecondary;
        @ColorInt int _uiBackground;
        @ColorInt int _windowBackground;

        public int getAccentColor() {
            return _accent;
        }

        public int getDarkPrimaryColor() {
            return _darkPrimary;
        }

        public int getDividerColor() {
            return _divider;
        }

        public int getIconColor() {
            return _icon;
        }

        public int getTextPrimaryColor() {
            return _textPrimary;
        }

        public int getTextSecondaryColor() {
            return _textSecondary;
        }

        public int getUIBackgroundColor() {
            return _uiBackground;
        }

        public int getWindowBackgroundColor() {
            return _windowBackground;
        }
    }

    /**
     * apply(View) does nothing, so a theme from ThemeUtils.Builder.buildNoApply() only supplies
     * colors to code that reads them.
     */
    static class ThemeImplNoApply extends AbsThemeImpl {
        public void apply(View root) {
        }
    }

    static class ThemeImplWithApply extends AbsThemeImpl {
        /**
         * Recurses depth first through children in index order and styles only leaf views; a
         * ViewGroup itself is never recolored.
         */
        public void apply(View root) {
            if (root instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) root;
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++)
                    apply(parent.getChildAt(i));
            } else {
                // These are separate ifs, not else-ifs, because the types nest: a Button is also a
                // TextView and a SeekBar is also a ProgressBar, so such views pass through more
                // than one block.
                if (root instanceof TextView) {
                    TextView textView = (TextView) root;
                    textView.setTextColor(getTextPrimaryColor());
                    textView.setHintTextColor(getTextSecondaryColor());
                    textView.setHighlightColor(getAccentColor());
                    textView.setLinkTextColor(getAccentColor());
                }

                // Runs after the TextView block, so this state list replaces the plain primary
                // text color set there.
                if (root instanceof Button) {
                    Button button = (Button) root;
                    button.setTextColor(new ColorStateListBuilder() {{
                        append(getAccentColor(), ColorStateListBuilder.ENABLED);
                        append(getTextSecondaryColor(), ColorStateListBuilder.DISABLED);
                    }}.build());

                    ViewCompat.setBackgroundTintList(button, new ColorStateListBuilder() {{
                        append(getAccentColor(), ColorStateListBuilder.UNPRESSED, ColorStateListBuilder.ENABLED);
                        append(getTextPrimaryColor(), ColorStateListBuilder.PRESSED);
                        append(getTextSecondaryColor(), ColorStateListBuilder.DISABLED);
                    }}.build());
                }

                if (root instanceof ProgressBar) {
                    ProgressBar bar = (ProgressBar) root;
                    Drawable drawable;

                    // Each drawable is wrapped with DrawableCompat and set back on the bar so the
                    // tint takes effect; a null drawable is skipped.
                    if (bar.getProgressDrawable() != null) {
                        drawable = DrawableCompat.wrap(bar.getProgressDrawable());
                        DrawableCompat.setTint(drawable, getAccentColor());
                        bar.setProgressDrawable(drawable);
                    }

                    if (bar.getIndeterminateDrawable() != null) {
                        drawable = DrawableCompat.wrap(bar.getIndeterminateDrawable());
                        DrawableCompat.setTint(drawable, getAccentColor());
                        bar.setIndeterminateDrawable(drawable);
                    }
                }

                // A SeekBar has already had its progress drawables tinted above; this adds the
                // thumb.
                if (root instanceof SeekBar) {
                    SeekBar bar = (SeekBar) root;
                    Drawable drawable = DrawableCompat.wrap(bar.getThumb());
                    DrawableCompat.setTint(drawable, getAccentColor());
                    bar.setThumb(drawable);
                }
            }
        }
    }
}
