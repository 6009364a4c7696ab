/*
 * Brings the application up for tests: start launches the in-process catalogue server, initializes
 * the connection manager and the app's views, installs a deep link handler, builds services and
 * connects through a splashscreen controller subclass, and finally passes await a condition that
 * polls the connection helper. The order matters, since the server and connection manager come
 * before the services that use them. The app is returned only after that await. texts walks a view
 * tree depth first and collects the text of every shown TextView.
 */
package com.ralvavan.storekit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.storekit.activity.StoreKitViewInitializer;
import com.ralvavan.storekit.controller.implement.SplashscreenStoreKitController;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkHandler;
import com.ralvavan.storekit.util.factory.TaskInfoFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static host.Await.await;

/**
 * Points the connection at the catalogue server stand-in and runs the StoreKit start the way
 * SplashscreenStoreKitActivity does: its view initializer, its deep link handler and the services
 * of its SplashscreenStoreKitController.
 */
public final class StoreKitTestSupport {

    private StoreKitTestSupport() {
    }

    public static StoreKitApplication start() throws Exception {
        CatalogueServer.startInProcess();
        StoreKitApplication app = StoreKitApplication.getInstance();
        ConnectionManager.getInstance(app).init();
        new StoreKitViewInitializer() {
            @Override
            protected TaskInfoFactory getTaskInfoPushFactory() {
                // Returning null gives the initializer no push task-info factory; the subclass is
                // run only for its initApplication setup.
                return null;
            }
        }.initApplication(app);
        app.setDeepLinkHandler(new StoreKitDeepLinkHandler());
        Start start = new Start(app);
        start.services();
        final ConnectionHelper connection = ConnectionHelper.getInstance(app);
        // connect runs only when building the services did not already leave the helper
        // initialized, so an existing connection is not opened twice.
        if (!connection.isInitialized()) {
            start.connect();
        }
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connection.isInitialized();
            }
        });
        return app;
    }

    /** The texts of the shown text views under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so a hidden subtree adds nothing
        // even though it is still walked.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test in the condition stops at leaves; children are visited in index
        // order, so parents come before their children in the list.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Subclass used only to reach the controller's initializeServices and the inherited connect
     * from outside the controller.
     */
    private static class Start extends SplashscreenStoreKitController {
        Start(Context context) {
            super(context, null);
        }

        void services() {
            // the controller builds them itself while KioskKit is not initialized yet
            if (StoreKitApplication.getInstance().getStoreKitControllerFactory() == null) {
                initializeServices();
            }
        }
    }
}
