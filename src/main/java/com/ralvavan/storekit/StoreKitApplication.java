package com.ralvavan.storekit;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.XmlRes;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.util.TypedValue;

import io.objectbox.BoxStore;

import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryInterface;
import com.ralvavan.dp.kioskwidgets.application.configuration.language.LanguagesManager;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryInterface;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.ColoredThemeDrawable;
import com.ralvavan.framework.utils.AFramework;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryInterface;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitFragmentFactoryInterface;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;
import com.ralvavan.storekit.factory.interfaces.StoreKitDTOBuilderFactoryInterface;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.lifecycle.StoreKitLifecycleHandler;
import com.ralvavan.storekit.lifecycle.foreground.RefreshUserRights;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;
import com.ralvavan.storekit.theme.KioskThemeInterface;

import app.lifecycle.ForegroundTracker;

/**
 * <b>Application singleton dedicated to manage StoreKit Components</b><br />
 * <p>
 *
 * <p>
 * A StoreKitApplication is an abstract class extented Application component, which aims to setup StoreKit content<br />
 * A StoreKit application has to extend {@link StoreKitApplication}<br />
 * <p>
 *
 */
public abstract class StoreKitApplication extends Application {

    /**
     * StoreKitApplication instance
     */
    protected static StoreKitApplication sInstance;

    private StoreKitFragmentFactoryInterface _fragmentFactory;
    protected StoreKitControllerFactoryInterface _storeKitControllerFactory;
    private StoreKitStoreElementFactoryInterface _storeKitStoreElementFactory;
    protected StoreKitIntentFactoryInterface _intentFactory;

    private Drawable _squareItemPlaceHolderView;
    private Drawable _roundItemPlaceHolderView;

    private Drawable _itemPlaceHolderView;
    private Drawable _bannerPlaceHolderView;
    private ColoredThemeDrawable _bannerPlaceHolderViewColored;

    private StoreModelCoordinatorInterface _storeModelCoordinator;
    private KioskThemeInterface _kioskTheme;

    private KioskKitPresentationFactoryInterface _kioskKitPresentationFactory;
    private KioskKitServiceFactoryInterface _kioskKitServiceFactory;
    private KioskKitManagerFactoryInterface _kioskKitManagerFactory;
    private TaskInfoPushFactory _taskInfoPushFactory;
    protected StoreKitDeepLinkHandlerInterface _deepLinkHandler;
    private StoreKitDTOBuilderFactoryInterface _storeKitDTOBuilderFactoryInterface;

    private LanguagesManager _kioskLanguages;
    private StoreKitLifecycleHandler _storeKitLifecycleHandler;
    private ForegroundTracker _foregroundLifecycleCallbacks;

    /**
     * Sets item place holder view
     *
     * @param itemPlaceHolderView item place holder view drawable
     */
    public void setItemPlaceHolderView(final Drawable itemPlaceHolderView) {
        _itemPlaceHolderView = itemPlaceHolderView;
    }

    /**
     * Sets banner place holder view and prepares its theme colored copy
     *
     * @param bannerPlaceHolderView banner place holder view drawable
     */
    public void setBannerPlaceHolderView(final Drawable bannerPlaceHolderView) {
        _bannerPlaceHolderView = bannerPlaceHolderView;
        // The argument must be non-null and expose a constant state. The colored wrapper gets its
        // own Drawable instance, so the overlay color is not applied to the drawable stored in
        // _bannerPlaceHolderView.
        _bannerPlaceHolderViewColored = new ColoredThemeDrawable(_bannerPlaceHolderView.getConstantState().newDrawable());
    }

    /**
     * Sets square item place holder view
     *
     * @param squareItemPlaceHolderView square item place holder view drawable
     */
    public void setSquareItemPlaceHolderView(final Drawable squareItemPlaceHolderView) {
        // Stores a new instance built from the argument's constant state, while the round
        // placeholder keeps the instance it is given.
        _squareItemPlaceHolderView = squareItemPlaceHolderView.getConstantState().newDrawable();
    }

    /**
     * Sets round item place holder view
     *
     * @param roundItemPlaceHolderView round item place holder view drawable
     */
    public void setRoundItemPlaceHolderView(final Drawable roundItemPlaceHolderView) {
        _roundItemPlaceHolderView = roundItemPlaceHolderView;
    }

    /**
     * Gets {@link StoreKitApplication} instance
     *
     * @return Current {@link StoreKitApplication} instance
     */
    public static StoreKitApplication getInstance() {
        // Returns null until onCreate has run.
        return sInstance;
    }

