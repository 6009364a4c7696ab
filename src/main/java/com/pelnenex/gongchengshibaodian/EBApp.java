/*
 * Application object that builds local storage, the kiosk SDK connection, the kiosk managers, a
 * reader event handler and the updater, and tracks the open reader. initializeApplication runs
 * these steps in a fixed order and ends by reading the package version. The SDK connection is
 * asynchronous: once the controller reports itself initialized, connect runs. Success sets the
 * connected flag and notifies each OnInitializedListener, while failure re-injects the connection
 * and retries after one second. As a reader state listener it keeps a weak reference to the ready
 * reader; on menu item -1 it detaches from that reader, closes it and posts a ReaderClosedEvent.
 */
package com.pelnenex.gongchengshibaodian;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryImpl;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryImpl;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.AFramework;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.service.StoreModelCoordinatorImpl;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.pelnenex.gongchengshibaodian.model.ObjectBoxModel;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.KioskUtils;
import com.pelnenex.gongchengshibaodian.utils.NetworkClient;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.mob.MobSDK;
import com.umeng.commonsdk.UMConfigure;

import dpconnect.ConnectionInjector;
import helpers.AppUtils;

import app.listeners.ZaveDownloadLogListener;
import kiosk.task.CoverTaskInfoFactory;
import readerevents.ReaderEventHandler;
import events.ReaderClosedEvent;
import updater.UpdateManager;

import io.objectbox.BoxStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;

@EApplication
public class EBApp extends StoreKitApplication implements ReaderActivity.OnReaderStateListener, UserInterfaceService.InteractivityListener {
    public static final String LOG_TAG = "EngineerBible";
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Both stay empty strings until initializeApplication reads the package info, and they stay
     * empty if that lookup throws.
     */
    public static String APP_VERSION = "";
    public static String APP_ID = "";
    /**
     * Null until initializeDAO runs, so getBoxStore returns null before initializeApplication.
     */
    private BoxStore _boxStore;
    private KioskKitController _kkController;
    /**
     * Set once the controller reports itself initialized, before connect is tried. _isSDKConnected
     * follows only on a successful connect, and neither flag is reset to false here.
     */
    private boolean _isSDKInitialized = false;
    private boolean _isSDKConnected = false;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread. It runs
     * both the one-second SDK retry and the deferred reader close.
     */
    private Handler _handler;
    /**
     * Weak so the application does not keep a reader activity alive; null until onReaderReady
     * first runs.
     */
    private WeakReference<ReaderActivity> _reader;
    @Pref
    AppPrefs _prefs;
    @Bean
    KioskUtils _kkUtils;
    @Bean
    Helper _helper;
    /**
     * Copy-on-write, so each notification loop iterates a snapshot and a listener may add or
     * remove listeners while being notified.
     */
    private CopyOnWriteArrayList<OnInitializedListener> _onInitializedListeners = new CopyOnWriteArrayList<>();
    private KioskKitManagerFactoryInterface _kioskKitManagerFactory;
    private KioskKitServiceFactoryInterface _kioskKitServiceFactory;
    private ReaderEventHandler readerEvents = new ReaderEventHandler();

    public EBApp() {
        this._handler = new Handler();
    }

    /**
     * Asks the controller whether it is initialized and connects only if it is. A failed connect
     * schedules this same method again, so attempts repeat every 1000 ms until one succeeds. If
     * the controller reports not initialized, nothing is done and no retry is scheduled.
     */
    private void doInitializeSDK() {
        this._kkController.isInitialized(isInited -> {
            if (isInited) {
                this._isSDKInitialized = true;
                this._kkController.connect(e -> {
                    if (ConnectionError.isSuccess(e)) {
                        Log.d("EngineerBible", "Ralvavan android SDK inited OK");
                        this._isSDKConnected = true;
                        this.onInitialized();
                    } else {
                        Log.d("EngineerBible", "SDK init error: " + e + ", retry after a while");
                        // Re-injection happens on every failed connect, before the retry is
                        // queued.
                        ConnectionInjector.inject(this);
                        // Retry the whole initialization after a short delay
                        this._handler.postDelayed(() -> {
                            this.doInitializeSDK();
                        }, 1000L);
                    }

                });
            }

        });
    }

    private void initializeDAO() {
        // Opens the ObjectBox store with the application as its Android context; getBoxStore
        // returns this store.
        this._boxStore = ObjectBoxModel.builder().androidContext(this).build();
    }

