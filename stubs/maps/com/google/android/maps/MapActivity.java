// Stand-in for the maps library's MapActivity, which no registry serves: an Activity that asks
// whether a route is displayed.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
