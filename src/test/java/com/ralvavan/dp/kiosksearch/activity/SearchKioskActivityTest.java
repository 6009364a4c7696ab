package com.ralvavan.dp.kiosksearch.activity;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kiosksearch.activity.fragment.SearchIssueFragment;
import com.ralvavan.dp.kiosksearch.activity.fragment.SearchPageFragment;
import com.ralvavan.dp.kiosksearch.view.items.SearchIssueItemView;
import com.ralvavan.framework.utils.widgets.ImprovedSwipeRefreshLayout;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitViewInitializer;
import com.ralvavan.storekit.controller.implement.SplashscreenStoreKitController;
import com.ralvavan.storekit.util.factory.TaskInfoFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static host.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The search screen of the app as the store's search menu opens it: a query lists the issues the
 * catalogue server finds, and an issue opens the tab with its matching pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchKioskActivityTest {

    @BeforeClass
    public static void startCatalogue() throws Exception {
        // before the application starts: the connection reads the server addresses once
        CatalogueServer.startInProcess();
    }

    @Test
    public void aQueryListsTheIssuesFoundAndAnIssueItsPages() throws Exception {
        final ConnectionHelper connection = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // the application opens its session when it starts
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connection.hasSessionOpen();
            }
        });
        if (StoreKitApplication.getInstance().getKioskKitPresentationFactory() == null) {
            // the StoreKit start (its view initializer and SplashscreenStoreKitController) sets
            // the theme and builds the presentations the page tab uses
            new StoreKitViewInitializer() {
                @Override
                protected TaskInfoFactory getTaskInfoPushFactory() {
                    return null;
                }
            }.initApplication(StoreKitApplication.getInstance());
            new SplashscreenStoreKitController(RuntimeEnvironment.getApplication(), null) {
                {
                    initializeServices();
                }
            };
        }
        final SearchKioskActivity activity = Robolectric.buildActivity(SearchKioskActivity.class).setup().get();
        // the search field the action bar's menu item shows, typed in and submitted as a user would
        SearchView field = (SearchView) ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().getItem(0).getActionView();
        assertTrue(field.isShown());
        field.setQuery("bridges", true);

        View issue = await(rowOf(activity, SearchIssueFragment.class, R.layout.search_issue_item));
        assertTrue(issue instanceof SearchIssueItemView);
        // the hit is titled with the issue's name
        TextView name = (TextView) issue.findViewById(R.id.search_item_line_1);
        assertTrue(name.isShown());
        assertEquals("Steel bridges 2024", name.getText().toString());
        issue.performClick();
        await(rowOf(activity, SearchPageFragment.class, R.layout.search_page_item));
    }

    @Test
    public void theListOfIssuesFoundTakesATouch() throws Exception {
        SearchKioskActivity activity = searchFor("bridges");
        View issue = await(rowOf(activity, SearchIssueFragment.class, R.layout.search_issue_item));
        View list = activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment_root_view).getView()
                .findViewById(R.id.search_swipe_container);
        // a finger put down on the first issue found, as a scroll of the list starts
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, issue.getWidth() / 2f, issue.getHeight() / 2f, 0);
        assertTrue(list.dispatchTouchEvent(down));
    }

    @Test
    public void aListNearItsEndLoadsTheNextPageAndStillScrolls() {
        ImprovedSwipeRefreshLayout layout = new ImprovedSwipeRefreshLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.scrollableChildId, "@id/search_content_view").build());
        // a list that can still scroll, whose last visible row has reached the load threshold
        View list = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean canScrollVertically(int direction) {
                return true;
            }
        };
        list.setId(R.id.search_content_view);
        layout.addView(list);
        final int[] loads = {0};
        layout.setSwipeCallback(new ImprovedSwipeRefreshLayout.OnSwipeCallback() {
            @Override
            public boolean shouldLoad() {
                return true;
            }

            @Override
            public void onLoad() {
                loads[0]++;
            }
        });
        assertTrue("the list scrolls on, no pull starts", layout.canChildScrollUp());
        assertEquals(1, loads[0]);
    }

    /** The search screen, opened as the store opens it, with the query typed in and submitted. */
    private static SearchKioskActivity searchFor(String query) throws Exception {
        final ConnectionHelper connection = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connection.hasSessionOpen();
            }
        });
        if (StoreKitApplication.getInstance().getKioskKitPresentationFactory() == null) {
            new StoreKitViewInitializer() {
                @Override
                protected TaskInfoFactory getTaskInfoPushFactory() {
                    return null;
                }
            }.initApplication(StoreKitApplication.getInstance());
            new SplashscreenStoreKitController(RuntimeEnvironment.getApplication(), null) {
                {
                    initializeServices();
                }
            };
        }
        SearchKioskActivity activity = Robolectric.buildActivity(SearchKioskActivity.class).setup().get();
        ((SearchView) ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().getItem(0).getActionView()).setQuery(query, true);
        return activity;
    }

    /** The first row of the given view type in the shown search fragment, once it is there. */
    private static Callable<View> rowOf(final SearchKioskActivity activity, final Class<? extends Fragment> tab, final int viewType) {
        return new Callable<View>() {
            @Override
            public View call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment_root_view);
                if (!tab.isInstance(fragment) || fragment.getView() == null) {
                    return null;
                }
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.search_content_view);
                // lays the list out at a phone's size whatever room the screen's layout gives it
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                for (int i = 0; i < list.getChildCount(); i++) {
                    RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                    if (holder.getItemViewType() == viewType) {
                        return holder.itemView;
                    }
                }
                return null;
            }
        };
    }
}
