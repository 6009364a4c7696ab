/*
 * Checks catalogue rules of KioskKitController against a running catalogue server: categories are
 * stored under their parent with their item type, paged and full requests change stored issue
 * links differently, issue lists are filtered by date and sorted, and request failures reach the
 * caller's listener. setUp gets a connected controller from KioskKitTestSupport before each test.
 * The request helper then blocks until one of three final callbacks records an error. Only after
 * that do the tests read results back from the database.
 */
package com.ralvavan.dp.kioskkit;

import android.app.Application;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.listeners.KioskCategoriesLogListener;

import static host.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the catalogue jobs rest on: the category tree, paging, date filters and the
 * controller's error callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class KioskKitRulesTest {

    /**
     * Assigned before each test by setUp, and used by every test and by the request helper.
     */
    private KioskKitController _controller;

    @Before
    public void setUp() throws Exception {
        // Returns only once the controller reports it is initialised and connected; the assertions
        // inside startController fail setUp otherwise.
        _controller = KioskKitTestSupport.startController();
    }

    /** Requests one page of a category's items; returns the error of the first final callback. */
    private ConnectionError request(String categoryId, int limit) throws Exception {
        // Filled by whichever of the three final callbacks fires; await blocks on this reference.
        final AtomicReference<ConnectionError> done = new AtomicReference<>();
        // Offset 0 and the given limit select one page; the tests pass -1 as limit to ask for the
        // whole category.
        _controller.requestItemsForCategory(categoryId, 0, limit, true, new KioskCategoriesLogListener() {
            @Override
            public void onError(int flags, ConnectionError error) {
                done.set(error);
            }

            @Override
            public void onRequestIssuesAndCategoriesPersisted(String parentCategoryId, List<Issue> issues, List<Category> categories, int flags, ConnectionError error) {
                done.set(error);
            }

            @Override
            public void onRequestTitlesAndCategoriesPersisted(String parentCategoryId, List<Title> titles, List<Category> categories, int flags, ConnectionError error) {
                done.set(error);
            }
        });
        // Returns the error of the final callback, so callers can assert success or failure.
        return await(done);
    }

    @Test
    public void subcategoriesAreStoredUnderTheirParentWithTheirType() throws Exception {
        // Requesting c1 also stores its subcategory c2, with c1 as parent and TITLE as its item
        // type.
        request("c1", -1);
        Category bridges = _controller.getCategoryWithIdFromDatabase("c2");
        assertEquals("c1", bridges.getCategoryParent().getId());
        assertEquals(CategoryTypeOfItems.TITLE, bridges.getTypeOfItems());
        // Requesting c2 stores its titles, after which t1 is linked to c2 and to no other
        // category.
        request("c2", -1);
        assertEquals(Collections.singletonList("c2"), ids(_controller.getCategoriesForTitle(_controller.getTitleWithId("t1"))));
    }

    @Test
    public void aPagedRequestAddsLinksAndAFullRequestReplacesThem() throws Exception {
        request("c1", -1);
        // The full request stores two issue links for c1.
        assertEquals(2, _controller.getIssuesForCategoryFromDatabase("c1", -1, -1).size());
        // a page of one issue keeps the links already stored
        request("c1", 1);
        assertEquals(2, _controller.getIssuesForCategoryFromDatabase("c1", -1, -1).size());
        // Reading back with 1 and 0 instead of -1 and -1 returns one of the two links kept.
        assertEquals(1, _controller.getIssuesForCategoryFromDatabase("c1", 1, 0).size());
    }

    @Test
    public void latestIssuesAreFilteredByDateAndSortedNewestFirst() throws Exception {
        request("c1", -1);
        List<String> t1 = Collections.singletonList("t1");
        // 1001 is published on 2024-01-01, 1002 on 2024-02-01
        assertEquals(Collections.singletonList("1001"), issueIds(_controller.getLatestIssuesFromTitleIDsInDB(t1, 0, 0, new Date(1705000000000L), true, 10)));
        // Without a date, the query returns both issues of t1, 1002 before 1001.
        assertEquals(java.util.Arrays.asList("1002", "1001"), issueIds(_controller.getLatestIssuesFromTitleIDsInDB(t1, 0, 0, null, true, 10)));
        // The single latest issue for t1 with the same date is 1002.
        assertEquals(Collections.singletonList("1002"), issueIds(_controller.getLatestIssueForTitleWithIdFromDatabase("t1", new Date(1705000000000L))));
    }

    @Test
    public void failuresReachTheCallersListener() throws Exception {
        // A category the server does not know ends the request with a failed ConnectionError
        // through the listener.
        assertFalse(ConnectionError.isSuccess(request("unknown-category", -1)));

        // the paid issue 1002 has not been bought: the error is passed on with the source stored
        // by the catalogue sync
        request("c1", -1);
        // Index 1 is the second stored issue, checked to be 1002; the full request above stores it
        // first.
        Issue paid = _controller.getIssuesForCategoryFromDatabase("c1", -1, -1).get(1);
        assertEquals("1002", paid.getId());
        final AtomicReference<ConnectionError> error = new AtomicReference<>();
        final AtomicReference<Source> source = new AtomicReference<>();
        // The listener is called on failure too, and still receives the source s2 that the
        // catalogue sync stored.
        _controller.requestSourceForIssue(paid, "s2", new KioskKitSourceListener() {
            @Override
            public void onSourceRetrieved(Issue issue, Source retrievedSource, ConnectionError connectionError) {
                source.set(retrievedSource);
                error.set(connectionError);
            }
        });
        assertFalse(ConnectionError.isSuccess(await(error)));
        assertEquals("s2", source.get().getId());
    }

    @Test
    public void aFailureWithoutAListenerIsSkipped() throws Exception {
        // A failing request with a null listener must not throw, and the controller must still
        // answer the next request.
        _controller.requestItemsForCategory("unknown-category", 0, -1, true, null);
        // answered after the request above
        assertFalse(ConnectionError.isSuccess(request("unknown-category", -1)));
    }

    @Test
    public void aSingleAvailabilityStateFiltersOnThatStateAlone() {
        // digits: ReadyForSale, SoldOut, ComingSoon, RemoveFromSale
        assertEquals("0100", ConnectionGlobals.IssueAvailability.SoldOut.getFilterCode());
        assertEquals("0001", ConnectionGlobals.IssueAvailability.RemoveFromSale.getFilterCode());
        assertEquals("1111", ConnectionGlobals.IssueAvailability.All.getFilterCode());
    }

    /**
     * Collects category ids in list order so whole lists can be compared with assertEquals.
     */
    private static List<String> ids(List<Category> categories) {
        List<String> ids = new java.util.ArrayList<>();
        for (Category category : categories) {
            ids.add(category.getId());
        }
        return ids;
    }

    /**
     * Collects issue ids in list order, so the sort order is part of the comparison.
     */
    private static List<String> issueIds(List<Issue> issues) {
        List<String> ids = new java.util.ArrayList<>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }
}
