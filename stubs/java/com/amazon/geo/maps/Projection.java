// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: map point to screen pixel.
package com.amazon.geo.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);
}
