package com.ralvavan.storekit.activity;

import android.support.v7.app.AppCompatActivity;

import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;

/**
 * Base of the splash screens: an activity told how the StoreKit start ended
 */
public abstract class AbstractSplaschscreenActivity extends AppCompatActivity implements StoreKitControllerInitializedListener {
}
