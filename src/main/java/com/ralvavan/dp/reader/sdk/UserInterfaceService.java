/*
 * Declares the SDK user interface service: showing and hiding the reader UI and its features, and
 * themes built from an Android theme, two colors or the document. It also registers insets and
 * interactivity listeners and offers dispatch methods for user jumps and clicks.
 */
package com.ralvavan.dp.reader.sdk;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

public interface UserInterfaceService extends Service {
    void addInsetsListener(InsetsListener insetsListener);
    void addInteractivityListener(InteractivityListener interactivityListener);
    /**
     * Each dispatch method takes the same arguments as the InteractivityListener callback of
     * matching name, such as dispatchTocJump and onTocJump.
     */
    void dispatchAnnotationJump(AnnotationService.Annotation annotation, Location location);
    void dispatchAnnotationsToggled(boolean visible);
    void dispatchBrowserJump(Location location);
    void dispatchFeatureStateChanged(int featureCode, boolean visible);
    void dispatchMenuItemClicked(int menuItemId);
    void dispatchTocJump(TableOfContentsService.TableOfContentItem tocItem, Location targetLocation);
    Theme generateThemeFromAndroidTheme(Resources.Theme theme);
    Theme generateThemeFromColors(int uiColor, int accentColor);
    Theme generateThemeFromDocument();
    /**
     * The int overloads of generateThemeFromDocument and setTheme take a bar value that the plain
     * versions lack.
     */
    Theme generateThemeFromDocument(int bar);
    Theme getTheme();
    void hide();
    boolean isFeatureVisible(int featureCode);
    boolean isUIVisible();
    void removeInsetsListener(InsetsListener insetsListener);
    void removeInteractivityListener(InteractivityListener interactivityListener);
    /**
     * Unlike isFeatureVisible and dispatchFeatureStateChanged, takes a waitForTimer flag.
     */
    void requestFeatureState(int featureCode, boolean visible, boolean waitForTimer);
    void setTheme(Theme theme);
    void setTheme(Theme theme, int bar);
    void setUIGestureListener(GestureListener listener);
    /**
     * Sets visibility with an animation flag; show and hide take none.
     */
    void setUIState(boolean visible, boolean animated);
    void show();

    /**
     * Theme extends Serializable, so an implementation's fields must be serializable for a theme
     * to be written out.
     */
    interface Theme extends java.io.Serializable {
        void apply(View root);
        int getAccentColor();
        int getDarkPrimaryColor();
        int getDividerColor();
        int getIconColor();
        int getTextPrimaryColor();
        int getTextSecondaryColor();
        int getUIBackgroundColor();
        int getWindowBackgroundColor();
    }

    interface InsetsListener {
        void onApplyReaderInsets(Rect insets);
    }

    interface Themeable {
        void onApplyTheme(Theme theme);
    }

    interface InteractivityListener {
        void onAnnotationJump(AnnotationService.Annotation annotation, Location location);
        void onAnnotationsToggled(boolean visible);
        void onBrowserJump(Location location);
        void onFeatureStateChanged(int featureCode, boolean visible);
        void onMenuItemClicked(int menuItemId);
        void onTocJump(TableOfContentsService.TableOfContentItem tocItem, Location targetLocation);
    }
}
