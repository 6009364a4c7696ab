/*
 * Exercises ConnectionHelper one request at a time against an in-process catalogue server, which
 * ConnectionTestSupport starts for each test and exposes as the static server field. Each test
 * passes the helper a listener that stores the callback's value in an AtomicReference, waits on
 * that reference with await, then asserts on it. Where the effect shows only on the server
 * (sessions, analytics, purchases, subscriptions, user data), await instead polls a Callable over
 * the server's recorded state. A nested adapter supplies empty callbacks for the many-method
 * category listener, and a helper runs the publisher login used by the request-monitor case.
 */
package com.ralvavan.dp.connection;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;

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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static host.Await.await;
import static com.ralvavan.dp.connection.ConnectionTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One job of the connection layer a test, through ConnectionHelper against the catalogue server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ConnectionHelperJobsTest {

    /**
     * Assigned again in setUp for every test, so each test's requests go to the server started for
     * that test.
     */
    private ConnectionHelper _helper;

    @Before
    public void setUp() throws Exception {
        // Each test gets its helper from ConnectionTestSupport, which also assigns the server
        // field that the assertions read.
        _helper = ConnectionTestSupport.startConnection();
    }

    @Test
    public void connectOpensASessionAndSendsTheInstallationEvent() throws Exception {
        // Filled by the connection callback and waited on with await, so the assertions see the
        // reported outcome.
        final AtomicReference<ConnectionError> result = new AtomicReference<>();
        _helper.connect(new OnConnectionEstablishedListener() {
            @Override
            public void onConnectionEtablished(ConnectionError error) {
                result.set(error);
            }
        });
        // A success value alone is not enough: the helper must also hold an open session, and its
        // token must be a key in the server's sessions map, which ties the token to this server.
        assertTrue(ConnectionError.isSuccess(await(result)));
        assertTrue(_helper.hasSessionOpen());
        assertTrue(server.sessions.containsKey(_helper.getUserData().getSessionToken()));
        // The installation event is checked by polling the server, because connect's callback says
        // nothing about analytics. Index 0 is read, so any message another case left in
        // analyticsMessages ahead of it would break this check.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.analyticsMessages.isEmpty() && server.analyticsMessages.get(0).contains("AppInstallation");
            }
        }));
    }

    @Test
    public void categoriesAndTheirItems() throws Exception {
        final AtomicReference<List<CategoryInfo>> categories = new AtomicReference<>();
        // The server's catalogue is expected to hold four categories in all; c1 is queried next.
        _helper.getAllCategories(new AllCategoriesListener() {
            @Override
            public void onAllCategoriesFinished(List<CategoryInfo> categoriesInfo, int flags, ConnectionError error) {
                categories.set(categoriesInfo);
            }
        });
        assertEquals(4, await(categories).size());

        final AtomicReference<List<IssueInfo>> issues = new AtomicReference<>();
        // The query names category c1 with the numbers 0 and 10 and asks for every availability
        // and item type; the adapter keeps only the issues callback.
        _helper.getItemsForCategoryWithId("c1", null, 0, 10, true, ConnectionGlobals.IssueAvailability.All,
                ConnectionGlobals.CategoryItemsType.ALL, new ItemsForCategoryAdapter() {
                    @Override
                    public void onIssuesForCategoryFinished(List<IssueInfo> found, List<CategoryInfo> subcategories, int flags, ConnectionError error) {
                        issues.set(found);
                    }
                });
        // Order matters: c1's first two issues must be 1001 then 1002, the ids that later cases
        // use as the free issue and the paid one.
        assertEquals(Arrays.asList("1001", "1002"), Arrays.asList(await(issues).get(0).getId(), issues.get().get(1).getId()));
    }

    @Test
    public void titleAndIssuesById() throws Exception {
        final AtomicReference<TitleInfo> title = new AtomicReference<>();
        _helper.getTitleById("t2", new TitleListener() {
            @Override
            public void onTitleFinished(TitleInfo titleInfo, ConnectionError error) {
                title.set(titleInfo);
            }
        });
        assertEquals("Circuit handbook", await(title).getName());

        final AtomicReference<List<IssueInfo>> issues = new AtomicReference<>();
        // The ids are passed out of order, 1003 before 1001, and only the count is asserted, so
        // the order of the reply is left open.
        _helper.getIssuesById(Arrays.asList("1003", "1001"), null, new IssuesByIdListener() {
            @Override
            public void onIssuesByIdFinished(List<IssueInfo> issuesInfo, ConnectionError error) {
                issues.set(issuesInfo);
            }
        });
        assertEquals(2, await(issues).size());
    }

    @Test
    public void featuredItems() throws Exception {
        final AtomicReference<List<FeaturedItemInfo>> items = new AtomicReference<>();
        // Featured items are looked up by key home and locale zh, and exactly one is expected.
        _helper.getFeaturedItems("home", "zh", new FeaturedItemInfoListener() {
            @Override
            public void onFeaturedItemsRetrieved(String key, String locale, List<FeaturedItemInfo> featuredItemsInfo, ConnectionError error) {
                items.set(featuredItemsInfo);
            }
        });
        assertEquals(1, await(items).size());
    }

    @Test
    public void sourceOfAFreeIssueLeadsToItsPackage() throws Exception {
        final AtomicReference<SourceInfo> source = new AtomicReference<>();
        _helper.getIssueAndSource("1001", null, null, null, null, new IssueAndSourceListener() {
            @Override
            public void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error) {
                source.set(sourceInfo);
            }
        });
        // The source URL points at a package on the server; the test downloads it to check that
        // the file is a real zip archive, not just that a URL came back.
        String url = await(source).getUrl();

        List<String> entries = new ArrayList<>();
        InputStream in = new URL(url).openStream();
        ZipInputStream zip = new ZipInputStream(in);
        // Walks every entry header until getNextEntry returns null, collecting names without
        // reading the entry contents.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            entries.add(entry.getName());
        }
        // Closing the zip stream also closes the URL stream it wraps.
        zip.close();
        // documentInfo.xml is the one entry name required; other entries may be present too.
        assertTrue(entries.contains("documentInfo.xml"));
    }

    @Test
    public void paidIssueIsRefusedWithAConnectionError() throws Exception {
        final AtomicReference<ConnectionError> result = new AtomicReference<>();
        // Issue 1002 is the paid issue here, so the free-issue call must fail with
        // ActionFailedError instead of adding it.
        _helper.addFreeIssueToCurrentAccount("1002", new OnIssueAddedListener() {
            @Override
            public void onIssueAdded(String issueId, ConnectionError error, String placementId) {
                result.set(error);
            }
        });
        assertEquals(ConnectionError.ConnectionErrorType.ActionFailedError, await(result).getType());
    }

    @Test
    public void accountIsCreatedFoundAndLinked() throws Exception {
        final AtomicReference<ConnectionError> created = new AtomicReference<>();
        // Creation must succeed before lookupUser can find the account, so the three steps run
        // strictly in order, and each is awaited before the next one starts.
        _helper.createAccountWithUser("reader@example.com", "secret", false, new OnAccountCreationListener() {
            @Override
            public void onAccountCreationFinished(ConnectionError error) {
                created.set(error);
            }
        });
        assertTrue(ConnectionError.isSuccess(await(created)));

        final AtomicReference<ConnectionError> found = new AtomicReference<>();
        _helper.lookupUser("reader@example.com", new LookUpAccountListener() {
            @Override
            public void onLookUpAccountFinished(ConnectionError error) {
                found.set(error);
            }
        });
        assertTrue(ConnectionError.isSuccess(await(found)));

        final AtomicReference<ConnectionError> linked = new AtomicReference<>();
        // Linking uses a password other than the one used to create the account, so the expected
        // result is BadLoginError rather than success.
        _helper.linkDeviceWithUser("reader@example.com", "wrong", new OnAccountLinkedListener() {
            @Override
            public void onAccountLinked(ConnectionError error) {
                linked.set(error);
            }
        });
        assertEquals(ConnectionError.ConnectionErrorType.BadLoginError, await(linked).getType());
    }

    @Test
    public void restorePurchasesIsRecorded() throws Exception {
        final AtomicReference<ConnectionError> result = new AtomicReference<>();
        // The restore sends an order id, a product type, the purchase JSON and a signature;
        // afterwards the server must hold at least one restored purchase.
        _helper.restoreTransaction("order-1", "inapp", "{\"orderId\":\"order-1\"}", "signature", false, new OnTransactionRestoredListener() {
            @Override
            public void onTransactionRestored(ConnectionError error, String productIdentifier) {
                result.set(error);
            }
        });
        assertTrue(ConnectionError.isSuccess(await(result)));
        assertFalse(server.restoredPurchases.isEmpty());
    }

    @Test
    public void pushRegistrationIsRecorded() throws Exception {
        final AtomicReference<ConnectionError> result = new AtomicReference<>();
        // The token is subscribed to a single topic; the check only looks for the token in the
        // text of the server's subscriptions.
        _helper.subscribeToNotifications("push-token-1", Collections.singletonList("news"), new OnNotificationSubscribedListener() {
            @Override
            public void onNotificationSubscribed(ConnectionError error) {
                result.set(error);
            }
        });
        assertTrue(ConnectionError.isSuccess(await(result)));
        assertTrue(server.notificationSubscriptions.toString().contains("push-token-1"));
    }

    @Test
    public void serverSearchFiltersIssuesAndTitles() throws Exception {
        final AtomicReference<List<IssueInfo>> issues = new AtomicReference<>();
        // Two words are searched together and exactly one issue, 1002, must come back, which shows
        // the server filters instead of returning the whole catalogue.
        _helper.searchIssuesWithTerm("steel girder", null, new IssueSearchListener() {
            @Override
            public void onSearchFinished(List<IssueInfo> issuesInfo, ConnectionError error) {
                issues.set(issuesInfo);
            }
        });
        assertEquals("1002", await(issues).get(0).getId());
        assertEquals(1, issues.get().size());

        final AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        // The search term is lower case, while t2's name as read in titleAndIssuesById starts with
        // a capital letter.
        _helper.searchTitlesWithTerm("circuit", null, new TitleSearchListener() {
            @Override
            public void onSearchFinished(List<TitleInfo> titlesInfo, ConnectionError error) {
                titles.set(titlesInfo);
            }
        });
        assertEquals("t2", await(titles).get(0).getId());
    }

    @Test
    public void readingHistoryIsSynchronized() throws Exception {
        // putRemoteUserData takes no listener, so completion is detected below by polling the
        // server's stored data for the metadata's page key.
        _helper.putRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY,
                Collections.singletonList(new RemoteUserDataInfo("1001", "{\"page\":3}", 1700000000)));
        // Without this wait, the read-back could reach the server before the write and find
        // nothing.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.remoteUserData.toString().contains("page");
            }
        });

        final AtomicReference<Collection<RemoteUserDataInfo>> history = new AtomicReference<>();
        // Reads reading-history entries with the numbers 0 and 10 and takes the first; its key and
        // metadata must match what was put.
        _helper.getAllRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY, 0, 10, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(RemoteUserDataInfo.Types type, int from, int number, int flags, ConnectionError error, Collection<RemoteUserDataInfo> userDatas) {
                history.set(userDatas);
            }
        });
        RemoteUserDataInfo entry = await(history).iterator().next();
        assertEquals("1001", entry.getKey());
        assertTrue(entry.getMetaData().contains("3"));
    }

    @Test
    public void postedFormValueReachesTheServerAsGiven() throws Exception {
        // The value holds &, =, % and +, the characters that form encoding has to escape. The
        // remove below succeeds only if the server received this exact string, decoded unchanged.
        String message = "{\"name\":\"Nuts & bolts = 100% +1\"}";
        HashMap<String, Object> args = new HashMap<>();
        args.put("json_source", message);
        // Built directly on HTTPRequest against the server's messages path, bypassing
        // ConnectionHelper, so only the form encoding is under test.
        HTTPRequest request = new HTTPRequest(server.getBaseUrl() + "/messages/", AsyncHTTPRequest.HTTPRequestMethodType.POST, args);
        request.connect();
        assertTrue(request.isSuccess());
        // taken off again: other cases read the first message the server got
        assertTrue(server.analyticsMessages.remove(message));
    }

    @Test
    public void requestMonitorRecordsTheServersAnswerWhileItsPreferenceIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit saves the preference before returning, so recording is switched on before the
        // binds and the login below.
        preferences.edit().putBoolean(RequestMonitor.PREF_REQUEST_MONITOR, true).commit();
        // The test relies on these binds: the preference switches recording on and off, and the
        // connection reports its requests to the monitor.
        RequestMonitor.bindToPreferences(app);
        RequestMonitor.bindToDPConnection(app);
        // The publisher helper uses the core URL from the dp.connection.coreUrl system property,
        // and the recorded packet's URL must then equal it.
        ConnectionHelperForPublisher publisher = new ConnectionHelperForPublisher(app, System.getProperty("dp.connection.coreUrl"));
        // the stand-in refuses publisher logins: the packet carries its refusal
        ConnectionError refusal = connectPublisher(publisher);
        assertFalse(ConnectionError.isSuccess(refusal));
        // The first recorded packet is the login's getSalt request, carrying the refusal's error
        // type as its error code.
        MonitoredPacket packet = RequestMonitor.getInstance().getMonitored().get(0);
        assertEquals("getSalt", packet.getTarget());
        assertEquals(System.getProperty("dp.connection.coreUrl"), packet.getUrl());
        assertEquals(refusal.getType().toString(), packet.getErrorCode());

        // With the preference off, a second refused login must leave the monitor holding only the
        // packet recorded before.
        preferences.edit().putBoolean(RequestMonitor.PREF_REQUEST_MONITOR, false).commit();
        connectPublisher(publisher);
        assertEquals(1, RequestMonitor.getInstance().getMonitored().size());
    }

    /**
     * Runs one publisher login with fixed credentials and returns the error its callback reports,
     * waiting on it the same way the tests do.
     */
    private static ConnectionError connectPublisher(ConnectionHelperForPublisher publisher) throws Exception {
        final AtomicReference<ConnectionError> result = new AtomicReference<>();
        publisher.connectWithUser("reader@example.com", "secret", new OnConnectionEstablishedListener() {
            @Override
            public void onConnectionEtablished(ConnectionError error) {
                result.set(error);
            }
        });
        return await(result);
    }

    /** Reports nothing but the callback a test overrides. */
    private static class ItemsForCategoryAdapter implements ItemsForCategoryListener {
        /**
         * Each callback is empty so that a test can override just one. Because onError and
         * onNoItems are ignored, a failed or empty reply leaves the test's reference unset.
         */
        @Override
        public void onError(int flags, ConnectionError error) {
        }

        @Override
        public void onIssuesForCategoryFinished(List<IssueInfo> issues, List<CategoryInfo> categories, int flags, ConnectionError error) {
        }

        @Override
        public void onTitlesForCategoryFinished(List<TitleInfo> titles, List<CategoryInfo> categories, int flags, ConnectionError error) {
        }

        @Override
        public void onSubcategoriesForCategoryFinished(List<CategoryInfo> categories, int flags, ConnectionError error) {
        }

        @Override
        public void onNoItems(int flags, ConnectionError error) {
        }
    }
}
