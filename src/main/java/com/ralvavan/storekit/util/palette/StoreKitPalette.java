/*
 * Stores dark, light and medium color ints for themed views, plus a list of listeners that receive
 * a generated Palette. The dark and light getters return the stored color only while the palette
 * is enabled and that color is set; otherwise they fall back to a default, which is the app's
 * primary color resource when the caller passes NO_COLOR. Only the three color ints go through a
 * Parcel, written and read in the order dark, light, medium.
 */
package com.ralvavan.storekit.util.palette;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.graphics.Palette;

import com.ralvavan.kiosk.R;

import java.util.ArrayList;

public class StoreKitPalette implements Parcelable {

    /**
     * Marks a color as unset. As an ARGB int, -1 is also opaque white, so a stored white reads as
     * unset and a white default is replaced by the primary color.
     */
    public final static int NO_COLOR = -1;

    protected int _darkColor = NO_COLOR;
    protected int _lightColor = NO_COLOR;
    protected int _mediumColor = NO_COLOR;
    protected boolean _paletteEnabled = true;

    /**
     * Holds each listener once, by equals, in the order added.
     */
    protected ArrayList<OnPaletteGeneratedListener> _onPaletteGeneratedListenerList;

    /**
     * Store the context of the palette's creator
     */
    private Context _context;

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public StoreKitPalette createFromParcel(Parcel in) {
            return new StoreKitPalette(in);
        }

        public StoreKitPalette[] newArray(int size) {
            return new StoreKitPalette[size];
        }
    };

    public StoreKitPalette(Context context) {
        this._context = context;
        this._onPaletteGeneratedListenerList = new ArrayList<OnPaletteGeneratedListener>();
    }

    /**
     * Reads the ints in the same order writeToParcel writes them. The enabled flag, the context
     * and the listener list are not restored.
     */
    public StoreKitPalette(Parcel in) {
        _darkColor = in.readInt();
        _lightColor = in.readInt();
        _mediumColor = in.readInt();
    }


    public boolean isPaletteEnabled() {
        return _paletteEnabled;
    }

    /**
     * Takes a boxed Boolean, so passing null throws when it is unboxed.
     */
    public void setPaletteEnabled(Boolean paletteEnabled) {
        _paletteEnabled = paletteEnabled;
    }

    public void setDarkColor(int color) {
        _darkColor = color;
    }

    /**
     * Example: with NO_COLOR as the argument and a dark color set while enabled, the stored dark
     * color is returned. After setPaletteEnabled(false), the primary color resource is returned.
     */
    public int getDarkColor(int defaultValue) {
        if (defaultValue == NO_COLOR) {
            defaultValue = _context.getResources().getColor(R.color.app_solid_primary_color);
        }
        if (_paletteEnabled && _darkColor != NO_COLOR) {
            return _darkColor;
        }

        return defaultValue;
    }

    public void setLightColor(int color) {
        _lightColor = color;
    }

    public int getLightColor(int defaultValue) {
        if (defaultValue == NO_COLOR) {
            defaultValue = _context.getResources().getColor(R.color.app_solid_primary_color);
        }
        if (_paletteEnabled && _lightColor != NO_COLOR) {
            return _lightColor;
        }

        return defaultValue;
    }

    public void addPaletteListener(OnPaletteGeneratedListener listener) {
        // A listener that is already present, by equals, is not added again.
        if (!_onPaletteGeneratedListenerList.contains(listener)) {
            _onPaletteGeneratedListenerList.add(listener);
        }
    }

    public void removePaletteListener(OnPaletteGeneratedListener listener) {
        _onPaletteGeneratedListenerList.remove(listener);
    }

    public void notifyPaletteListener(Palette palette) {
        // Listeners are called in the order they were added. One that adds or removes listeners
        // inside its callback makes the ArrayList iterator throw ConcurrentModificationException.
        for (OnPaletteGeneratedListener listener : _onPaletteGeneratedListenerList) {
            listener.onPaletteGenerated(palette);
        }
    }

    public void clearPaletteListenerList() {
        _onPaletteGeneratedListenerList.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the Parcel constructor, since the ints are read back by position.
        parcel.writeInt(_darkColor);
        parcel.writeInt(_lightColor);
        parcel.writeInt(_mediumColor);
    }

    //region interface

    public interface StoreKitPaletteInterface {
        /**
         * Lets a type expose the StoreKitPalette it holds.
         */
        StoreKitPalette getStoreKitPalette();
    }
    //endregion
}
