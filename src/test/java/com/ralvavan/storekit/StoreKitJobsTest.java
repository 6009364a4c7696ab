/*
 * Runs the store features end to end under Robolectric. An in-process catalogue server starts once
 * for the class, and each test then starts the store application through StoreKitTestSupport.
 * Tests either call the application's coordinator, managers and handlers directly, with callbacks
 * that write into AtomicReferences, or build the real activities from intents and inspect their
 * fragments and views. Results arrive asynchronously, so the tests wait with await(), giving it a
 * getter or a Callable that returns null or false while the expected state is not there yet. The
 * helpers detail() and content() build the detail screen and fetch its content fragment.
 */
package com.ralvavan.storekit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.activity.SeeAllActivity;
import com.ralvavan.storekit.activity.StoreKitFullscreenDialog;
import com.ralvavan.storekit.activity.detailview.StoreKitDetailActivity;
import com.ralvavan.storekit.controller.implement.SKHighlightButtonControllerImpl;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.fragment.StoreKitCategoryFragment;
import com.ralvavan.storekit.fragment.StoreKitIssueFragment;
import com.ralvavan.storekit.fragment.StoreModelFragment;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;
import com.ralvavan.storekit.util.issueAction.BaseIssueActionHandler;
import com.ralvavan.storekit.util.issueAction.IssueActionHandlerImpl;
import com.ralvavan.storekit.view.bannerview.generic.BaseBannerView;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderContainer;
import com.ralvavan.storekit.view.restore.RestoreDialog;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static host.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store jobs through the real screens, against the catalogue server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreKitJobsTest {

    /**
     * The application started for the current test; its factories, managers and string resources
     * are reached through it.
     */
    private StoreKitApplication _app;

    /**
     * This runs once for the class and must come before the first application start, because the
     * connection reads the server addresses only once.
     */
    @BeforeClass
    public static void startCatalogue() throws Exception {
        // before the application starts: the connection reads the server addresses once
        CatalogueServer.startInProcess();
    }

    @Before
    public void setUp() throws Exception {
        // A new application for each test, returned by StoreKitTestSupport.start().
        _app = StoreKitTestSupport.start();
    }

    @Test
    public void storeModelIsBuiltFromTheCatalogue() throws Exception {
        // The callback can arrive later, so the model is handed over through an AtomicReference
        // that await(result::get) reads.
        final AtomicReference<StoreModel> result = new AtomicReference<>();
        _app.getStoreModelCoordinator().requestStoreModelWithKey("1", new EmptyListener() {
            @Override
            public void onStoreModelRetrieved(StoreModel storeModel, ConnectionError error) {
                result.set(storeModel);
            }
        });
        StoreModel model = await(result::get);
        // Model key "1" yields exactly two elements, in the order c1 then c3.
        assertEquals(2, model.getStoreElements().size());
        assertEquals("c1", model.getStoreElements().get(0).getReference());
        assertEquals("c3", model.getStoreElements().get(1).getReference());
    }

    @Test
    public void storeModelScreenShowsItsElements() throws Exception {
        // Passing StoreModel.class as the item class makes the detail screen show a
        // StoreModelFragment.
        final StoreKitDetailActivity activity = detail("1", StoreModel.class);
        Fragment fragment = content(activity);
        assertTrue(fragment instanceof StoreModelFragment);
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.store_element_recycler_view);
        assertEquals(Integer.valueOf(2), await(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Gives null while the adapter is missing or holds a count other than two, and 2
                // once it holds both elements, which is then compared.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 2 ? 2 : null;
            }
        }));
    }

    @Test
    public void unknownStoreModelShowsTheEmptyState() throws Exception {
        // The key "nope" is not in the catalogue, so the no-content view must become visible.
        Fragment fragment = content(detail("nope", StoreModel.class));
        final View noContent = fragment.getView().findViewById(R.id.store_element_no_content_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noContent.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void issueOpensItsDetail() throws Exception {
        // Issue id 1001 opens a StoreKitIssueFragment, and the screen title becomes the issue's
        // name.
        final StoreKitDetailActivity activity = detail("1001", Issue.class);
        assertTrue(content(activity) instanceof StoreKitIssueFragment);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Concrete structures 2024".contentEquals(activity.getTitle());
            }
        });
        // the issue's row and its title's other issue, under the highlight, and no empty state
        final View page = content(activity).getView();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> rows = StoreKitTestSupport.texts(list);
                // Different first and last indexes mean the issue's name appears at least twice,
                // once under the highlight and once as its row. The title's other issue must also
                // be listed.
                return rows.indexOf("Concrete structures 2024") != rows.lastIndexOf("Concrete structures 2024") && rows.contains("Steel bridges 2024");
            }
        });
        // The empty-content string must not appear anywhere on the page once the rows are shown.
        assertFalse(StoreKitTestSupport.texts(page).contains(_app.getString(R.string.afsmt_empty_content)));
    }

    @Test
    public void categoryOpensItsDetail() throws Exception {
        // Only the fragment type is checked for category c1.
        assertTrue(content(detail("c1", Category.class)) instanceof StoreKitCategoryFragment);
    }

    @Test
    public void seeAllListsTheCategoryIssues() throws Exception {
        // SeeAllActivity reads the item id and class from its extras. Category c3 must list at
        // least one issue.
        Intent intent = new Intent(_app, SeeAllActivity.class)
                .putExtra(SeeAllActivity.EXTRA_ITEM_ID, "c3")
                .putExtra(SeeAllActivity.EXTRA_ITEM_CLASS, Category.class);
        SeeAllActivity activity = Robolectric.buildActivity(SeeAllActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= 1;
            }
        });
    }

    @Test
    public void fullscreenDialogShowsTheImageText() {
        // The text extra is shown in the dialog's text view, and no server call is involved.
        Intent intent = new Intent(_app, StoreKitFullscreenDialog.class)
                .putExtra(StoreKitFullscreenDialog.IMAGE_TEXT, "Cover of i1");
        StoreKitFullscreenDialog activity = Robolectric.buildActivity(StoreKitFullscreenDialog.class, intent).setup().get();
        assertEquals("Cover of i1", ((TextView) activity.findViewById(R.id.storekit_fullscreen_textview)).getText().toString());
    }

    @Test
    public void buyingAPaidIssueEndsUnpaid() throws Exception {
        // failed starts as null, so await waits for onError. completed starts as false, so it can
        // be checked once the error has arrived.
        final AtomicReference<Boolean> failed = new AtomicReference<>();
        final AtomicReference<Boolean> completed = new AtomicReference<>(false);
        Activity activity = Robolectric.buildActivity(StoreKitDetailActivity.class).setup().get();
        new IssueActionHandlerImpl<>(new BaseIssueActionHandler() {
            @Override
            public void onError(ConnectionError connectionError) {
                failed.set(true);
            }

            @Override
            public void onComplete(int flags) {
                completed.set(true);
            }
        }).start(activity, "1002", null, 1, null);
        await(failed::get);
        assertFalse(completed.get());
    }

    @Test
    public void issueDownloadEndsAfterAnotherIssueEndedFirst() throws Exception {
        final AtomicReference<IssueKiosk> found = new AtomicReference<>();
        // Looks up issue 1001 through the issue manager; the lambda keeps the issue it receives.
        _app.getKioskKitManagerFactory().getIssueManager().retrieveIssueKiosk("1001", 2, (issue, flags, error) -> found.set(issue));
        IssueKiosk issue = await(found::get);
        final AtomicReference<String> downloaded = new AtomicReference<>();
        // Starts the download of the issue's source s1. Only the success callback records
        // anything, namely the issue id.
        new SKHighlightButtonControllerImpl(_app).download(issue, issue.getSourceKiosk("s1"), new SKHighlightButtonsControllerInterface.DownloadListener() {
            @Override
            public void onIssueDownloadFailed(String issueId, Exception e) {
            }

            @Override
            public void onIssueDownloadSuccess(String issueId) {
                downloaded.set(issueId);
            }

            @Override
            public void onIssueFirstPartCompleted(String issueId) {
            }

            @Override
            public void onIssueDownloadCanceled(String issueId) {
            }
        }, (title, tracked, source, e, type) -> { });
        // Two packages already on the device end at once: another issue's first, then this one's.
        ZaveDownloadManager zaves = ZaveDownloadManager.getInstance(_app);
        // Each package's destination folder is created first, so it counts as already on the
        // device. Then getZave is called for s3's package before s1's.
        for (String zaveId : new String[] {"zave-s3", "zave-s1"}) {
            new File(zaves.getFinalDestPath(zaveId)).mkdirs();
            zaves.getZave(_app, zaveId, "http://127.0.0.1/" + zaveId, new TaskInfo(), ZaveDownloadManager.ZaveType.SINGLEPART,
                    null, null, null, new HashMap<String, Object>());
        }
        // There is no await here, so the success for s1 must already have been reported when the
        // second getZave call returns.
        assertEquals("s1", downloaded.get());
    }

    @Test
    public void subscriptionBannerWithOnlyItsProductListOpensTheOffers() {
        Activity activity = Robolectric.buildActivity(StoreKitDetailActivity.class).setup().get();
        // A subscription banner with no fields set except render, type and a reference list of one
        // product.
        StoreElementBanner banner = new StoreElementBanner();
        banner.setType(StoreElementType.SUBSCRIPTION);
        banner.setRender(StoreElementRender.Banner);
        banner.setReferences(new ArrayList<>(Arrays.asList("sub1")));
        BaseBannerView<StoreElementBanner> view = new BaseBannerView<>(activity);
        view.updateModel(banner);
        view.performClick();
        // Clicking the banner must start the activity that the intent factory gives for new
        // subscriptions. Only the components are compared.
        assertEquals(_app.getIntentFactory().getNewSubscriptionActivityIntent(_app).getComponent(),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void stickyHeaderKeepsItsContentWhenTheContainerIsReattached() {
        Activity activity = Robolectric.buildActivity(StoreKitDetailActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) activity.findViewById(android.R.id.content);
        StickyHeaderContainer container = new StickyHeaderContainer(activity);
        LinearLayout header = new LinearLayout(activity);
        header.addView(new TextView(activity));
        screen.addView(container);
        // Shows the header, then detaches and reattaches the container and shows the same header
        // again. The header must still hold its one TextView.
        container.onDisplayHeaderAtPosition(header, 0, 0);

        screen.removeView(container);
        screen.addView(container);
        container.onDisplayHeaderAtPosition(header, 0, 0);

        assertEquals(1, header.getChildCount());
    }

    @Test
    public void restoreFindsNothingToRestore() throws Exception {
        Activity activity = Robolectric.buildActivity(StoreKitDetailActivity.class).setup().get();
        RestoreDialog dialog = new RestoreDialog(activity);
        dialog.show();
        // the dialog hooks its buttons when it is shown, on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextSwitcher message = (TextSwitcher) dialog.findViewById(R.id.restore_message);
        // The text expected once the restore finds no purchases.
        final String nothing = _app.getString(R.string.afdpkw_restore_any_purchases_to_restore);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the switcher holds the message in one of its two text views
                for (int i = 0; i < message.getChildCount(); i++) {
                    // contentEquals compares the view's CharSequence with the string without
                    // converting it.
                    if (nothing.contentEquals(((TextView) message.getChildAt(i)).getText())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void deepLinkOpensItsTarget() throws Exception {
        Activity activity = Robolectric.buildActivity(StoreKitDetailActivity.class).setup().get();
        final AtomicReference<Intent> result = new AtomicReference<>();
        // A title link: host "title", path t1, handled as if it came from a banner.
        _app.getDeepLinkHandler().handleDeepLink(activity, Uri.parse("ebhandbook://title/t1"), new OnDeepLinkHandledListener() {
            @Override
            public void onDeepLinkHandled(Intent intent) {
                result.set(intent);
            }
        }, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromBanner);
        Intent intent = await(result::get);
        // The resulting intent must target the detail activity and carry t1 as its item id.
        assertEquals(StoreKitDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("t1", intent.getStringExtra(StoreKitDetailActivity.EXTRA_ITEM_ID));
    }

    /**
     * Starts from the intent factory's detail intent and adds the id and the item class. The class
     * decides which fragment the screen shows.
     */
    private StoreKitDetailActivity detail(String id, Class itemClass) {
        Intent intent = _app.getIntentFactory().getDetailActivityIntent(_app)
                .putExtra(StoreKitDetailActivity.EXTRA_ITEM_ID, id)
                .putExtra(StoreKitDetailActivity.EXTRA_ITEM_CLASS, itemClass);
        return Robolectric.buildActivity(StoreKitDetailActivity.class, intent).setup().get();
    }

    private static Fragment content(StoreKitDetailActivity activity) {
        // Runs any fragment transaction still pending from setup, so that the content fragment can
        // be found by id.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.storekit_activity_content_view);
    }

    /**
     * Gives empty bodies for the three callbacks these tests ignore, so each anonymous subclass
     * only implements onStoreModelRetrieved.
     */
    private abstract static class EmptyListener implements StoreModelCoordinatorListener {
        @Override
        public void onStoreModelPersisted(StoreModel storeModel, ConnectionError error) {
        }

        @Override
        public void onStoreModelListRetrieved(List<StoreModel> storeModelList, ConnectionError error) {
        }

        @Override
        public void onStoreModelListPersisted(List<StoreModel> storeModelList, ConnectionError error) {
        }
    }
}
