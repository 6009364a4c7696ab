/*
 * Runs a purchase restore against the in-process catalogue server when nothing was paid. The
 * presentation is wired by hand and given a presentation listener, then restorePurchase is called
 * with a progression listener that records only its final callback. The test waits for that
 * callback and checks three things: its error is not a success, the presentation listener was
 * never called, and the list of failed SKUs is empty.
 */
package com.ralvavan.dp.kioskwidgets.presentation;

import static host.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import com.pelnenex.gongchengshibaodian.EBApp;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryImpl;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestoreProgressionListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Restoring purchases when nothing was paid: the restoration ends without success and tells
 * nobody that purchases came back.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePresentationTest {

    @BeforeClass
    public static void startCatalogue() throws Exception {
        // Started once for the class, before any test touches the application.
        CatalogueServer.startInProcess();
    }

    @Test
    public void unpaidRestoreRestoresNothing() throws Exception {
        EBApp app = (EBApp) RuntimeEnvironment.getApplication();
        // wired as the store splash wires the presentations
        SubscriptionManagerInterface subscriptions = new KioskKitManagerFactoryImpl(app).getSubscriptionManager();
        // All of the presentation's collaborators are set before restorePurchase is called below.
        subscriptions.setSubscriptionService(app.getServicesFactory().getSubscriptionService());
        RestorePresentationInterface restore = new KioskKitPresentationFactoryImpl(app).getRestorePresentation();
        restore.setRestoreServiceInterface(app.getServicesFactory().getRestoreService());
        restore.setIssueManager(app.getIssueManager());
        restore.setTitleManager(app.getTitleManager());
        restore.setSubscriptionManager(subscriptions);

        // Stays null unless the presentation listener is called, which the assertNull at the end
        // relies on.
        final AtomicReference<ConnectionError> toldRestored = new AtomicReference<>();
        restore.addListener(new RestorePresentationInterface.RestorePresentationListener() {
            @Override
            public void onPurchasesRestored(ConnectionError error) {
                toldRestored.set(error);
            }
        });
        final AtomicReference<ConnectionError> finished = new AtomicReference<>();
        // Start and progress callbacks are ignored; only the final onPurchasesRestored fills the
        // reference.
        restore.restorePurchase(new RestoreProgressionListener() {
            @Override
            public void onRestoreStart(int count, ConnectionError error) {
            }

            @Override
            public void onProgress(boolean isRestoring, int current, int total) {
            }

            @Override
            public void onPurchasesRestored(ConnectionError error) {
                finished.set(error);
            }
        });

        // await waits for the final callback to fill the reference and returns its error, so the
        // test only gets past here once the restore has ended.
        assertFalse("nothing is restored", ConnectionError.isSuccess(await(finished)));
        assertNull("no listener is told of restored purchases", toldRestored.get());
        // The failed list is non-null and empty, because calling size on it must not throw.
        assertEquals(0, restore.getSkuListFailed().size());
    }
}
