package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelnenex.gongchengshibaodian.utils.ContextKioskUtils;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.sdk.SearchService;
import com.ralvavan.dp.reader.services.search.KioskSearchIntentService;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's toolbar jobs, in a reader opened as the app opens a downloaded issue
 * (KioskUtils.startReader, with the app's extras, in the app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReaderAppJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The reader the app starts for an issue whose package is in dir, with a tap that shows its bars.
     */
    private static ReaderActivity openThroughApp(File dir) throws Exception {
        ReaderTestSupport.initImagePipeline();
        Issue issue = new Issue();
        issue.setId("1003");
        issue.setName("Handbook");
        Source source = new Source();
        source.setId("s3");
        source.setIssue(issue);
        issue.setSourcesList(Collections.singletonList(source));
        Activity issuePage = Robolectric.buildActivity(Activity.class).setup().get();
        // the download keeps the package's hash under issue and source
        SettingsManager.addIssueHash(issuePage, "1003", "s3", CatalogueServer.androidHash("1003", dir));
        ContextKioskUtils.getInstance(issuePage).startReader(issuePage, new IssueKiosk(issue), "s3", "provider", dir.getPath(), null);
        Intent intent = Await.await(() -> shadowOf(issuePage).getNextStartedActivity());
        ReaderActivity reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup().get();
        Await.await(() -> reader.getGlasspane() != null);
        reader.getGlasspane().toggleVisibilityWithAnimation();
        ReaderTestSupport.settle(reader);
        return reader;
    }

    /**
     * Taps an item of the reader's toolbar.
     */
    private static void tapToolbarItem(ReaderActivity reader, int id) {
        Toolbar toolbar = ReaderTestSupport.find(reader.getGlasspane(), Toolbar.class, null).get(0);
        reader.invalidateOptionsMenu();
        ReaderTestSupport.idle();
        toolbar.getMenu().performIdentifierAction(id, 0);
        ReaderTestSupport.settle(reader);
    }

    @Test
    public void searchFindsAWordOnItsPageAndNothingForAWordNotThere() throws Exception {
        ReaderActivity reader = openThroughApp(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        // the system runs the indexing service the reader asked for
        Intent request;
        do {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!request.getComponent().getClassName().equals(KioskSearchIntentService.class.getName()));
        Robolectric.buildService(KioskSearchIntentService.class, request).create().startCommand(0, 1);
        Await.await(() -> reader.getReaderSearchResultReceiver().getIsIndexed() == KioskSearchIntentService.END_INDEXATION);

        tapToolbarItem(reader, 16);
        View bar = reader.getGlasspane().getBarByFeatureID(4).getView();
        AutoCompleteTextView input = ReaderTestSupport.find(bar, AutoCompleteTextView.class, null).get(0);
        RecyclerView results = ReaderTestSupport.find(bar, RecyclerView.class, null).get(0);
        input.setText("gir");
        Await.await(() -> input.getAdapter().getCount() > 0);
        assertEquals("girder", input.getAdapter().getItem(0));
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Await.await(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(1, results.getAdapter().getItemCount());
        ReaderTestSupport.settle(reader);
        View row = results.getChildAt(0);
        assertEquals(1, ReaderTestSupport.find(row, TextView.class, "Bridge page 2 girder").size());
        row.performClick();
        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());

        SearchService.SearchEngine engine = ((SearchService) reader.getReaderService(2)).getSearchEngineForReader(reader.getReaderView().getReaderId());
        assertNull(engine.search("tunnel"));
        assertNull(engine.search(""));
    }

    @Test
    public void searchAskedBeforeIndexingEndsAnswersWithNoResults() throws Exception {
        ReaderActivity reader = openThroughApp(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        SearchService.SearchEngine engine = ((SearchService) reader.getReaderService(2)).getSearchEngineForReader(reader.getReaderView().getReaderId());
        AtomicReference<String> answered = new AtomicReference<>();
        engine.asyncSearch("girder", (searchEngine, key, results) -> answered.set(results == null ? key : "results"));
        assertEquals("girder", Await.await(answered));
    }

    @Test
    public void bookmarkFromTheToolbarIsListedLeadsToItsPageAndIsDeleted() throws Exception {
        ReaderActivity reader = openThroughApp(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        Glasspane glasspane = reader.getGlasspane();
        reader.getReaderView().goToPageInArticle(2, 0);
        ReaderTestSupport.settle(reader);
        tapToolbarItem(reader, 11);
        reader.getReaderView().goToPageInArticle(0, 0);
        ReaderTestSupport.settle(reader);

        tapToolbarItem(reader, 13);
        List<CardView> cards = ReaderTestSupport.find(glasspane.getBarByFeatureID(6).getView(), CardView.class, null);
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).getHeight() > 0);
        cards.get(0).performClick();
        ReaderTestSupport.settle(reader);
        assertEquals(2, reader.getReaderView().getCurrentArticleIndex());

        // a tap on the page shows the bars again, the bookmarks still listed; a long press deletes one
        glasspane.toggleVisibilityWithAnimation();
        ReaderTestSupport.settle(reader);
        ReaderTestSupport.find(glasspane.getBarByFeatureID(6).getView(), CardView.class, null).get(0).performLongClick();
        ReaderTestSupport.settle(reader);
        assertTrue(ReaderTestSupport.find(glasspane.getBarByFeatureID(6).getView(), CardView.class, null).isEmpty());
    }

    @Test
    public void statsOfTheNextDocumentAreReportedOnceAfterARelease() throws Exception {
        ReaderActivity reader = openThroughApp(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        StatController.getInstance(reader.getReaderView(), reader.getAveDocument(), "1003");
        StatController.releaseInstance();
        StatController current = StatController.getInstance(reader.getReaderView(), reader.getAveDocument(), "1003");

        final List<Object> reached = new ArrayList<>();
        DispatchListenersManager.getInstance().perform(new DispatchEvent<AveActionListener>(AveActionListener.class) {
            @Override
            public void dispatch(AveActionListener listener) {
                if (listener instanceof StatController) {
                    reached.add(listener);
                }
            }
        });
        for (Object listener : reader.getReaderView().getGlobalListener().getMediaListeners()) {
            if (listener instanceof StatController) {
                reached.add(listener);
            }
        }
        assertEquals(Collections.nCopies(2, current), reached);
    }
}