    /**
     * Gets the Item place holder view
     *
     * @return The item place holder view drawable
     */
    public Drawable getItemPlaceHolderView() {
        return _itemPlaceHolderView;
    }

    /**
     * Gets the Banner place holder view
     *
     * @return The banner place holder view drawable
     */
    public Drawable getBannerPlaceHolderView() {
        return _bannerPlaceHolderView;
    }

    /**
     * Gets the Banner place holder view colored
     *
     * @return The banner place holder view colored drawable
     */
    public Drawable getBannerPlaceHolderView(final Context context) {
        // One shared drawable serves every caller. Each call resets its overlay to the caller's
        // theme color, so the last caller's color wins. This needs setBannerPlaceHolderView to
        // have run first, which onCreate does.
        _bannerPlaceHolderViewColored.setOverlayColor(getPlaceholderOverlayThemeColor(context));

        return _bannerPlaceHolderViewColored;
    }

    /**
     * Gets the Square Item place holder view
     *
     * @return The square item place holder view drawable
     */
    public Drawable getSquareItemPlaceHolderView() {
        return _squareItemPlaceHolderView;
    }

    /**
     * Gets the Round item place holder view
     *
     * @return The Round item place holder view drawable
     */
    public Drawable getRoundItemPlaceHolderView() {
        return _roundItemPlaceHolderView;
    }

    /**
     * Gets Corresponding {@link StoreKitIntentFactoryInterface}
     *
     * @return {@link StoreKitIntentFactoryInterface} corresponding to this application
     */
    public StoreKitIntentFactoryInterface getIntentFactory() {
        return _intentFactory;
    }


    public StoreKitDeepLinkHandlerInterface getDeepLinkHandler() {
        return _deepLinkHandler;
    }