    /**
     * Logging is switched on before the controller singleton is fetched. The download log listener
     * and the sync result listener are registered before the first connection attempt starts. This
     * object is then added through ReaderActivity's static method so that reader state callbacks
     * such as onReaderReady reach it.
     */
    private void initializeSDK() {
        MobSDK.init(this);
        KioskKitController.LOG_ENABLE = true;
        ConnectionHelper.LOG_ENABLE = true;
        this._kkController = KioskKitController.getInstance(this);
        ZaveDownloadManager.getInstance(this).addListener(new ZaveDownloadLogListener(this));
        this._kkController.addRemoteUserDataSynchronisationListener((type, e) -> {
            // A null error is logged as a failed sync, the same as any non-success error.
            if (e != null && ConnectionError.isSuccess(e)) {
                Log.d("EngineerBible", "RemoteUserData of type " + type.name() + " had been synchronized");
            } else {
                Log.d("EngineerBible", "Error during sync of RemoteUserData of type " + type.name());
            }

        });
        this.doInitializeSDK();
        ReaderActivity.addOnReaderStateListener(this);
    }

    /**
     * Both factories are handed to the base class. Each of the issue, category, title and
     * subscription managers then gets its service from the service factory before its initialize
     * call. The issue manager also gets a reader-opening callback, and after initialize a cover
     * task info factory.
     */
    private void initializeServices() {
        this.setStoreModelCoordinator(new StoreModelCoordinatorImpl(this));
        this._kioskKitServiceFactory = new KioskKitServiceFactoryImpl(this);
        this._kioskKitManagerFactory = new KioskKitManagerFactoryImpl(this);
        this.setKioskKitServiceFactory(this._kioskKitServiceFactory);
        this.setKioskKitManagerFactory(this._kioskKitManagerFactory);
        this._kioskKitManagerFactory.getIssueManager().setIssueService(this._kioskKitServiceFactory.getIssueService());
        this._kioskKitManagerFactory.getIssueManager().initialize(this, (activity, issue, sourceId, zaveId, docPath, extras) -> {
            // Forwards all six arguments unchanged to _kkUtils, which must already be assigned
            // when an issue is opened.
            this._kkUtils.startReader(activity, issue, sourceId, zaveId, docPath, extras);
        }, null);
        this._kioskKitManagerFactory.getIssueManager().setTaskInfoFactory(new CoverTaskInfoFactory());
        this._kioskKitManagerFactory.getCategoryManager().setCategoryService(this._kioskKitServiceFactory.getCategoryService());
        this._kioskKitManagerFactory.getCategoryManager().initialize(this);
        this._kioskKitManagerFactory.getTitleManager().setTitleService(this._kioskKitServiceFactory.getTitleService());
        this._kioskKitManagerFactory.getTitleManager().initialize(this);
        this._kioskKitManagerFactory.getSubscriptionManager().setSubscriptionService(this._kioskKitServiceFactory.getSubscriptionService());
        this._kioskKitManagerFactory.getSubscriptionManager().initialize(this);
    }

    private void initializeXUpdate() {
        // Sets the updater to manual mode, any network rather than Wi-Fi only, GET requests, no
        // silent install and NetworkClient as its HTTP service. Each check sends versionCode,
        // bundleId (the package name) and os=android as parameters.
        UpdateManager.get().debug(false).isWifiOnly(false).isGet(true).isAutoMode(false).param("versionCode", AppUtils.getVersionCode(this)).param("bundleId", this.getPackageName()).param("os", "android").setOnUpdateFailureListener(error -> error.getCode()).supportSilentInstall(false).setIUpdateHttpService(new NetworkClient()).init(this);
    }

    private void onInitializationFailed() {

        for (OnInitializedListener listener : _onInitializedListeners) {
            listener.onInitializationFailed2();
        }

    }

    /**
     * Reached only from a successful connect in doInitializeSDK. A listener added after that point
     * gets no call, and by then isSDKConnected already returns true.
     */
    private void onInitialized() {

        for (OnInitializedListener listener : _onInitializedListeners) {
            listener.onInitialized2();
        }

    }

    /**
     * Null is ignored; the same listener added twice is notified twice until it is removed.
     */
    public void addOnInitializedListener(OnInitializedListener listener) {
        if (listener != null) {
            this._onInitializedListeners.add(listener);
        }

    }

