// Stand-in for the maps library's Projection: positions to pixels on a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
