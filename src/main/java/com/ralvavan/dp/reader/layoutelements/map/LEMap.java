/*
 * Shows an interactive map inside a reader page, choosing at construction between a Google Play
 * Services map, an Amazon map that is only built in fullscreen mode, or a placeholder layout. The
 * constructor runs buildUI, which checks permissions, Play Services, OpenGL ES 2.0 and the Amazon
 * map class, then creates the Google map view when usable, the toolbar and the two fullscreen
 * buttons. The layout element lifecycle then drives it: onPreload creates and configures the map
 * through initMap and fills the toolbar, onStart adds the child views, pause and resume calls are
 * forwarded to the map and switch geolocation, and onUnload and onDestroy release it. The flags
 * _googlePlayServiceAvailable, _amazonMapsAvailable and _isFullScreenEnabled are read throughout
 * to decide whether _iMap exists and whether it may be called.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * LayoutElement displaying a map
 */
public class LEMap extends LayoutElement<LEMapDescription> {

    /**
     * Gesture listener
     */
    private LEMapEventWellListener _gestureDetector;
    /**
     * Map view
     */
    private IMapView _iMap;

    /**
     * Toolbar item
     */
    private ImageView _toolBarButton;
    /**
     * Row that holds the toolbar buttons; it is the content of _toolBarItemPopup and is emptied
     * and refilled by each initToolBar call.
     */
    private LinearLayout _toolBarItemsLinearLayout;
    /**
     * Popup opened under _toolBarButton on click, dismissed by every toolbar item's click handler
     * and by onUnload and onDestroy when a map exists.
     */
    private ArrowPopup _toolBarItemPopup;
    /**
     * Toolbar buttons are created once in buildToolBar and reconfigured on every initToolBar; only
     * those listed in the description's toolbar items are added to the row.
     */
    private Button _geolocalisation;
    private Button _goToOrigin;
    private Button _mapTypeStandard;
    private Button _mapTypeSatellite;
    private Button _mapTypeHybrid;
    private Button _mapTypeTerrain;

    /**
     * Fullscreen button
     */
    private ImageView _fullScreenButton;

    /**
     * Quit fullscreen
     */
    private ImageView _quitFullScreenButton;

    /**
     * Global manifest permission
     */
    private boolean _hasPermission;
    /**
     * True when either coarse or fine location is granted; it gates the geolocation button, the
     * location listener and every geolocation on/off call.
     */
    private boolean _hasOptionnelPermission;

    /**
     * State Google Play Service
     */
    private boolean _googlePlayServiceAvailable = false;

    /**
     * State Amazon Map
     */
    private boolean _amazonMapsAvailable = false;

    /**
     * FullScreen Activity
     */
    private boolean _isFullScreenEnabled = false;

    /**
     * Saved map state
     */
    private Bundle _bundle;

    /**
     * Fake Layout
     */
    private FrameLayout _fakeMapLayout;

    /**
     * Device Size
     */
    private Point _deviceSize;

    /**
     * IMapViewListener
     */
    private MapOnCameraChangeListener _mapOnCameraChangeListener;
    /**
     * Listeners are kept in fields so the ones registered in initMap stay referenced by this
     * element.
     */
    private MapOnMyLocationChangeListener _mapOnMyLocationListener;

    /**
     * Build a new Map
     *
     * @param context
     */
    public LEMap(Context context) {
        super(context);
        // The display size must be read before buildUI, because buildToolBar sizes the popup from
        // its width and initToolBar divides it among the buttons.
        _deviceSize = DeviceUtils.getDisplaySize(this.getContext());
        this._gestureDetector = new LEMapEventWellListener(this);
        // buildUI needs the display size and gesture listener set above; it fills every flag the
        // other methods branch on.
        buildUI();
    }

