// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.app.Activity;

/**
 * Stand-in for the AMap SDK's MapActivity: a plain Activity that hosts a MapView.
 */
public class MapActivity extends Activity {
}
