/*
 * Exercises the kiosk catalogue through KioskKitController against an in-process catalogue server.
 * It covers syncing categories into the local database and reading them back, paging, purchase,
 * sources, search, recent queries, reading history, restore, the catalogue request queue and
 * featured-item storage. setUp gets a controller from KioskKitTestSupport for each test. Most
 * tests then call syncCategory, which waits for the persisted callback so that later database
 * reads see stored rows. Results are collected in AtomicReferences that await waits on,
 * server-side effects are checked by polling the server's recorded state, and the paging checks
 * share assertSecondPageFollowsTheFirst.
 */
package com.ralvavan.dp.kioskkit;

import android.app.Application;

import com.pelnenex.gongchengshibaodian.cc.queue.CCRequestOp;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.query.search.SearchIssueQuery;
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.category.CategoryServiceImpl;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.search.SearchRecentItem;
import com.ralvavan.dp.kioskkit.service.search.SearchServiceImp;
import com.ralvavan.dp.kioskkit.service.search.SearchServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.zip.ZipInputStream;

import app.kiosk.catalog.CatalogListener;
import app.kiosk.catalog.CatalogRequest;
import app.kiosk.catalog.CatalogRequestQueue;
import app.listeners.KioskCategoriesLogListener;

import static host.Await.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * One job of the kiosk catalogue a test, through KioskKitController as EBApp sets it up, against
 * the catalogue server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class KioskKitJobsTest {

    /**
     * Assigned in setUp for every test; syncCategory and the database reads go through it.
     */
    private KioskKitController _controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its controller from KioskKitTestSupport, which also holds the server that
        // tests poll through the static import.
        _controller = KioskKitTestSupport.startController();
    }

    /** Requests the items of a category and waits until they are stored. */
    private List<Issue> syncCategory(String categoryId) throws Exception {
        final AtomicReference<List<Issue>> issues = new AtomicReference<>();
        // The numbers 0 and -1 and the flag true are passed as they are. Waiting on the persisted
        // callbacks instead of a network reply lets callers read the database right afterwards.
        _controller.requestItemsForCategory(categoryId, 0, -1, true, new KioskCategoriesLogListener() {
            @Override
            public void onRequestIssuesAndCategoriesPersisted(String parentCategoryId, List<Issue> list, List<Category> categories, int flags, ConnectionError error) {
                issues.set(list);
            }

            @Override
            public void onRequestTitlesAndCategoriesPersisted(String parentCategoryId, List<Title> titles, List<Category> categories, int flags, ConnectionError error) {
                // A category holding titles, such as c2, reports through this callback instead.
                // The empty list still sets the reference so the wait ends, which is why callers
                // syncing c2 ignore the result.
                issues.set(new ArrayList<Issue>());
            }
        });
        return await(issues);
    }

    @Test
    public void catalogueIsSynchronisedIntoTheDatabaseAndReadBack() throws Exception {
        // c1 holds two issues, and c2 is synced too, so that its title and its place under c1 are
        // stored before the checks below.
        assertEquals(2, syncCategory("c1").size());
        syncCategory("c2");
        final AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        // requestAllTitles must return two titles, the same count getTitles later reads from the
        // controller.
        _controller.requestAllTitles(new AllTitlesListener() {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> list, ConnectionError error) {
                titles.set(list);
            }
        });
        assertEquals(2, await(titles).size());

        // the category tree: c2 is stored under c1, and each category keeps its own items
        List<Category> subcategories = _controller.getSubcategoriesForCategoryFromDatabase("c1", -1, -1);
        assertEquals("c2", subcategories.get(0).getId());
        assertEquals("c1", _controller.getCategoryWithIdFromDatabase("c2").getCategoryParent().getId());
        assertEquals(2, _controller.getIssuesForCategoryFromDatabase("c1", -1, -1).size());
        assertEquals("t1", _controller.getTitlesForCategoryFromDatabase("c2", -1, -1).get(0).getId());
        assertEquals(2, _controller.getTitles().size());
    }

    @Test
    public void categoriesArePagedFromTheDatabase() throws Exception {
        CategoryServiceImpl service = new CategoryServiceImpl(RuntimeEnvironment.getApplication());
        AtomicReference<List<Category>> stored = new AtomicReference<>();
        // Root categories are first fetched with flag 0x2 and -1 for both numbers. That result is
        // only awaited, not checked, so paging with flag 0x1 starts only after this call has
        // finished.
        service.retrieveAllRootCategories(0x2, -1, -1, (result, flags, error) -> stored.set(result));
        await(stored);
        assertSecondPageFollowsTheFirst((offset, callback) -> service.retrieveAllRootCategories(0x1, 1, offset, callback), Category::getId);

        // The subcategory pages read what syncing c1 stores, so this step comes before paging
        // them.
        syncCategory("c1");
        assertSecondPageFollowsTheFirst((offset, callback) -> service.retrieveSubcategoriesInCategory("c1", 0x1, 1, offset, callback), Category::getId);
    }

    @Test
    public void issuesArePagedFromTheDatabase() throws Exception {
        IssueServiceImpl service = new IssueServiceImpl(RuntimeEnvironment.getApplication());
        syncCategory("c1");
        // Issues of category c1 and of title t1 are paged one item per page, at offsets 0 and 1.
        assertSecondPageFollowsTheFirst((offset, callback) -> service.retrieveIssuesForCategory("c1", 0x1, 1, offset, null, callback), Issue::getId);
        assertSecondPageFollowsTheFirst((offset, callback) -> service.retrieveIssuesForTitle("t1", 0x1, 1, offset, callback), Issue::getId);

        // Marking both of c1's issues as in library and acquired, then saving them, gives the
        // library at least two issues to page through.
        for (Issue issue : _controller.getIssuesForCategoryFromDatabase("c1", -1, -1)) {
            issue.setInLibrary(true);
            issue.setAcquired(true);
            _controller.saveIssue(issue);
        }
        assertSecondPageFollowsTheFirst((offset, callback) -> service.retrieveIssuesFromUserLibrary(0x1, 1, offset, null, callback), Issue::getId);
    }

    /**
     * Asks for the first two pages of one item each; the second must hold an item other than the first's.
     */
    private static <T> void assertSecondPageFollowsTheFirst(BiConsumer<Integer, Callback<List<T>>> request, Function<T, String> id) throws Exception {
        AtomicReference<List<T>> first = new AtomicReference<>();
        AtomicReference<List<T>> second = new AtomicReference<>();
        // Both requests are sent before either is awaited, so their callbacks may arrive in either
        // order.
        request.accept(0, (result, flags, error) -> first.set(result));
        request.accept(1, (result, flags, error) -> second.set(result));
        // Example: with c1's issues 1001 and 1002 stored, offset 0 yields one of them and offset 1
        // must yield the other. A query that ignored the offset would return the same id twice and
        // fail here.
        assertEquals(1, await(second).size());
        assertNotEquals(id.apply(await(first).get(0)), id.apply(second.get().get(0)));
    }

    @Test
    public void titlesArePagedFromTheDatabase() throws Exception {
        TitleServiceImpl service = new TitleServiceImpl(RuntimeEnvironment.getApplication());
        syncCategory("c2");
        AtomicReference<List<Title>> first = new AtomicReference<>();
        AtomicReference<List<Title>> second = new AtomicReference<>();
        // c2 holds the single title t1, so offset 0 returns it and offset 1 must return an empty
        // list instead of repeating it.
        service.retrieveTitlesInCategory("c2", 0x1, 1, 0, (result, flags, error) -> first.set(result));
        service.retrieveTitlesInCategory("c2", 0x1, 1, 1, (result, flags, error) -> second.set(result));
        assertEquals("t1", await(first).get(0).getId());
        assertTrue(await(second).isEmpty());
    }

    @Test
    public void anAcquiredIssueInTheLibraryStaysSoAfterTheNextFetch() throws Exception {
        // c3's first issue is 1003, as the wait on the server's libraries below shows.
        Issue issue = syncCategory("c3").get(0);
        final AtomicReference<Boolean> bought = new AtomicReference<>();
        _controller.buyIssue(RuntimeEnvironment.getApplication(), issue, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseFailed(String s, ConnectionError connectionError, boolean paymentCancelledByUser) {
                bought.set(false);
            }

            @Override
            public void onPurchaseCompleted(String iabProductId, String serviceProductId) {
                bought.set(true);
            }
        });
        assertTrue(await(bought));
        // Adding to the user library reaches the server; waiting for 1003 to appear there makes
        // sure it landed before the next sync.
        _controller.addIssuesToUserLibrary(Collections.singletonList(issue));
        await(() -> server.libraries.toString().contains("1003"));

        // Syncing c3 again brings a new server reply for the same issue, and the acquired and
        // in-library flags must survive it.
        Issue fetched = syncCategory("c3").get(0);
        assertTrue(fetched.isAcquired() && fetched.isInLibrary());
        assertEquals("1003", _controller.getInLibraryIssues(-1, -1).get(0).getId());
    }

    @Test
    public void sourceOfAnIssueIsRequestedAndItsPackageDownloaded() throws Exception {
        Issue issue = syncCategory("c3").get(0);
        final AtomicReference<Source> source = new AtomicReference<>();
        // Source s3 of issue 1003 is requested; its URL must end in the package path
        // /packages/c1.zave.
        _controller.requestSourceForIssue(issue, "s3", new KioskKitSourceListener() {
            @Override
            public void onSourceRetrieved(Issue retrievedIssue, Source retrievedSource, ConnectionError error) {
                source.set(retrievedSource);
            }
        });
        String url = await(source).getUrl();
        // The URL is passed as the assertion message, so a failure shows what came back.
        assertTrue(url, url.endsWith("/packages/c1.zave"));
        // Resources close in reverse order, the zip stream before the URL stream. One entry header
        // is enough to show that the download is a zip archive.
        try (InputStream in = new URL(url).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            assertNotNull(zip.getNextEntry());
        }
    }

    @Test
    public void issuesAreFoundLocallyAndOnTheServer() throws Exception {
        syncCategory("c3");
        // The local search reads the stored c3 issues, so it can find 1003 only because c3 was
        // synced first.
        assertEquals("1003", _controller.performLocalIssueSearchWithTerm("wiring").get(0).getId());

        final AtomicReference<SearchIssuesResponse> found = new AtomicReference<>();
        // The server search uses flag 259 and a query for bridges with limit 20 and offset 0; only
        // a positive total is required.
        new SearchServiceImp(RuntimeEnvironment.getApplication()).searchIssues(259,
                new SearchIssueQuery.Builder().setSearchRequest("bridges").setLimit(20).setOffset(0).build(),
                new Callback<SearchIssuesResponse>() {
                    @Override
                    public void callback(SearchIssuesResponse response, int flags, ConnectionError error) {
                        found.set(response);
                    }
                });
        assertTrue(await(found).getTotal() > 0);
    }

    @Test
    public void aQuerySavedBeforeARestartStaysAmongTheRecentOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This first service instance saves bridges with time 1000 and is then discarded.
        new SearchServiceImp(app).saveRecentQuery(new SearchRecentItem("bridges", 1000L));
        // after a restart, a new query is saved before the recent ones are listed
        SearchServiceImp service = new SearchServiceImp(app);
        // The new instance saves wiring with time 2000 before listing anything, and the earlier
        // entry must still be kept beside it.
        service.saveRecentQuery(new SearchRecentItem("wiring", 2000L));
        final AtomicReference<List<SearchRecentItem>> recent = new AtomicReference<>();
        service.getRecentQueries(new SearchServiceInterface.OnRecentSearchListener() {
            @Override
            public void onItemRetrieved(List<SearchRecentItem> recentItems) {
                recent.set(recentItems);
            }
        });
        List<SearchRecentItem> queries = await(recent);
        // Two queries, newest first: wiring at 2000 ahead of bridges at 1000.
        assertEquals(2, queries.size());
        assertEquals("wiring", queries.get(0).getQuery());
        assertEquals("bridges", queries.get(1).getQuery());
    }

    @Test
    public void readingHistoryIsSentAndReadBack() throws Exception {
        Issue issue = syncCategory("c3").get(0);
        // as IssueManagerImpl does around a reader session
        ReadingHistoryData data = new ReadingHistoryData();
        ReadingHistoryData.LocationInfos location = new ReadingHistoryData.LocationInfos();
        // The launch is stamped with the controller's relative UTC time and server time offset and
        // uses source s3. The finish step reuses the same location object and passes 0.5.
        data.prepareForReaderLaunch(issue.getId(), "s3", _controller.getRelativeUTC(), _controller.getServerTimeOffset(), location, null);
        data.prepareForReaderFinish(location, null, 0.5f);
        // The test expects this one call to produce both a local entry and a server copy; both are
        // checked below.
        _controller.logRemoteReadingHistoryForSource(data);

        final AtomicReference<List<ReadingHistoryEntry>> entries = new AtomicReference<>();
        // Each poll starts a new database read and returns true only once some earlier read's
        // callback has stored a non-empty list, since a callback may run after call returns.
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                _controller.getAllReadingHistoryFromDatabase(0, 10, new KioskKitReadingHistoryEntryListener() {
                    @Override
                    public void onUserDataRetrieved(int offset, int limit, int total, List<ReadingHistoryEntry> data) {
                        if (data != null && !data.isEmpty()) {
                            entries.set(data);
                        }
                    }
                });
                return entries.get() != null;
            }
        });
        // Exactly one entry, matching the single reader session logged above.
        assertEquals(1, entries.get().size());
        // and the server keeps it for the user's other devices
        final String issueId = issue.getId();
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.remoteUserData.toString().contains(issueId);
            }
        });
    }

    @Test
    public void withoutPaymentsNothingIsSubscribedOrRestored() throws Exception {
        final AtomicReference<List<Product>> subscriptions = new AtomicReference<>();
        // A null product list becomes an empty one, so the reference is always set and the wait
        // can end.
        _controller.requestApplicationUserSubscriptions(new AllUserSubscriptionsListener() {
            @Override
            public void callback(List<Product> products, ConnectionError error) {
                subscriptions.set(products != null ? products : new ArrayList<Product>());
            }
        });
        assertTrue(await(subscriptions).isEmpty());

        final AtomicReference<ConnectionError> restored = new AtomicReference<>();
        final List<TransactionData> retrieved = new ArrayList<>();
        // Every transaction the restore reports, whether as a batch or one at a time, is
        // collected, so any single one fails the check.
        _controller.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRestored(ConnectionError error) {
                restored.set(error);
            }

            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
                if (transactions != null) {
                    retrieved.addAll(transactions);
                }
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int index, int total) {
                retrieved.add(transaction);
            }
        });
        // The restore must finish with no transaction reported and with no purchase recorded on
        // the server.
        await(restored);
        assertTrue(retrieved.isEmpty());
        assertTrue(server.restoredPurchases.isEmpty());
    }

    @Test
    public void catalogueQueueDeliversTheSubcategoriesOfACategory() throws Exception {
        // The queue reads c1 from the database, so c1 and its subcategory c2 are synced first.
        syncCategory("c1");
        CatalogRequestQueue queue = CatalogRequestQueue.getInstance(RuntimeEnvironment.getApplication());
        // The queue is started before anything is enqueued and stopped at the end of the test.
        queue.start();
        final AtomicReference<List<Category>> categories = new AtomicReference<>();
        // The stored c1 is wrapped in an EBCategory and its subcategories are requested with
        // FETCH_SUB_CATS; only onCategories records a result.
        queue.enqueue(CatalogRequest.create(new EBCategory(_controller.getCategoryWithIdFromDatabase("c1")), CCRequestOp.FETCH_SUB_CATS, new CatalogListener() {
            @Override
            public void onTitles(List<Title> titles) {
            }

            @Override
            public void onCategories(List<Category> list) {
                categories.set(list);
            }

            @Override
            public void onIssues(List<Issue> issues) {
            }

            @Override
            public void onError(ConnectionError error) {
            }
        }));
        assertEquals("c2", await(categories).get(0).getId());
        queue.setStopped(true);
    }

    @Test
    public void catalogueQueueStartedAfterAStopDeliversItsRequests() throws Exception {
        syncCategory("c1");
        // as a main screen that closes and the next one that opens: the old queue is stopped, a new one started
        CatalogRequestQueue.getInstance(RuntimeEnvironment.getApplication()).setStopped(true);
        // This getInstance call comes after the stop above, and whichever queue it returns must
        // deliver the request once started.
        CatalogRequestQueue queue = CatalogRequestQueue.getInstance(RuntimeEnvironment.getApplication());
        queue.start();
        final AtomicReference<List<Category>> categories = new AtomicReference<>();
        queue.enqueue(CatalogRequest.create(new EBCategory(_controller.getCategoryWithIdFromDatabase("c1")), CCRequestOp.FETCH_SUB_CATS, new CatalogListener() {
            @Override
            public void onTitles(List<Title> titles) {
            }

            @Override
            public void onCategories(List<Category> list) {
                categories.set(list);
            }

            @Override
            public void onIssues(List<Issue> issues) {
            }

            @Override
            public void onError(ConnectionError error) {
            }
        }));
        assertEquals("c2", await(categories).get(0).getId());
        queue.setStopped(true);
    }

    @Test
    public void featuredItemSavedAgainAfterItsImagesWereReadKeepsThem() throws Exception {
        // Builds the item from a map with id f9 and two image ids, stores it through the
        // featured-item DAO, then reads it back by id.
        Map<String, Object> info = new HashMap<>();
        info.put("id", "f9");
        info.put("images", Arrays.asList("img1", "img2"));
        FeaturedItem item = new FeaturedItem(new FeaturedItemInfo(RuntimeEnvironment.getApplication(), "home", info));
        _controller._dataController.getFeaturedItemDao().createOrUpdate(item);

        FeaturedItem stored = _controller.getFeaturedItemsWithIds(Collections.singleton("f9")).get(0);
        // The first read must already list both image ids.
        assertEquals(2, stored.getImageIdsList().size());
        // Changing another field and saving the object that was read back must neither drop nor
        // reorder the image ids.
        stored.setEnabled(true);
        _controller._dataController.getFeaturedItemDao().createOrUpdate(stored);
        assertEquals(Arrays.asList("img1", "img2"), _controller.getFeaturedItemsWithIds(Collections.singleton("f9")).get(0).getImageIdsList());
    }

    @Test
    public void featuredItemSavedAgainAfterItsParallaxElementsWereReadKeepsThem() throws Exception {
        // Parallax media whose src lists a background image bg1 first, then an element with el1
        // and el2.
        HashMap<String, Object> background = new HashMap<>();
        background.put("type", "image");
        background.put("value", Arrays.asList("bg1"));
        HashMap<String, Object> element = new HashMap<>();
        element.put("type", "image");
        element.put("value", Arrays.asList("el1", "el2"));
        HashMap<String, Object> media = new HashMap<>();
        media.put("type", "parallax");
        media.put("src", Arrays.asList(background, element));
        Map<String, Object> info = new HashMap<>();
        info.put("id", "f10");
        info.put("media", media);
        _controller._dataController.getFeaturedItemDao().createOrUpdate(new FeaturedItem(new FeaturedItemInfo(RuntimeEnvironment.getApplication(), "home", info)));

        FeaturedItem stored = _controller.getFeaturedItemsWithIds(Collections.singleton("f10")).get(0);
        // Two parallax element ids are stored; the list expected below shows they are el1 and el2,
        // with bg1 from the first src entry not among them.
        assertEquals(2, stored.getParallaxedElementIdsList().size());
        // Saving the read-back item again after setEnabled must keep those ids, in the same order.
        stored.setEnabled(true);
        _controller._dataController.getFeaturedItemDao().createOrUpdate(stored);
        assertEquals(Arrays.asList("el1", "el2"), _controller.getFeaturedItemsWithIds(Collections.singleton("f10")).get(0).getParallaxedElementIdsList());
    }
}