    /**
     * Check Google Play Service permission, openGLES and Amazon Map
     */
    private void buildUI() {
        //MANIFEST verification
        _hasPermission = checkIfManifestHasPermission(getContext().getApplicationContext().getPackageName()
                + ".permission.MAPS_RECEIVE");
        // Both the app-specific MAPS_RECEIVE permission and READ_GSERVICES are required; missing
        // either one disables the Google map even when Play Services is present.
        _hasPermission = _hasPermission && checkIfManifestHasPermission("com.google.android.providers.gsf.permission.READ_GSERVICES");

        // Location is optional for the map itself: either coarse or fine is enough to enable
        // geolocation features.
        _hasOptionnelPermission = checkIfManifestHasPermission("android.permission.ACCESS_COARSE_LOCATION");
        _hasOptionnelPermission = _hasOptionnelPermission || checkIfManifestHasPermission("android.permission.ACCESS_FINE_LOCATION");

        //GOOGLE PLAY SERVICE verification
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());

        // The Google map is used only when Play Services reports SUCCESS, OpenGL ES 2.0 is
        // supported and both required permissions are held; any other status leaves the flag
        // false.
        if (statusCode == ConnectionResult.SUCCESS) {
            //OpenGL ES 2.0 verification
            boolean detectOpenGLES20 = detectOpenGLES20();
            if (detectOpenGLES20 && _hasPermission) {
                _googlePlayServiceAvailable = true;
            } else {
                Log.d("LEMAP", "Open GL ES 2.0 was not found on device or _hasPermission == " + _hasPermission);
            }
        } else {
            Log.d("LEMAP", "Google Play Service is not available");
        }

        //AMAZON MAP verification
        try {
            // Amazon maps are probed only as a fallback, by loading the MapView class by name; a
            // failed lookup or any other exception leaves _amazonMapsAvailable false.
            if (!_googlePlayServiceAvailable) {
                Class.forName("com.amazon.geo.maps.MapView");
                _amazonMapsAvailable = true;
            }
        } catch (Exception e) {
            Log.d("LEMAP", "Amazon Maps is not available");
        }

