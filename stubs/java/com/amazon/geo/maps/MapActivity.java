// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: the activity base of a
// map screen.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
