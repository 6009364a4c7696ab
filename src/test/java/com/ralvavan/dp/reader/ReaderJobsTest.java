package com.ralvavan.dp.reader;

import android.content.Intent;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderPause;
import com.ralvavan.framework.model.ReadingHistoryData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import events.ReaderClosedEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The reader's jobs on a small issue package, started as the app starts it (ReaderFactory).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ReaderJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensDownloadedIssueOnItsFirstPage() throws Exception {
        final ReaderActivity[] ready = new ReaderActivity[1];
        ReaderActivity.addOnReaderStateListener(new ReaderActivity.OnReaderStateListener() {
            public void onReaderBuildingUI(ReaderActivity activity) {
            }

            public void onReaderReady(ReaderActivity activity) {
                ready[0] = activity;
            }
        });
        Intent intent = ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()));
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());

        ReaderActivity reader = ReaderTestSupport.open(intent).get();

        assertSame(reader, ready[0]);
        assertEquals(1, reader.getAveDocument().getArticles().size());
        assertEquals(0, reader.getReaderView().getCurrentArticleIndex());
        assertEquals(0, reader.getReaderView().getCurrentPageIndex());
    }

    @Test
    public void movesPageToPageAndToAPage() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        NavigatorService navigator = (NavigatorService) reader.getReaderService(0);

        navigator.goToNextPage();
        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentPageIndex());

        reader.getReaderView().goToPageInArticle(0, 2);
        ReaderTestSupport.settle(reader);
        assertEquals(2, reader.getReaderView().getCurrentPageIndex());

        navigator.goToPreviousPage();
        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentPageIndex());
    }

    @Test
    public void tableOfContentsJumpsToItsEntry() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        List<TableOfContentsService.TableOfContentItem> items = ((TableOfContentsService) reader.getReaderService(3)).getTocItems();
        assertEquals("Page two", items.get(0).getTitle());

        Location target = items.get(0).getDefaultLocation();
        ((NavigatorService) reader.getReaderService(0)).goTo(target, false);
        ReaderTestSupport.settle(reader);

        assertEquals(1, reader.getReaderView().getCurrentPageIndex());
    }

    @Test
    public void readingLocationIsSavedAndRestoredOnNextOpen() throws Exception {
        File dir = ReaderTestSupport.issuePackage(folder.newFolder());
        final Intent[] paused = new Intent[1];
        OnReaderPause onPause = new OnReaderPause() {
            public void onReaderPause(Intent intent) {
                paused[0] = intent;
            }
        };
        DispatchListenersManager.getInstance().addListener(OnReaderPause.class, onPause);
        try {
            // The app hands its reading history to the reader and reads it back when the reader pauses.
            Intent intent = ReaderTestSupport.readerIntent(dir);
            ReadingHistoryData history = new ReadingHistoryData();
            history.prepareForReaderLaunch("issue", "source", 0, 0, new ReadingHistoryData.LocationInfos(), null);
            intent.putExtra("ExtraOptionReadingHistoryData", history);
            ActivityController<ReaderActivity> first = ReaderTestSupport.open(intent);
            first.get().getReaderView().goToPageInArticle(0, 2);
            ReaderTestSupport.settle(first.get());
            first.pause().stop().destroy();

            ReadingHistoryData saved = (ReadingHistoryData) paused[0].getSerializableExtra("ExtraOptionReadingHistoryData");
            assertEquals("0/2/0", saved.getLocation()._location);
        } finally {
            DispatchListenersManager.getInstance().removeListener(OnReaderPause.class, onPause);
        }

        ReaderActivity second = ReaderTestSupport.open(ReaderTestSupport.readerIntent(dir)).get();

        assertEquals(2, second.getReaderView().getCurrentPageIndex());
    }

    public static class ClosedEvents {
        int count;

        @Subscribe
        public void onReaderClosed(ReaderClosedEvent event) {
            count++;
        }
    }

    @Test
    public void menuItemMinusOneClosesTheReaderThroughTheApp() throws Exception {
        EBApp app = new EBApp();
        ReaderActivity.addOnReaderStateListener(app);
        ClosedEvents closed = new ClosedEvents();
        EventBus.getDefault().register(closed);
        try {
            ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();

            // A menu item the SDK names no code for reaches the app as item -1.
            reader.onMenuAction(null, 99, null);
            ReaderTestSupport.idleFor(10);

            assertTrue(reader.isFinishing());
            assertEquals(1, closed.count);
        } finally {
            EventBus.getDefault().unregister(closed);
        }
    }
}
