package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.geo.maps.MapActivity;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * Class which manage map in Full Screen (FS)
 */
public class LEMapFullScreenAmazonActivity extends MapActivity implements Thread.UncaughtExceptionHandler {

    /** the description extra code */
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";

    /** the request code to pass into the startActivityForResult method */
    public static final int REQUEST_CODE_LEMAP = 6000;

    /** the description of the map layout element */
    private LEMapDescription _layoutElemMapDesc;

    /** the map view widget */
    private LEMap _leMap;

    /**
     * The process-wide default handler that was installed before this activity. It is restored in
     * onDestroy and called after finishing on a crash.
     */
    private Thread.UncaughtExceptionHandler _previousUncaughtExceptionHandler;

    @Override
    protected boolean isRouteDisplayed() {
        // Always false: this activity never displays a route.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set this activity as uncaught exceptions handler.
        // This activity will close itself if it catch an uncaught exception.
        _previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This replaces the default handler for every thread of the process, not only this
        // activity's, until onDestroy runs.
        Thread.setDefaultUncaughtExceptionHandler(this);

        Intent intent = getIntent();
        // Only the description is read here. Unlike the other full-screen activity, no camera
        // position comes from the intent.
        if (intent != null && intent.getExtras() != null) {
            _layoutElemMapDesc = (LEMapDescription) intent.getSerializableExtra(EXTRA_DESCRIPTION);
        }

        _leMap = new LEMap(this);
        _leMap.setLayoutElementDescription(_layoutElemMapDesc);
        _leMap.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _leMap.setFullScreenEnable(true);

        _leMap.loadManually();

        _leMap.getQuitFullScreenButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setContentView(_leMap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restore previous default uncaught exceptions handler.
        Thread.setDefaultUncaughtExceptionHandler(_previousUncaughtExceptionHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        _leMap.onActivityPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        _leMap.onActivityResume();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d("UncaughtExceptionHandler", "Exciting on uncaught exception in thread " + thread.getId() + " : " + ex.getMessage() + ", the associated activity will be closed");
        ex.printStackTrace();

        // Finish first so the activity is closing before the previous handler runs, since that
        // handler may end the process.
        finish();

        _previousUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

}
