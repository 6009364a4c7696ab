package com.ralvavan.storekit.activity;

import android.support.annotation.NonNull;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitFragmentFactoryInterface;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;
import com.ralvavan.storekit.factory.StoreKitStoreElementFactoryImpl;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.theme.KioskThemeImpl;
import com.ralvavan.storekit.util.factory.StoreKitFragmentFactoryImpl;
import com.ralvavan.storekit.util.factory.StoreKitIntentFactory;
import com.ralvavan.storekit.util.factory.TaskInfoFactory;

/**
 * Used to initiate the Application with some different factories like {@link StoreKitIntentFactory}.
 */
public abstract class StoreKitViewInitializer {
    /**
     * Allows to use {@link StoreKitApplication#getTaskInfoPushFactory()} and to do some custom task
     * on a Notification reception.
     *
     * @return the {@link com.ralvavan.storekit.util.factory.TaskInfoFactory} that will be used to do task on a Notification reception.
     */
    protected abstract TaskInfoFactory getTaskInfoPushFactory();

    /**
     * Allows to use {@link StoreKitApplication#getIntentFactory()}.
     *
     * @return the {@link StoreKitIntentFactoryInterface} will be used to create all main intent for the application.
     */
    protected StoreKitIntentFactoryInterface getStoreKitIntentFactory() {
        return new StoreKitIntentFactory();
    }

    /**
     * @return A factory helping you to create Store Elements, used notably for the Detail view.
     */
    protected StoreKitStoreElementFactoryInterface getStoreKitStoreElementFactoryInterface() {
        return new StoreKitStoreElementFactoryImpl();
    }

    /**
     * Allows to use {@link StoreKitApplication#getFragmentFactory()}.
     *
     * @return the {@link StoreKitFragmentFactoryInterface}.
     */
    protected StoreKitFragmentFactoryInterface getStoreKitFragmentFactory() {
        return new StoreKitFragmentFactoryImpl();
    }

    /**
     * You can override the method in order to use your own theme.
     *
     * @param application the current application.
     */
    public void initApplication(@NonNull StoreKitApplication application) {

        // Each getter is called once per initApplication. The defaults return new instances, so
        // overriding one getter replaces only that factory.
        application.setIntentFactory(getStoreKitIntentFactory());
        application.setFragmentFactory(getStoreKitFragmentFactory());

        // getTaskInfoPushFactory has no default, so subclasses must supply it.
        // SplashscreenStoreKitActivity.initializePush reads it back right after this method.
        application.setTaskInfoPushFactory(getTaskInfoPushFactory());
        application.setStoreKitStoreElementFactory(getStoreKitStoreElementFactoryInterface());

        // The theme takes the primary, primary dark and primary text color resources, in that
        // order. Changing those resources changes the theme without overriding this method.
        application.setKioskTheme(
                new KioskThemeImpl(application.getResources().getColor(
                        R.color.app_solid_primary_color),
                        application.getResources().getColor(
                                R.color.app_solid_primary_dark_color),
                        application.getResources().getColor(
                                R.color.app_solid_primary_text_color)));

    }
}
