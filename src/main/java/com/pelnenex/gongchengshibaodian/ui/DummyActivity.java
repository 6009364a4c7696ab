/*
 * Empty Activity with no layout or behavior of its own.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.app.Activity;

public class DummyActivity extends Activity {}