        //Build map view
        if (_googlePlayServiceAvailable) {
            // Only the Google view is created here; the Amazon view is created later in onPreload
            // and only in fullscreen mode.
            buildGoogleMapView();
        }
        // The toolbar and both fullscreen buttons are built in every case, so later init and
        // lifecycle methods can reference them even in placeholder mode.
        buildToolBar();
        buildFullScreenButton();
        buildQuitFullScreenButton();
    }

    /**
     * Check in the android manifest if the permission exist
     *
     * @param permissionName
     * @return
     */
    private boolean checkIfManifestHasPermission(String permissionName) {
        // Counts the permission as present only when the check returns PERMISSION_GRANTED for this
        // process or its caller.
        int res = getContext().checkCallingOrSelfPermission(permissionName);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the device supports OpenGL ES 2.0 (0x20000)
     *
     * @return
     */
    private boolean detectOpenGLES20() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0 and a
        // device reporting 0x30000 also passes.
        return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /**
     * Build the Google map view
     */
    private void buildGoogleMapView() {
        //Set map
        _iMap = new MapGoogleMapView(getContext(), 43.60000, 3.8833, 10);
    }

    /**
     * Init the toolbar item
     */
    private void buildToolBar() {
        //Build toolbar
        _toolBarButton = new ImageView(getContext());
        // The touch listener comes from ButtonUtils; the same one is applied to both fullscreen
        // buttons.
        _toolBarButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        // The popup is sized with the display width taken at construction; rotation later
        // refreshes _deviceSize but does not rebuild this popup.
        _toolBarItemPopup = new ArrowPopup(getContext(), _deviceSize.x);
        _toolBarItemsLinearLayout = new LinearLayout(getContext());
        _toolBarItemsLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _toolBarItemsLinearLayout.setWeightSum(1);
        // The popup and the row stay paired for the element's life; initToolBar only swaps the
        // row's children.
        _toolBarItemPopup.setContentView(_toolBarItemsLinearLayout);
        _toolBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _toolBarItemPopup.show(_toolBarButton);
            }
        });
        FrameLayout.LayoutParams ibLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // A 50dp square button offset 3dp from the top-left corner; the fullscreen buttons sit
        // 56dp down, just below it (3 + 50 + 3).
        ibLayoutParams.setMargins(Pixels.convertDipsToPixels(3), Pixels.convertDipsToPixels(3), 0, 0);
        ibLayoutParams.width = Pixels.convertDipsToPixels(50);
        ibLayoutParams.height = Pixels.convertDipsToPixels(50);
        _toolBarButton.setLayoutParams(ibLayoutParams);

        //Buttons
        _geolocalisation = new Button(getContext());
        // Buttons get no text or listeners here; initToolBar configures them from the description
        // once it is available.
        _goToOrigin = new Button(getContext());
        _mapTypeStandard = new Button(getContext());
        _mapTypeSatellite = new Button(getContext());
        _mapTypeHybrid = new Button(getContext());
        _mapTypeTerrain = new Button(getContext());
    }

    /**
     * Init the fullscreen button
     */
    private void initFullScreenButton() {
        Bitmap bmButton;

        // A custom image from the description is used only when Amazon maps are not in use and the
        // image has a file source; otherwise the bundled fullscreen drawable is decoded.
        if (!_amazonMapsAvailable && _layoutElementDescription.getImageButtonFullScreen() != null && _layoutElementDescription.getImageButtonFullScreen().getFileSource() != null) {
            bmButton = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonFullScreen().getFileSource().getAbsoluteFilePath());
        } else {
            bmButton = BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_map_fullscreen_btn);
        }
        _fullScreenButton.setImageBitmap(bmButton);
        // The click opens whichever fullscreen activity startFullscreen selects from the
        // availability flags.
        _fullScreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startFullscreen();
            }
        });
    }

    /**
     * Init the quit fullscreen button
     */
    private void initQuitFullScreenButton() {
        Bitmap bmButton;

        // Same rule as the fullscreen button: a description image with a file source, unless
        // Amazon maps are in use, else the bundled drawable.
        if (!_amazonMapsAvailable && _layoutElementDescription.getImageButtonQuitFullScreen() != null && _layoutElementDescription.getImageButtonQuitFullScreen().getFileSource() != null) {
            bmButton = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonQuitFullScreen().getFileSource().getAbsoluteFilePath());
        } else {
            bmButton = BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_map_fullscreen_btn);
        }
        _quitFullScreenButton.setImageBitmap(bmButton);
    }

    /**
     * Build the fullscreen button
     */
    private void buildFullScreenButton() {
        _fullScreenButton = new ImageView(getContext());
        _fullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        FrameLayout.LayoutParams imageLayoutParams;
        // With Amazon maps the button is anchored bottom-right, inside the placeholder built by
        // buildFakeMap; otherwise it sits 56dp from the top, under the toolbar button.
        if (_amazonMapsAvailable) {
            imageLayoutParams = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(50), Pixels.convertDipsToPixels(50), Gravity.BOTTOM | Gravity.RIGHT);
        } else {
            imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
            imageLayoutParams.width = Pixels.convertDipsToPixels(50);
            imageLayoutParams.height = Pixels.convertDipsToPixels(50);
            // Top margin 56dp = 3dp toolbar margin + 50dp toolbar button + 3dp gap.
            imageLayoutParams.setMargins(Pixels.convertDipsToPixels(3), Pixels.convertDipsToPixels(56), 0, 0);
        }
        _fullScreenButton.setLayoutParams(imageLayoutParams);
    }

    /**
     * Build the quit fullscreen button
     */
    private void buildQuitFullScreenButton() {
        _quitFullScreenButton = new ImageView(getContext());
        _quitFullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // Same place as the fullscreen button; onStart adds only one of the two, depending on
        // _isFullScreenEnabled.
        imageLayoutParams.setMargins(Pixels.convertDipsToPixels(3), Pixels.convertDipsToPixels(56), 0, 0);
        imageLayoutParams.width = Pixels.convertDipsToPixels(50);
        imageLayoutParams.height = Pixels.convertDipsToPixels(50);
        _quitFullScreenButton.setLayoutParams(imageLayoutParams);
    }

    /**
     * Return if the amazonMaps can be used
     *
     * @return
     */
    public boolean isAmazonMapsAvailable() {
        return _amazonMapsAvailable;
    }

    /**
     * Return the quit fullscreen button
     *
     * @return
     */
    public ImageView getQuitFullScreenButton() {
        return _quitFullScreenButton;
    }

    /**
     * Return if google play service is available
     *
     * @return
     */
    public boolean isGooglePlayServiceAvailable() {
        return _googlePlayServiceAvailable;
    }

    /**
     * Return the current camera position
     */
    public MapCameraPosition getCameraPosition() {
        // Delegates to _iMap, which exists only after the Google view was built in buildUI or the
        // Amazon view in onPreload.
        return _iMap.getCameraPosition();
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#startFullscreen()
     */
    @Override
    public void startFullscreen() {
        if (this._googlePlayServiceAvailable) {
            // The context is cast to Activity both to start the fullscreen activity and to set the
            // transition, so this element must live in an Activity.
            final Intent mapActivityIntent = new Intent(getContext(), LEMapFullScreenActivity.class);
            mapActivityIntent.putExtra("ExtraDescription", _layoutElementDescription);
            // The Google fullscreen activity also receives the current camera so it opens where
            // the inline map is; the Amazon branch passes only the description.
            mapActivityIntent.putExtra("ExtraCameraPosition", _iMap.getCameraPosition());

            ((Activity) getContext()).startActivityForResult(mapActivityIntent, 6000);
        } else if (this._amazonMapsAvailable) {
            final Intent mapActivityIntent = new Intent(getContext(), LEMapFullScreenAmazonActivity.class);
            mapActivityIntent.putExtra("ExtraDescription", _layoutElementDescription);
            ((Activity) getContext()).startActivityForResult(mapActivityIntent, 6000);
        }
        // The event is dispatched whenever the context is an AVEReaderContext, whichever branch
        // above ran, including when neither map was available.
        if (getContext() instanceof AVEReaderContext) {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, this.getLayoutElementDescription());
        }
        ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onPreload()
     */
    @Override
    public void onPreload() {
        //Set layout and add the map view
        if (_googlePlayServiceAvailable) {

            // Inline mode keeps the map state bundle in the hosting activity's intent under
            // GOOGLEMAPS, creating an empty one on first use, so later loads of the page reuse the
            // same bundle.
            if (!_isFullScreenEnabled) {
                // Map creation and initMap run through SafeHandler.postAndWait rather than
                // directly on the calling thread.
                SafeHandler.getInstance().postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        final Bundle bundle = ((Activity) getContext()).getIntent().getBundleExtra("GOOGLEMAPS");
                        Bundle tmpBundle = bundle;
                        // With no saved bundle yet, an empty one is both used and stored in the
                        // intent so the next preload finds it.
                        if (tmpBundle == null) {
                            tmpBundle = new Bundle();
                            ((Activity) getContext()).getIntent().putExtra("GOOGLEMAPS", tmpBundle);
                        }
                        _iMap.onCreate(tmpBundle);
                        initMap();
                    }
                });
            } else {
                // Fullscreen mode restores from the bundle handed in through setBundle instead of
                // the intent, and runs on the calling thread.
                _iMap.onCreate(_bundle);
                initMap();
            }

        } else if (_amazonMapsAvailable && _isFullScreenEnabled) {
            // The Amazon view exists only in fullscreen; inline Amazon falls through to the
            // placeholder, which carries a fullscreen button.
            buildAmazonMapView();
            initMap();
        } else {
            // Reached when no map backend is usable, or Amazon maps are available but not in
            // fullscreen.
            buildFakeMap();
        }
        // Toolbar and button setup touches views, so it runs on the main thread: directly when
        // already on it, otherwise posted to this view; Loaded is set only after these are ready.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                initToolBar();
                initFullScreenButton();
                initQuitFullScreenButton();
                setLoadContentState(Status.LoadState.Loaded);
            }
        };
        // Comparing the main looper with the current thread's looper tells whether the code is on
        // the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onLoad()
     */
    @Override
    public void onLoad() {
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onUnload()
     */
    @Override
    public void onUnload() {
        // The same condition that tells whether _iMap was built guards every map call here and in
        // the other lifecycle methods; in placeholder mode only the child views are removed.
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            _iMap.onPause();
            _toolBarItemPopup.dismiss();
        }
        // Removing all children lets onStart add them again, since a view that already has a
        // parent cannot be added a second time.
        removeAllViews();
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onStart()
     */
    @Override
    public void onStart() {
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            // Child order sets drawing order: the map first, so the toolbar and fullscreen buttons
            // draw over it.
            addView(_iMap.getView());
            addView(_toolBarButton);
            // Fullscreen shows only the quit button and leaves map resumption to onActivityResume;
            // inline shows the fullscreen button and resumes the map here.
            if (_isFullScreenEnabled) {
                addView(_quitFullScreenButton);
            } else {
                addView(_fullScreenButton);
                _iMap.onResume();
            }
            // Geolocation is switched back on when location permission exists and the map reports
            // it off, for example after onPause turned it off.
            if (_hasOptionnelPermission && !_iMap.isGeolocEnabled()) {
                _iMap.setGeolocalisation(true, false);
            }
        } else {
            addView(_fakeMapLayout);
        }
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onActivityResume()
     */
    @Override
    public void onActivityResume() {
        // The base class handles its part first, then the map is resumed only when it exists.
        super.onActivityResume();
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            _iMap.onResume();
            // Restores the geolocation that onActivityPause or onPause switched off.
            if (_hasOptionnelPermission && !_iMap.isGeolocEnabled()) {
                _iMap.setGeolocalisation(true, false);
            }
        }

    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onActivityPause()
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            _iMap.onPause();
            // Location updates are turned off while paused and restored by onActivityResume or
            // onStart.
            if (_hasOptionnelPermission && _iMap.isGeolocEnabled()) {
                _iMap.setGeolocalisation(false, false);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onPause()
     */
    @Override
    public void onPause() {
        // Same steps as onActivityPause, for the element's own pause, without calling the base
        // class.
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            _iMap.onPause();
            if (_hasOptionnelPermission && _iMap.isGeolocEnabled()) {
                _iMap.setGeolocalisation(false, false);
            }
        }
    }

    /**
     * Return the map LayoutElement gesture detector
     *
     * @return
     */
    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // Returns the single listener created in the constructor for this element.
        return _gestureDetector;
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            // Only when a map exists is the popup dismissed and the map destroyed; placeholder
            // mode releases nothing here.
            _toolBarItemPopup.dismiss();
            _iMap.onDestroy();
        }
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElement#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The refreshed width feeds initToolBar's per-button width below.
        this._deviceSize = DeviceUtils.getDisplaySize(this.getContext());

        // Portrait and landscape take the same two steps in a different order; any other
        // orientation value returns early and leaves the toolbar untouched.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                _toolBarItemsLinearLayout.removeAllViews();
                removeView(_toolBarButton);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                removeView(_toolBarButton);
                _toolBarItemsLinearLayout.removeAllViews();
                break;
            default:
                return;
        }
        // Rebuilds the row with the new width; the toolbar button is re-added only when a map
        // exists, since placeholder mode never shows it.
        initToolBar();
        if (_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)) {
            addView(_toolBarButton);
        }
    }

    /**
     * Init toolbar (load buttons)
     */
    public void initToolBar() {
        // Clearing first keeps repeated calls from preload and rotation from adding the same
        // button twice.
        _toolBarItemsLinearLayout.removeAllViews();

        // A custom toolbar icon is set only when the description provides a file; otherwise the
        // image view keeps what it had.
        if (_layoutElementDescription.getToolBarImageButton() != null && _layoutElementDescription.getToolBarImageButton().getFileSource() != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(_layoutElementDescription.getToolBarImageButton().getFileSource().getAbsoluteFilePath());
            _toolBarButton.setImageBitmap(bitmap);
        }

        // Max width per button is the display width divided by the item count, with integer
        // division before rounding: 1000 px over 3 items gives 333. With no items the 300dp value
        // is kept but no button is added.
        int width = Pixels.convertDipsToPixels(300);
        if (_layoutElementDescription.getToolBarItems().size() > 0) {
            width = Math.round(_deviceSize.x / _layoutElementDescription.getToolBarItems().size());
        }

        //Geolocalisation button
        if (_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.GEOLOCALISATION) && _hasOptionnelPermission) {
            _geolocalisation.setEnabled(false);
            _geolocalisation.setEllipsize(TextUtils.TruncateAt.END);
            _geolocalisation.setText(R.string.afdpreaderengine_lemap_btn_geolocalisation_waiting);
            _geolocalisation.setMaxWidth(width);
            _geolocalisation.setSingleLine();
            _geolocalisation.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _toolBarItemPopup.dismiss();
                    _iMap.goToMyLocation();
                }
            });
            // Zero width with weight 1 makes each added button take an equal share of the row.
            _toolBarItemsLinearLayout.addView(_geolocalisation, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }

        //Go to origin button
        if (_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.GO_TO_ORIGIN)) {
            _goToOrigin.setText(R.string.afdpreaderengine_lemap_btn_go_to_origine);
            _goToOrigin.setMaxWidth(width);
            _goToOrigin.setEllipsize(TextUtils.TruncateAt.END);
            _goToOrigin.setSingleLine();
            _goToOrigin.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Returns the camera to the description's start position through
                    // animateCameraTo, where initMap uses moveCameraTo.
                    _iMap.animateCameraTo(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(), _layoutElementDescription.getStartPosition().getLatLng().getLongitude(),
                            _layoutElementDescription.getStartPosition().getZoom());
                    _toolBarItemPopup.dismiss();
                }
            });
            _toolBarItemsLinearLayout.addView(_goToOrigin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }

        //Standard map button
        if (_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.STANDARD)) {
            // The map type buttons share one pattern: text, width cap, single-line ellipsis, and a
            // click that switches the type then closes the popup.
            _mapTypeStandard.setText(R.string.afdpreaderengine_lemap_btn_maptype_standard);
            _mapTypeStandard.setMaxWidth(width);
            _mapTypeStandard.setEllipsize(TextUtils.TruncateAt.END);
            _mapTypeStandard.setSingleLine();
            _mapTypeStandard.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _iMap.changeMapType(LEMapDescription.LEMapType.STANDARD);
                    _toolBarItemPopup.dismiss();
                }
            });
            _toolBarItemsLinearLayout.addView(_mapTypeStandard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }

        //Satellite map button
        if (_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.SATELLITE)) {
            _mapTypeSatellite.setText(R.string.afdpreaderengine_lemap_btn_maptype_satellite);
            _mapTypeSatellite.setMaxWidth(width);
            _mapTypeSatellite.setEllipsize(TextUtils.TruncateAt.END);
            _mapTypeSatellite.setSingleLine();
            _mapTypeSatellite.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _iMap.changeMapType(LEMapDescription.LEMapType.SATELLITE);
                    _toolBarItemPopup.dismiss();
                }
            });
            _toolBarItemsLinearLayout.addView(_mapTypeSatellite, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }

        //Hybrid map button
        if (_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.HYBRID)) {
            _mapTypeHybrid.setText(R.string.afdpreaderengine_lemap_btn_maptype_hybrid);
            _mapTypeHybrid.setMaxWidth(width);
            _mapTypeHybrid.setEllipsize(TextUtils.TruncateAt.END);
            _mapTypeHybrid.setSingleLine();
            _mapTypeHybrid.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _iMap.changeMapType(LEMapDescription.LEMapType.HYBRID);
                    _toolBarItemPopup.dismiss();
                }
            });
            // With Amazon maps, hybrid is added only when satellite is not listed, and terrain
            // below only when neither satellite nor hybrid is, so at most one of the three
            // appears; without Amazon each listed type is added.
            if (!_amazonMapsAvailable || (_amazonMapsAvailable && !_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.SATELLITE))) {
                _toolBarItemsLinearLayout.addView(_mapTypeHybrid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }

        //Terrain map button
        if (_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.TERRAIN)) {
            _mapTypeTerrain.setText(R.string.afdpreaderengine_lemap_btn_maptype_terrain);
            _mapTypeTerrain.setMaxWidth(width);
            _mapTypeTerrain.setEllipsize(TextUtils.TruncateAt.END);
            _mapTypeTerrain.setSingleLine();
            _mapTypeTerrain.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _iMap.changeMapType(LEMapDescription.LEMapType.TERRAIN);
                    _toolBarItemPopup.dismiss();
                }
            });
            if (!_amazonMapsAvailable || (_amazonMapsAvailable && !_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.SATELLITE)
                    && !_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.HYBRID))) {
                _toolBarItemsLinearLayout.addView(_mapTypeTerrain, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
    }

    /**
     * Init map (add annotations)
     */
    private void initMap() {
        // initialize runs before any other map setting in this method.
        _iMap.initialize(getContext());
        if (_hasOptionnelPermission) {
            _iMap.setGeolocalisation(true, false);
        }
        // Controls and gestures get provisional values here and are overwritten below with the
        // description's zoom and pan flags.
        _iMap.setMapControlsSettings(true, false, false);
        _iMap.setMapGesturesSettings(true, false, true, false);
        // The starting map type comes from the description; toolbar buttons can change it
        // afterwards.
        _iMap.changeMapType(_layoutElementDescription.getMapType());
        _mapOnCameraChangeListener = new MapOnCameraChangeListener() {

            @Override
            public void onCameraChanged(MapCameraPosition position) {
                // Disables Go to origin while the camera sits on the start position, comparing
                // both coordinates floored to 4 decimals: 43.60004 and 43.60009 both become 43.6
                // and match, while values on either side of a 0.0001 step do not.
                if (Math.floor(position.getLat() * 10000) / 10000 == Math.floor(_layoutElementDescription.getStartPosition().getLatLng().getLatitude() * 10000)
                        / 10000
                        && Math.floor(position.getLng() * 10000) / 10000 == Math.floor(_layoutElementDescription.getStartPosition().getLatLng().getLongitude() * 10000)
                        / 10000)
                    _goToOrigin.setEnabled(false);
                else
                    _goToOrigin.setEnabled(true);
            }
        };
        _iMap.setOnCameraChangeListener(_mapOnCameraChangeListener);
        // The location listener is registered only with permission; each fix enables the
        // geolocation button and switches its label to the ready text.
        if (_hasOptionnelPermission) {
            _mapOnMyLocationListener = new MapOnMyLocationChangeListener() {

                @Override
                public void onMyLocationChanged(Location location) {
                    _geolocalisation.setEnabled(true);
                    _geolocalisation.setText(R.string.afdpreaderengine_lemap_btn_geolocalitaion_ok);
                }
            };
            _iMap.setOnMyLocationChangeListener(_mapOnMyLocationListener);
        }

        // The camera starts at the description's start position, the same one Go to origin and the
        // camera listener compare against.
        _iMap.moveCameraTo(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(), _layoutElementDescription.getStartPosition().getLatLng().getLongitude(),
                _layoutElementDescription.getStartPosition().getZoom());

        boolean isZoomEnabled = _layoutElementDescription.isZoomEnabled();
        boolean isPanEnabled = _layoutElementDescription.isPanEnabled();
        // Zoom controls and zoom gestures both follow isZoomEnabled; scroll gestures follow
        // isPanEnabled.
        _iMap.setMapControlsSettings(isZoomEnabled, false, false);
        _iMap.setMapGesturesSettings(isZoomEnabled, false, isPanEnabled, false);

        //Add all annotation
        for (MapAnnotationDescription annotation : _layoutElementDescription.getAnnotations()) {
            if (annotation.isCallOutShowed()) {
                switch (annotation.getPinColor()) {
                    case RED:
                        _iMap.addMapMarker(annotation.getLatLng().getLatitude(), annotation.getLatLng().getLongitude(), annotation.getTitle(), annotation.getSubTitle(),
                                MapAnnotationDescription.MapPinColor.RED);
                        break;
                    case VIOLET:
                        _iMap.addMapMarker(annotation.getLatLng().getLatitude(), annotation.getLatLng().getLongitude(), annotation.getTitle(), annotation.getSubTitle(),
                                MapAnnotationDescription.MapPinColor.VIOLET);
                        break;
                    case GREEN:
                        _iMap.addMapMarker(annotation.getLatLng().getLatitude(), annotation.getLatLng().getLongitude(), annotation.getTitle(), annotation.getSubTitle(),
                                MapAnnotationDescription.MapPinColor.GREEN);
                        break;
                }
            }
        }
    }

    /**
     * Set Bundle for layoutElement save instance
     *
     * @param bundle
     */
    public void setBundle(Bundle bundle) {
        // Read only by onPreload in fullscreen mode, so it must be set before preload for the
        // saved state to be used.
        _bundle = bundle;
    }

    /**
     * Build map view for amazon map
     */
    private void buildAmazonMapView() {
        // The Amazon map is created with an API key read from string resources.
        String amazonKey = getResources().getString(R.string.afdpreaderengine_lemap_amazon_map_api_key);
        _iMap = new MapAmazonMapView(getContext(), amazonKey);
    }

    /**
     * Build a fake layout
     */
    private void buildFakeMap() {
        _fakeMapLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _fakeMapLayout.setLayoutParams(mapLayoutParams);

        // Amazon inline: a grey panel with centered text and the fullscreen button at
        // bottom-right, whose click opens the Amazon fullscreen activity. Otherwise a darker grey
        // panel with a centered error image.
        if (_amazonMapsAvailable) {
            _fakeMapLayout.setBackgroundColor(Color.rgb(203, 203, 203));
            TextView tv = new TextView(getContext());
            tv.setText(R.string.afdpreaderengine_lemap_text_view_full_screen);
            tv.setPadding(10, 10, 10, 10);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLACK);
            tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // buildFullScreenButton runs again and replaces the instance made in buildUI;
            // initFullScreenButton, run after this in onPreload, gives the new one its image and
            // click.
            buildFullScreenButton();
            _fakeMapLayout.addView(_fullScreenButton);
            _fakeMapLayout.addView(tv);
        } else {
            _fakeMapLayout.setBackgroundColor(Color.rgb(176, 176, 176));
            Bitmap bmMapError = BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_map_error);
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(bmMapError);
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            imageView.setLayoutParams(imageLayoutParams);
            _fakeMapLayout.addView(imageView);
        }

    }

    /**
     * Set if the map should be fullscreen or not
     *
     * @param fullScreenEnabled
     */
    public void setFullScreenEnable(boolean fullScreenEnabled) {
        // Must be set before onPreload and onStart, which choose the map backend, bundle source
        // and visible buttons from it.
        _isFullScreenEnabled = fullScreenEnabled;
    }

    /**
     * Go to a camera position
     *
     * @param latitude
     * @param longitude
     * @param zoom
     * @param type
     */
    public void goToLocation(double latitude, double longitude, float zoom, LEMapDescription.LEMapType type) {
        // Moves the camera first, then applies the map type; needs _iMap to exist.
        _iMap.moveCameraTo(latitude, longitude, zoom);
        _iMap.changeMapType(type);
    }

    /**
     * Update the map type and camera position
     *
     * @param cameraPosition
     */
    public void updateMap(MapCameraPosition cameraPosition) {
        // Applies the map type before the camera, the reverse of goToLocation, using the fields of
        // a position such as the one passed to the fullscreen activity.
        _iMap.changeMapType(cameraPosition.getMapType());
        _iMap.moveCameraTo(cameraPosition.getLat(), cameraPosition.getLng(), cameraPosition.getZoom());
    }
}
