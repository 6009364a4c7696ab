/*
 * Holds the geometry settings of one layout (an id, a size, a browsing orientation and an optional
 * browse bar) and moves them between Android components as a Parcelable. Layout reads its id, size
 * and browse bar from here. Only the id, orientation and size go into a parcel, in that order, so
 * an instance rebuilt from a parcel has a null browse bar.
 */
package com.ralvavan.dp.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;

/**
 * LayoutDescription describe the layout geometry.
 *
 */
public class LayoutDescription implements Parcelable {

    /**
     * Orientation codes stored in _orientation; a new description stays at the undefined code
     * until setOrientation is called.
     */
    public static int LAYOUT_ORIENTATION_HORIZONTAL = 1;
    public static int LAYOUT_ORIENTATION_VERTICAL = 0;
    public static int LAYOUT_ORIENTATION_UNDEFINED = 3;

    /**
     * _id is the unique key id of the layout
     */
    private String _id;

    /**
     * _size define the Layout Size.
     */
    private Constants.Size _size;

    /**
     * _browseBar describe the BrowseBar associated with the Layout's pages.
     */
    private BrowseBarDescription _browseBar;

    /**
     * _orientation describe the browsing orientation.
     */
    private int _orientation = LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED;

    /**
     * Main constructor.
     *
     * @param id
     */
    public LayoutDescription(String id) {
        // Without a size argument the layout gets a 0 by 0 size, so getSize returns a Size right
        // after construction.
        _id = id;
        _size = new Constants.Size(0, 0);
        _browseBar = null;
    }

    /**
     * Main constructor.
     *
     * @param id
     * @param size
     */
    public LayoutDescription(String id, Constants.Size size) {
        // This path keeps the caller's size object, which may be null, and leaves the orientation
        // undefined.
        _id = id;
        _size = size;
    }

    /**
     * The LayoutDescription Parcel constructor.
     */
    private LayoutDescription(Parcel in) {
        // Reads must mirror writeToParcel exactly (string, int, then parcelable), so a change to
        // one side has to be made to the other.
        _id = in.readString();
        _orientation = in.readInt();
        _size = in.readParcelable(Constants.Size.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public BrowseBarDescription getBrowseBar() {
        return _browseBar;
    }

    public String getId() {
        return _id;
    }

    public int getOrientation() {
        return _orientation;
    }

    public Constants.Size getSize() {
        return _size;
    }

    /**
     * True only when a browse bar is set and it is a StackBarDescription; any other bar type, or
     * none, gives false.
     */
    public boolean isStackBarEnabled() {
        return _browseBar != null && _browseBar instanceof StackBarDescription;
    }

    public void setBrowseBar(BrowseBarDescription browseBar) {
        _browseBar = browseBar;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setOrientation(int orientation) {
        _orientation = orientation;
    }

    public void setSize(Constants.Size size) {
        _size = size;
    }

    /**
     * Implementing the Parcelable interface.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeInt(_orientation);
        dest.writeParcelable(_size, flags);
    }

    public static final Parcelable.Creator<LayoutDescription> CREATOR = new Parcelable.Creator<LayoutDescription>() {
        public LayoutDescription createFromParcel(Parcel in) {
            return new LayoutDescription(in);
        }

        public LayoutDescription[] newArray(int size) {
            return new LayoutDescription[size];
        }
    };
}