    /**
     * Removes only the first occurrence of a listener that was added twice. Removing null or an
     * unknown listener leaves the list unchanged.
     */
    public void removeOnInitializedListener(OnInitializedListener listener) {
        this._onInitializedListeners.remove(listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so that classes in secondary dex files can be loaded
        // during startup.
        MultiDex.install(this);
    }

    public BoxStore getBoxStore() {
        return this._boxStore;
    }

    @Override
    public Class getBuildConfig() {
        return BuildConfig2.class;
    }

    /**
     * This getter and the other manager getters go through the manager factory. That factory is
     * null until initializeServices runs, so calling them earlier throws NullPointerException.
     */
    public CategoryManagerInterface getCategoryManager() {
        return this._kioskKitManagerFactory.getCategoryManager();
    }

    public IssueManagerInterface getIssueManager() {
        return this._kioskKitManagerFactory.getIssueManager();
    }

    public KioskKitController getKioskKitController() {
        return this._kkController;
    }

    /**
     * Assigned by the EBApp_ subclass before onCreate.
     */
    public AppPrefs getPrefs() {
        return this._prefs;
    }

    public KioskKitServiceFactoryInterface getServicesFactory() {
        return this._kioskKitServiceFactory;
    }

    public TitleManagerInterface getTitleManager() {
        return this._kioskKitManagerFactory.getTitleManager();
    }

    @Override
    protected void initializeApplication() {
        // The framework is initialized first, with BuildConfig2, before storage and the SDK are
        // set up.
        AFramework.init(this, BuildConfig2.class);
        this.initializeDAO();
        this.initializeSDK();
        this.initializeServices();
        BusProvider.getInstance().register(this.readerEvents);
        this.initializeXUpdate();

        try {
            // Flags 0 ask only for basic package info, which includes the version name. If the
            // lookup throws, neither static field is updated.
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            APP_VERSION = info.versionName;
            APP_ID = this.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public boolean isSDKConnected() {
        return this._isSDKConnected;
    }

    public boolean isSDKInitialized() {
        return this._isSDKInitialized;
    }

    /**
     * Among the interactivity callbacks only onMenuItemClicked does anything; this one and the
     * other empty ones ignore their events.
     */
    @Override
    public void onAnnotationJump(AnnotationService.Annotation annotation, Location location) {
    }

    @Override
    public void onAnnotationsToggled(boolean allOn) {
    }

    @Override
    public void onBrowserJump(Location location) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.setLogEnabled(true);
        // Runs after super.onCreate and depends on EBApp_ having set _helper before calling up
        // here. The key and channel are looked up under the names UMENG_APPKEY and UMENG_CHANNEL.
        UMConfigure.preInit(this, this._helper.getMetaStringValue(this, "UMENG_APPKEY"), this._helper.getMetaStringValue(this, "UMENG_CHANNEL"));
    }

    @Override
    public void onFeatureStateChanged(int state, boolean value) {
    }

    @Override
    public void onMenuItemClicked(int item) {
        // Item -1 closes the reader
        if (item == -1) {
            // Posted 1 ms later instead of run inline, so the reader is torn down after the menu
            // callback has returned.
            this._handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReaderActivity activity = EBApp.this._reader.get();
                    ((UserInterfaceService)activity.getReaderService(AVEReaderContext.SERVICE_UI)).removeInteractivityListener(EBApp.this);
                    // The listener was removed first, so this object hears nothing more from this
                    // reader. Clearing leaves get() returning null until the next onReaderReady.
                    EBApp.this._reader.clear();
                    // The activity's menu action runs before ReaderClosedEvent is posted on the
                    // default EventBus, so subscribers get the event after the reader has been
                    // asked to act.
                    activity.onMenuAction(null, 1, null);
                    EventBus.getDefault().post(new ReaderClosedEvent());
                }
            }, 1L);
        }

    }

    @Override
    public void onReaderBuildingUI(ReaderActivity activity) {
    }

    @Override
    public void onReaderReady(ReaderActivity activity) {
        // Replaces any earlier reference and subscribes to the reader's UI service so that menu
        // clicks reach onMenuItemClicked.
        this._reader = new WeakReference<>(activity);
        ((UserInterfaceService)activity.getReaderService(AVEReaderContext.SERVICE_UI)).addInteractivityListener(this);
    }

    @Override
    public void onTocJump(TableOfContentsService.TableOfContentItem items, Location location) {
    }

    /**
     * onInitialized2 is called after the SDK connects successfully.
     */
    public interface OnInitializedListener {
        void onInitializationFailed2();

        void onInitialized2();
    }
}
