/*
 * Brings the kiosk stack up during the splash screen and reports the outcome once to a
 * StoreKitControllerInitializedListener. When KioskKit is not yet initialized, the constructor
 * builds the service, manager, presentation and controller factories and registers them on the
 * StoreKitApplication singleton. It then stores the configuration file as typed shared preferences
 * and asks KioskKitController to report initialization. onKioskKitInitialized then calls connect,
 * which posts a delayed network-error runnable and opens the connection. Whichever of that
 * runnable or onConnectionEtablished runs first sends the single result, and
 * _kkConnectionStatusDispatched blocks the other.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.request.builder.CCRequestBuilder;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryImpl;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryImpl;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryImpl;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryInterface;
import com.ralvavan.framework.utils.AQXMLUtils;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryImpl;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryInterface;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.storekit.service.StoreModelCoordinatorImpl;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SplashscreenStoreKitController implements OnKioskKitInitializedListener, OnConnectionEstablishedListener {

    // Main object of KioskKit
    protected KioskKitController _kkController;
    // Main listener of storeKitController
    protected StoreKitControllerInitializedListener _initializedListener;


    // Handle for general use
    protected Handler _uiHandler;

    // Set once the connection callback has been received
    protected boolean _onConnectionEstablishedCallback = false;

    protected Context _context;

    /**
     * Pending timeout posted by connect; null before connect and after stopNetworkErrorRunnable.
     */
    protected Runnable _networkErrorRunnable;

    /**
     * Guards the listener so that only one of initialized, not-initialized or network-error is
     * reported per instance; it is never reset.
     */
    protected boolean _kkConnectionStatusDispatched = false;

    /**
     * Create a new instance of the {@link SplashscreenStoreKitController}
     */
    public SplashscreenStoreKitController(Context context, StoreKitControllerInitializedListener storeKitInitializedListener) {
        // Handler used only to post and remove the network-error timeout.
        _uiHandler = SafeHandler.getInstance().createUIHandler();

        // Keeps the application context rather than the passed one, so this controller does not
        // hold on to an Activity.
        _context = context.getApplicationContext();
        _initializedListener = storeKitInitializedListener;
        _kkController = KioskKitController.getInstance(_context);

        // When KioskKit is already initialized, nothing is started here; a caller must then call
        // connect or initializeConnection to get any result on the listener.
        if (!_kkController.isKioskKitControllerInitialized()) {
            initializeServices();
            initializeConnection();
        }
    }

    /**
     * Posts the timeout before starting the connection, so a connection that never calls back
     * still ends in a network error. The delay is 10000 ms past the request builder's total
     * timeout. Example: a total timeout of 30000 ms makes the runnable run 40000 ms after connect.
     */
    public void connect() {
        _networkErrorRunnable = new Runnable() {

            @Override
            public void run() {
                // onConnectionEtablished also removes this runnable; this check keeps a run after
                // that callback from reporting a network error.
                if (!_onConnectionEstablishedCallback) {
                    if (_initializedListener != null && !_kkConnectionStatusDispatched) {
                        _kkConnectionStatusDispatched = true;
                        _initializedListener.storeKitControllerNetworkErrorOnInitialization();
                    }
                }
            }
        };

        _uiHandler.postDelayed(_networkErrorRunnable, CCRequestBuilder.getTotalTimeout() + 10000);
        ConnectionHelper.getInstance(_context).connect(this);
    }

    /**
     * Overridable hook: initializeServices registers whatever this returns as the application's
     * controller factory, so a subclass can supply its own.
     */
    public StoreKitControllerFactoryInterface getStoreKitControllerFactoryInterface() {
        return new StoreKitControllerFactoryImpl(_context);
    }

    /**
     * Launch the initialisation of KioskKitController
     */
    public void initializeConnection() {
        // Reloads the singleton if the field was cleared, because this public method does not go
        // through the constructor.
        if (_kkController == null) {
            _kkController = KioskKitController.getInstance(_context);
        }
        _kkController.isInitialized(this);
    }


    /**
     * Services are created first because the managers and presentations below are wired with them,
     * and managers come before presentations for the same reason. The subscription manager
     * receives its service before its initialize call. Configuration preferences are written last.
     */
    protected void initializeServices() {
        //KioskKit service factory
        KioskKitServiceFactoryInterface kioskKitServiceFactoryInterface = new KioskKitServiceFactoryImpl(_context);
        StoreKitApplication.getInstance().setKioskKitServiceFactory(kioskKitServiceFactoryInterface);

        //KioskKit manager factory
        KioskKitManagerFactoryInterface kioskKitManagerFactoryInterface = new KioskKitManagerFactoryImpl(_context);
        kioskKitManagerFactoryInterface.getIssueManager().setIssueService(kioskKitServiceFactoryInterface.getIssueService());
        kioskKitManagerFactoryInterface.getCategoryManager().setCategoryService(kioskKitServiceFactoryInterface.getCategoryService());
        kioskKitManagerFactoryInterface.getTitleManager().setTitleService(kioskKitServiceFactoryInterface.getTitleService());
        kioskKitManagerFactoryInterface.getSubscriptionManager().setSubscriptionService(kioskKitServiceFactoryInterface.getSubscriptionService());
        kioskKitManagerFactoryInterface.getSubscriptionManager().initialize(_context);
        StoreKitApplication.getInstance().setKioskKitManagerFactory(kioskKitManagerFactoryInterface);

        //StoreModel coordinator
        StoreModelCoordinatorImpl storeModelCoordinatorImpl = new StoreModelCoordinatorImpl(_context);
        StoreKitApplication.getInstance().setStoreModelCoordinator(storeModelCoordinatorImpl);

        //KioskKit presentation factory
        KioskKitPresentationFactoryInterface kioskKitPresentationFactoryInterface = new KioskKitPresentationFactoryImpl(_context);
        // Every presentation gets its managers from this one manager factory, so presentations and
        // code reading StoreKitApplication's manager factory share the same manager instances.
        kioskKitPresentationFactoryInterface.getSubscriptionPresentation().setIssueManager(kioskKitManagerFactoryInterface.getIssueManager());
        kioskKitPresentationFactoryInterface.getSubscriptionPresentation().setTitleManager(kioskKitManagerFactoryInterface.getTitleManager());
        kioskKitPresentationFactoryInterface.getSubscriptionPresentation().setSubscriptionManager(kioskKitManagerFactoryInterface.getSubscriptionManager());

        kioskKitPresentationFactoryInterface.getSearchPresentation().setIssueManager(kioskKitManagerFactoryInterface.getIssueManager());
        kioskKitPresentationFactoryInterface.getSearchPresentation().setTitleManager(kioskKitManagerFactoryInterface.getTitleManager());
        kioskKitPresentationFactoryInterface.getSearchPresentation().setCategoryManager(kioskKitManagerFactoryInterface.getCategoryManager());

        kioskKitPresentationFactoryInterface.getCategoryPresentation().setIssueManager(kioskKitManagerFactoryInterface.getIssueManager());
        kioskKitPresentationFactoryInterface.getCategoryPresentation().setTitleManager(kioskKitManagerFactoryInterface.getTitleManager());
        kioskKitPresentationFactoryInterface.getCategoryPresentation().setCategoryManager(kioskKitManagerFactoryInterface.getCategoryManager());

        kioskKitPresentationFactoryInterface.getIssuePresentation().setIssueManager(kioskKitManagerFactoryInterface.getIssueManager());
        kioskKitPresentationFactoryInterface.getIssuePresentation().setTitleManager(kioskKitManagerFactoryInterface.getTitleManager());

        kioskKitPresentationFactoryInterface.getAccountPresentation().setAccountService(kioskKitServiceFactoryInterface.getAccountService());
        kioskKitPresentationFactoryInterface.getAccountPresentation().setIssueManager(kioskKitManagerFactoryInterface.getIssueManager());
        kioskKitPresentationFactoryInterface.getAccountPresentation().setTitleManager(kioskKitManagerFactoryInterface.getTitleManager());
        kioskKitPresentationFactoryInterface.getAccountPresentation().setSubscriptionManager(kioskKitManagerFactoryInterface.getSubscriptionManager());

        kioskKitPresentationFactoryInterface.getRestorePresentation().setIssueManager(kioskKitManagerFactoryInterface.getIssueManager());
        kioskKitPresentationFactoryInterface.getRestorePresentation().setTitleManager(kioskKitManagerFactoryInterface.getTitleManager());
        kioskKitPresentationFactoryInterface.getRestorePresentation().setSubscriptionManager(kioskKitManagerFactoryInterface.getSubscriptionManager());
        kioskKitPresentationFactoryInterface.getRestorePresentation().setRestoreServiceInterface(kioskKitServiceFactoryInterface.getRestoreService());

        StoreKitApplication.getInstance().setKioskKitPresentationFactory(kioskKitPresentationFactoryInterface);

        //StoreKitController factory
        StoreKitControllerFactoryInterface storeKitControllerFactoryInterface = getStoreKitControllerFactoryInterface();
        StoreKitApplication.getInstance().setStoreKitControllerFactory(storeKitControllerFactoryInterface);

        //Store Global Config parameter
        setStoreKitConfigPreferences(_context);
    }

    /**
     * Called when the connection is established
     */
    @Override
    public void onConnectionEtablished(ConnectionError connectionError) {
        // Cancel the pending network error timeout
        stopNetworkErrorRunnable();
        _onConnectionEstablishedCallback = true;

        // Any connection answer, success or error, ends the timeout. Whether the listener hears
        // initialized or not-initialized depends only on ConnectionError.isSuccess. Nothing is
        // sent if the timeout already reported a network error.
        if (_initializedListener != null && !_kkConnectionStatusDispatched) {
            _kkConnectionStatusDispatched = true;

            if (ConnectionError.isSuccess(connectionError)) {
                _initializedListener.storeKitControllerInitialized(connectionError);
            } else {
                _initializedListener.storeKitControllerNotInitialized(connectionError);
            }
        }
    }

    /**
     * Called when the initialisation of KioskKit is complete; starts the connection.
     */
    @Override
    public void onKioskKitInitialized(boolean anonymousFallback) {
        // anonymousFallback is not used; the connection starts the same way for both values.
        connect();
    }


    /**
     * This method is called to set the config preferences.
     */
    protected void setStoreKitConfigPreferences(Context context) {


        // Reads key/value pairs from the configuration file named by StoreKitApplication. Each key
        // is written once to StoreKitSharedPreferences, with its type chosen by the checks below.
        Map<String, String> mapFromResource = AQXMLUtils.getMapFromResource(context, StoreKitApplication.getInstance().getStoreKitConfigurationFile());
        Set<String> keySet = mapFromResource.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String valueString = mapFromResource.get(key);
            // Checks run boolean, then integer, then float, then string, and the first that
            // accepts the value wins. A value isInteger accepts is stored as an int even if
            // isFloat would also take it. For example, "42" goes to setIntPref whenever isBoolean
            // rejects it and isInteger accepts it.
            if (StringUtils.isBoolean(valueString)) {
                StoreKitSharedPreferences.setBooleanPref(context, key, Boolean.valueOf(valueString));
            } else if (StringUtils.isInteger(valueString)) {
                StoreKitSharedPreferences.setIntPref(context, key, Integer.valueOf(valueString));
            } else if (StringUtils.isFloat(valueString)) {
                StoreKitSharedPreferences.setFloatPref(context, key, Float.valueOf(valueString));
            } else {
                setStoreKitConfigPreferencesWithString(context, key, valueString);
            }
        }

    }

    /**
     * This method is called to set the string preferences; alignment values are stored as gravity.
     */
    protected void setStoreKitConfigPreferencesWithString(Context context, String key, String valueString) {
        // Matching is case-insensitive, so "Center" or "CENTER" is stored as the int
        // Gravity.CENTER_HORIZONTAL rather than as text, and readers of such keys must read an
        // int. Any other text is stored unchanged as a string.
        if ("left".equalsIgnoreCase(valueString)) {
            StoreKitSharedPreferences.setIntPref(context, key, Gravity.LEFT);

        } else if ("right".equalsIgnoreCase(valueString)) {
            StoreKitSharedPreferences.setIntPref(context, key, Gravity.RIGHT);

        } else if ("center".equalsIgnoreCase(valueString)) {
            StoreKitSharedPreferences.setIntPref(context, key, Gravity.CENTER_HORIZONTAL);

        } else {
            StoreKitSharedPreferences.setStringPref(context, key, valueString);
        }

    }

    /**
     * Cancels the pending timeout and clears the field; a second call, or a call before connect,
     * does nothing.
     */
    protected void stopNetworkErrorRunnable() {
        if (_uiHandler != null && _networkErrorRunnable != null) {
            _uiHandler.removeCallbacks(_networkErrorRunnable);
            _networkErrorRunnable = null;
        }
    }
}