    /**
     * Sets Corresponding {@link StoreKitIntentFactoryInterface}
     *
     * @param storeKitIntentFactory {@link StoreKitIntentFactoryInterface} to set to the application
     */
    public void setIntentFactory(StoreKitIntentFactoryInterface storeKitIntentFactory) {
        // Set-once rule shared by the factory, handler, coordinator and theme setters. A second
        // call only prints a stack trace and keeps the first value; nothing is thrown. A null
        // first value leaves the field open to a later call.
        if (_intentFactory == null) {
            _intentFactory = storeKitIntentFactory;
        } else {
            // The exception is created only to print a stack trace and is never thrown.
            RuntimeException exception = new RuntimeException("Intent factory " + _intentFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }


    /**
     * Sets Corresponding {@link StoreKitDeepLinkHandlerInterface}
     *
     * @param deepLinkHandler {@link StoreKitDeepLinkHandlerInterface} to set to the application
     */
    public void setDeepLinkHandler(StoreKitDeepLinkHandlerInterface deepLinkHandler) {
        if (_deepLinkHandler == null) {
            _deepLinkHandler = deepLinkHandler;
        } else {
            RuntimeException exception = new RuntimeException("StoreKit DeepLink handler " + _deepLinkHandler.getClass() + " should be instantiated only once. Think about the right time to instantiate this handler.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets Corresponding {@link Class} of generated android BuildConfig
     *
     * @return BuildConfig {@link Class} corresponding to this application
     */
    public abstract Class<?> getBuildConfig();

    /**
     * Gets Corresponding {@link StoreKitFragmentFactoryInterface}
     *
     * @return {@link StoreKitFragmentFactoryInterface} corresponding to this application
     */
    public StoreKitFragmentFactoryInterface getFragmentFactory() {
        return _fragmentFactory;
    }

    /**
     * Sets Corresponding {@link StoreKitFragmentFactoryInterface}
     *
     * @param storeKitFragmentFactory {@link StoreKitFragmentFactoryInterface} to set to the application
     */
    public void setFragmentFactory(StoreKitFragmentFactoryInterface storeKitFragmentFactory) {
        if (_fragmentFactory == null) {
            _fragmentFactory = storeKitFragmentFactory;
        } else {
            RuntimeException exception = new RuntimeException("Fragment factory " + _fragmentFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets the StoreKit configuration {@link XmlRes}
     *
     * @return Returns the default app settings xml file
     */
    @XmlRes
    public int getStoreKitConfigurationFile() {
        // Subclasses override this to point at their own settings file.
        return R.xml.default_app_settings;
    }

    /**
     * Gets Corresponding {@link StoreKitControllerFactoryInterface}
     *
     * @return {@link StoreKitControllerFactoryInterface} corresponding to this application
     */
    public StoreKitControllerFactoryInterface getStoreKitControllerFactory() {
        return _storeKitControllerFactory;
    }

    /**
     * Sets Corresponding {@link StoreKitControllerFactoryInterface}
     *
     * @param storeKitControllerFactory {@link StoreKitControllerFactoryInterface} to set to the application
     */
    public void setStoreKitControllerFactory(StoreKitControllerFactoryInterface storeKitControllerFactory) {
        if (_storeKitControllerFactory == null) {
            _storeKitControllerFactory = storeKitControllerFactory;
        } else {
            RuntimeException exception = new RuntimeException("StoreKit Controller's factory " + _storeKitControllerFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets Corresponding {@link StoreKitStoreElementFactoryInterface}
     *
     * @return {@link StoreKitStoreElementFactoryInterface} corresponding to this application
     */
    public StoreKitStoreElementFactoryInterface getStoreKitStoreElementFactory() {
        return _storeKitStoreElementFactory;
    }

    /**
     * Sets Corresponding {@link StoreKitStoreElementFactoryInterface}
     *
     * @param storeKitStoreElementFactory {@link StoreKitStoreElementFactoryInterface} to set to the application
     */
    public void setStoreKitStoreElementFactory(StoreKitStoreElementFactoryInterface storeKitStoreElementFactory) {
        if (_storeKitStoreElementFactory == null) {
            _storeKitStoreElementFactory = storeKitStoreElementFactory;
        } else {
            RuntimeException exception = new RuntimeException("StoreKitStoreElement factory  " + _storeKitStoreElementFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets Corresponding {@link StoreModelCoordinatorInterface}
     *
     * @return {@link StoreModelCoordinatorInterface} corresponding to this application
     */
    public StoreModelCoordinatorInterface getStoreModelCoordinator() {
        return _storeModelCoordinator;
    }

    /**
     * Sets Corresponding {@link StoreModelCoordinatorInterface}
     *
     * @param storeModelCoordinator {@link StoreModelCoordinatorInterface} to set to the application
     */
    public void setStoreModelCoordinator(StoreModelCoordinatorInterface storeModelCoordinator) {
        if (_storeModelCoordinator == null) {
            _storeModelCoordinator = storeModelCoordinator;
        } else {
            RuntimeException exception = new RuntimeException("Service " + _storeModelCoordinator.getClass() + " should be instantiated only once. Think about the right time to instantiate this service.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets Corresponding {@link KioskThemeInterface}
     *
     * @return {@link KioskThemeInterface} corresponding to this application
     */
    public KioskThemeInterface getKioskTheme() {
        return _kioskTheme;
    }

    /**
     * Sets Corresponding {@link KioskThemeInterface}
     *
     * @param kioskTheme {@link KioskThemeInterface} to set to the application
     */
    public void setKioskTheme(KioskThemeInterface kioskTheme) {
        if (_kioskTheme == null) {
            _kioskTheme = kioskTheme;
        } else {
            RuntimeException exception = new RuntimeException("Kiosk theme " + _kioskTheme.getClass() + " should be instantiated only once. Think about the right time to instantiate this class.");
            exception.printStackTrace();
        }
    }

    /**
     * Public Method to initialize the application
     */
    protected abstract void initializeApplication();

    /**
     * Called when the application is starting, before any other application objects have been created.<br/>
     * Overriding this method is totally optional!
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A repeated onCreate is only logged, and the instance is then replaced.
        if (sInstance != null) {
            Log.d("StoreKit", "Application.onCreate was called, but StoreKit was already initialized");
        }

        // Must be assigned before initStoreKit, which goes through getInstance().
        sInstance = this;

        AFramework.init(this, getBuildConfig());

        // Default placeholders are set before initializeApplication, so a subclass can replace
        // them there. The item and banner setters are not set-once.
        initStoreKit();
        initializeApplication();

        // Created after subclass initialization. onConfigurationChanged dereferences it, so it
        // relies on onCreate having completed.
        _kioskLanguages = new LanguagesManager(getApplicationContext());
        _kioskLanguages.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml");

        _foregroundLifecycleCallbacks = new ForegroundTracker();
        // The listener is added before the tracker is registered, so the first tracked activity
        // already reaches it.
        _foregroundLifecycleCallbacks.addListener(new RefreshUserRights(this));

        registerActivityLifecycleCallbacks(_foregroundLifecycleCallbacks);
    }

    /**
     * Init StoreKit UI Components
     */
    private void initStoreKit() {
        getInstance().setItemPlaceHolderView(getDrawableCompat(R.drawable.wait_cover));
        getInstance().setBannerPlaceHolderView(getDrawableCompat(R.drawable.placeholder_banner));
    }

    private Drawable getDrawableCompat(@DrawableRes int drawableResId) {
        // The theme argument lets themed attributes in the drawable resolve. This overload of
        // Resources.getDrawable needs API 21 or later.
        return getResources().getDrawable(drawableResId, getTheme());
    }

    /**
     * Called by the system when the device configuration changes while your component is running.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _kioskLanguages.applyApprovedLanguage();
    }

    /**
     * This is called when the overall system is running low on memory, and would like actively running processes to tighten their belts.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Allows to release memory when it needs to be released.
     *
     * @param level the level of emergency
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Gets the Social Sharing Data
     *
     * @return the social sharing data
     */
    public SocialSharingData getSocialSharingData() {
        // Fetched from the KioskKitController on every call and not cached here.
        return KioskKitController.getInstance(this).getSocialSharingData();
    }

    /**
     * Gets the KioskKit Presentation's Factory
     *
     * @return KioskKit Presentation's Factory Interface
     */
    public KioskKitPresentationFactoryInterface getKioskKitPresentationFactory() {
        return _kioskKitPresentationFactory;
    }

    /**
     * Sets the KioskKit Presentation's Factory
     *
     * @param kioskKitPresentationFactory KioskKit DTO's Presenter Factory
     */
    public void setKioskKitPresentationFactory(KioskKitPresentationFactoryInterface kioskKitPresentationFactory) {
        if (_kioskKitPresentationFactory == null) {
            _kioskKitPresentationFactory = kioskKitPresentationFactory;
        } else {
            RuntimeException exception = new RuntimeException("KioskKit Presentation's Factory " + _kioskKitPresentationFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets the KioskKit Service's Factory
     *
     * @return KioskKit Service's Factory Interface
     */
    public KioskKitServiceFactoryInterface getKioskKitServiceFactory() {
        return _kioskKitServiceFactory;
    }

    /**
     * Sets the KioskKit Service's Factory
     *
     * @param kioskKitServiceFactory KioskKit Service's Factory
     */
    public void setKioskKitServiceFactory(KioskKitServiceFactoryInterface kioskKitServiceFactory) {
        if (_kioskKitServiceFactory == null) {
            _kioskKitServiceFactory = kioskKitServiceFactory;
        } else {
            RuntimeException exception = new RuntimeException("KioskKit Service's Factory " + _kioskKitServiceFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets the KioskKit Manager's Factory
     *
     * @return kioskKitManagerFactory
     */
    public KioskKitManagerFactoryInterface getKioskKitManagerFactory() {
        return _kioskKitManagerFactory;
    }

    /**
     * Sets the KioskKit Manager's Factory
     *
     * @param kioskKitManagerFactory KioskKit Manager's Factory
     */
    public void setKioskKitManagerFactory(KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        if (_kioskKitManagerFactory == null) {
            _kioskKitManagerFactory = kioskKitManagerFactory;
        } else {
            RuntimeException exception = new RuntimeException("KioskKit Manager's Factory " + _kioskKitManagerFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    /**
     * Gets the TaskInfoPushFactory
     *
     * @return taskInfoPushFactory
     */
    public TaskInfoPushFactory getTaskInfoPushFactory() {
        return _taskInfoPushFactory;
    }

    /**
     * Sets the TaskInfoPushFactory
     *
     * @param taskInfoPushFactory TaskInfoPush factory
     */
    public void setTaskInfoPushFactory(TaskInfoPushFactory taskInfoPushFactory) {
        if (_taskInfoPushFactory == null) {
            _taskInfoPushFactory = taskInfoPushFactory;
        } else {
            RuntimeException exception = new RuntimeException("TaskInfoPush factory  " + _taskInfoPushFactory.getClass() + " should be instantiated only once. Think about the right time to instantiate this factory.");
            exception.printStackTrace();
        }
    }

    @ColorInt
    private static int getPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references to the final value. If the attribute is missing, data
        // keeps its default of 0, which is fully transparent.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

        return typedValue.data;
    }

    @ColorInt
    private static int getPlaceholderOverlayThemeColor(Context context) {
        boolean placeholderBackgroundEnable = context.getResources().getBoolean(R.bool.placeholder_background_enable);

        // Alpha 50 out of 255 is about 20% opacity. For example, primary 0xFF3F51B5 becomes
        // 0x323F51B5. With the flag off the overlay is fully transparent.
        return placeholderBackgroundEnable ? ColorUtils.setAlphaComponent(getPrimaryColor(context), 50) : Color.TRANSPARENT;
    }

    /**
     * Gets the application's ObjectBox store
     *
     * @return the opened {@link BoxStore}
     */
    public abstract BoxStore getBoxStore();

    public ForegroundTracker getForegroundLifecycleHandler() {
        return _foregroundLifecycleCallbacks;
    }
}
