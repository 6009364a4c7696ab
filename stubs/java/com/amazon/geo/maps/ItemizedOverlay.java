// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: a list of markers that
// answers taps on them.
package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable _defaultMarker;
    private final List<Item> _items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        _defaultMarker = defaultMarker;
    }

    /**
     * Anchors the drawable at the middle of its bottom edge.
     */
    public static Drawable boundCenterBottom(Drawable drawable) {
        drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() - drawable.getIntrinsicWidth() / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        _items.clear();
        for (int i = 0; i < size(); i++) {
            _items.add(createItem(i));
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        for (int i = 0; i < _items.size(); i++) {
            if (_items.get(i).getPoint() == p) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
