/*
 * Checks the store model's rules in isolation, with Robolectric supplying only a plain
 * Application. Elements are built by the element() helper, which sets render, type and order and
 * derives an id and a reference from the type and order. The tests sort and split these elements,
 * ask a subscription container which child it shows, feed lists to the adapter helpers, parse and
 * validate deep links, and write banners through the DAO and then delete them by store model id.
 */
package com.ralvavan.storekit;

import android.app.Application;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.storekit.dao.StoreKitDaoFactory;
import com.ralvavan.storekit.dao.interfaces.StoreElementBannerDaoInterface;
import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.entity.StoreElementSubscription;
import com.ralvavan.storekit.entity.comparator.StoreElementComparator;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.service.SpecificStoreElementsDivisor;
import com.ralvavan.storekit.util.deeplink.DeepLinkUrlParser;
import com.ralvavan.storekit.util.deeplink.OldDeeplinkUrlParser;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkHandler;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The store model's rules: ordering, grouping, the subscription container's choice, and the deep
 * link formats. They need no application start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreKitRulesTest {

    @Test
    public void elementsAreOrderedAndGroupedByRender() {
        // Orders: the list has 2, the banner 0 and the subscription 1. The banner appears only as
        // the subscription's child.
        StoreElementList list = element(new StoreElementList(), StoreElementRender.List, StoreElementType.CATEGORY, 2);
        StoreElementBanner banner = element(new StoreElementBanner(), StoreElementRender.Banner, StoreElementType.ISSUE, 0);
        StoreElementSubscription subscription = element(new StoreElementSubscription(), StoreElementRender.Container, StoreElementType.SUBSCRIPTION, 1);
        subscription.setElements(new ArrayList<StoreElement>(Arrays.asList(banner)));

        List<StoreElement> elements = new ArrayList<StoreElement>(Arrays.asList(list, subscription));
        // With orders 1 and 2 the subscription comes before the list.
        Collections.sort(elements, new StoreElementComparator());
        assertEquals(Arrays.<StoreElement>asList(subscription, list), elements);

        // divideStoreElements() returns the divisor itself, so the grouped results can be read
        // from it.
        SpecificStoreElementsDivisor divisor = new SpecificStoreElementsDivisor(elements).divideStoreElements();
        assertEquals(Arrays.asList(list), divisor.getStoreElementLists());
        assertEquals(Arrays.asList(subscription), divisor.getStoreElementSubscriptions());
        // a container's children are grouped too
        assertEquals(Arrays.asList(banner), divisor.getStoreElementBanners());
    }

    @Test
    public void subscriptionContainerPicksItsElementsByOrder() {
        // The first child has order 1 and the second order 0. Both are HTML_WEB banners opening in
        // the same view.
        StoreElementBanner first = element(new StoreElementBanner(), StoreElementRender.Banner, StoreElementType.HTML_WEB, 1);
        first.setTarget(StoreElementTarget._self);
        StoreElementBanner second = element(new StoreElementBanner(), StoreElementRender.Banner, StoreElementType.HTML_WEB, 0);
        second.setTarget(StoreElementTarget._self);
        StoreElementSubscription subscription = new StoreElementSubscription();
        subscription.setElements(new ArrayList<StoreElement>(Arrays.asList(first, second)));

        // The lower order goes to readers without a subscription and the higher to subscribers,
        // whatever their position in the list.
        assertSame(second, subscription.getNoSubscribedStoreElement());
        assertSame(first, subscription.getSubscribedStoreElement());
    }

    @Test
    public void anItemInsertedPastTheEndIsReportedWhereItWasPut() {
        final List<String> items = new ArrayList<>(Collections.singletonList("a"));
        final List<String> reported = new ArrayList<>();
        // The old list is [a] and the new one [a, a, b], for the range from 0 to the old size 1.
        // The observer reads the list at each reported position, so the list must already be
        // updated when it is notified. Exactly one insertion must be reported, and it must point
        // at "b", so the duplicate "a" produces none.
        RecyclerViewAdapterUtils.updateItems(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                reported.add(items.get(positionStart));
            }
        }, items, Arrays.asList("a", "a", "b"), 0, items.size());
        assertEquals(Collections.singletonList("b"), reported);
    }

    @Test
    public void aDatasetSetAfterBuildIsTheOneTheAdapterShows() {
        // The adapter counts whatever list it was built with. A dataset set after building must
        // reach the adapter, giving 2 items.
        StoreKitListBuilder<String> builder = StoreKitListBuilder.buildUI(new StoreKitListBuilder.BaseVerticalListBuilder<String>(new FrameLayout(RuntimeEnvironment.getApplication())) {
            @Override
            public RecyclerView.Adapter buildAdapter(final List<String> dataset) {
                return new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return null;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    }

                    @Override
                    public int getItemCount() {
                        return dataset.size();
                    }
                };
            }
        });
        builder.setDataset(Arrays.asList("a", "b"));
        assertEquals(2, builder.getAdapter().getItemCount());
    }

    @Test
    public void deepLinkFormatsGiveTargetAndIds() {
        DeepLinkUrlParser parser = new DeepLinkUrlParser();
        // The segment after the id decides the target: "read" gives "reader" and "buy" gives
        // "buy".
        assertEquals("reader", parser.getTarget(Uri.parse("ebhandbook://issue/i1/read")));
        assertEquals("buy", parser.getTarget(Uri.parse("ebhandbook://issue/i1/buy")));
        // The query does not affect the id, and an empty id segment gives null.
        assertEquals("i1", parser.getIntentParamFromUrl("issue", Uri.parse("ebhandbook://issue/i1?from=push")));
        assertNull(parser.getIntentParamFromUrl("issue", Uri.parse("ebhandbook://issue/?from=push")));
        // Section 2 and page 5 give "2/null/5"; the middle part is null for this link.
        assertEquals("2/null/5", parser.getLocationFromUrl(0, Uri.parse("ebhandbook://reader/i1/section/2/page/5")));

        OldDeeplinkUrlParser old = new OldDeeplinkUrlParser();
        // The old format carries the issue id as a query parameter, and an empty value counts as
        // absent.
        assertEquals("i1", old.getIntentParamFromUrl(old.getIssueIdKey(), Uri.parse("ebhandbook://issue?issue_id=i1")));
        assertFalse(old.hasParamFromUrl(old.getIssueIdKey(), Uri.parse("ebhandbook://issue?issue_id=")));
    }

    @Test
    public void readLinkWithAQueryOpensTheReader() {
        // A query after the action must not hide the read target.
        assertEquals("reader", new DeepLinkUrlParser().getTarget(Uri.parse("ebhandbook://issue/i1/read?from=push")));
    }

    @Test
    public void malformedDeepLinksAreRecognised() {
        StoreKitDeepLinkHandler handler = new StoreKitDeepLinkHandler();
        // The app's scheme with a known host is accepted, while another scheme or the host
        // "library" is rejected.
        assertFalse(handler.isDeepLinkMalformed(RuntimeEnvironment.getApplication(), Uri.parse("ebhandbook://issue/i1")));
        assertTrue(handler.isDeepLinkMalformed(RuntimeEnvironment.getApplication(), Uri.parse("otherapp://issue/i1")));
        assertTrue(handler.isDeepLinkMalformed(RuntimeEnvironment.getApplication(), Uri.parse("ebhandbook://library/i1")));
        // a host that is not only letters goes on to the parsers
        assertFalse(handler.isDeepLinkMalformed(RuntimeEnvironment.getApplication(), Uri.parse("ebhandbook://issue2/i1")));
        // Internal links use the aqfDeeplink scheme with the app's scheme name as host.
        assertTrue(StoreKitDeepLinkHandler.isInternalDeeplink(Uri.parse("aqfDeeplink://ebhandbook/issue/i1")));
    }

    /**
     * Both the id and the reference come from the order, so for ISSUE with order 0 the id is
     * "ISSUE0" and the reference is "ref0".
     */
    private static <E extends StoreElement> E element(E element, StoreElementRender render, StoreElementType type, int order) {
        element.setRender(render);
        element.setType(type);
        element.setOrder(order);
        element.setId(type.name() + order);
        element.setReference("ref" + order);
        return element;
    }

    @Test
    public void deletingAStoreModelsElementsKeepsTheOtherModels() {
        // The DAO works on the database of the Robolectric application.
        StoreElementBannerDaoInterface dao = new StoreKitDaoFactory(RuntimeEnvironment.getApplication()).getStoreElementBannerDao();
        StoreElementBanner own = element(new StoreElementBanner(), StoreElementRender.Banner, StoreElementType.ISSUE, 0);
        // The two model ids differ only where one has an underscore, which a SQL LIKE pattern
        // would match with any single character. The test requires that only the exact id's
        // elements are deleted.
        own.setStoreModelId("home_1");
        StoreElementBanner other = element(new StoreElementBanner(), StoreElementRender.Banner, StoreElementType.ISSUE, 1);
        other.setStoreModelId("homex1");
        dao.create(own);
        dao.create(other);

        dao.deleteStoreElements("home_1");

        assertEquals(0, dao.queryStoreElements("home_1").size());
        assertEquals(1, dao.queryStoreElements("homex1").size());
    }
}
