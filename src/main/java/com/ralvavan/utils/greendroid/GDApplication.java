package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Base application of the kiosk widgets.
 */
public class GDApplication extends Application {
}
