package com.ralvavan.dp.reader;

import android.content.Intent;

import android.widget.EditText;
import android.widget.SeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.reader.glasspane.CustomToolbar;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.detail.LEImageListPagerView;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.glasspane.annotationview.AnnotationsFragment;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.SearchBar;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.engine.search.CentralizedIndexDB;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.glasspane.navigationbars.DetectorView;
import com.ralvavan.dp.reader.glasspane.navigationbars.NavigationView;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.SearchService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderPause;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.os.Task;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import events.ReaderClosedEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void readingTimeAfterAReturnToTheReaderCountsFromThatReturn() throws Exception {
        Intent intent = ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()));
        ReadingHistoryData history = new ReadingHistoryData();
        // the app launched the reader an hour ago
        history.prepareForReaderLaunch("issue", "source", DateTimeUtils.getUTCTime() - 3600, 0, new ReadingHistoryData.LocationInfos(), null);
        intent.putExtra("ExtraOptionReadingHistoryData", history);
        ActivityController<ReaderActivity> reader = ReaderTestSupport.open(intent);
        reader.pause().stop();

        long back = DateTimeUtils.getUTCTime();
        reader.restart().start().resume();
        reader.pause();

        ReadingHistoryData saved = (ReadingHistoryData) reader.get().getIntent().getSerializableExtra("ExtraOptionReadingHistoryData");
        assertTrue(saved.getReadStart() >= back);
    }

    @Test
    public void shareReadCountsEveryPageOfTheIssue() throws Exception {
        Intent intent = ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()));
        ReadingHistoryData history = new ReadingHistoryData();
        history.prepareForReaderLaunch("issue", "source", 0, 0, new ReadingHistoryData.LocationInfos(), null);
        intent.putExtra("ExtraOptionReadingHistoryData", history);
        ActivityController<ReaderActivity> reader = ReaderTestSupport.open(intent);
        // the second of the article's three pages
        reader.get().getReaderView().goToPageInArticle(0, 1, false);
        ReaderTestSupport.settle(reader.get());
        reader.pause();

        ReadingHistoryData saved = (ReadingHistoryData) reader.get().getIntent().getSerializableExtra("ExtraOptionReadingHistoryData");
        assertEquals(2 / 3f, saved.getProgress(), 0.01);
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

    @Test
    public void appBarsOpenAndTheirEntriesLeadToAPage() throws Exception {
        ReaderActivity reader = ReaderTestSupport.openWithAppBars(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        Glasspane glasspane = reader.getGlasspane();
        assertTrue(glasspane.getToolbarController() instanceof CustomToolbar);
        // thumbnails, table of contents, search, bookmarks, reflow
        for (int feature : new int[]{2, 3, 4, 6, 7}) {
            glasspane.requestFeatureVisibility(feature, true, false, null);
            ReaderTestSupport.settle(reader);
            assertTrue(glasspane.getBarByFeatureID(feature).getBarState());
            // the thumbnails bar (70% of the screen's height) makes room for the other bars
            assertEquals(feature == 2, glasspane.getBarByFeatureID(2).getBarState());
            glasspane.requestFeatureVisibility(feature, false, false, null);
        }

        glasspane.requestFeatureVisibility(3, true, false, null);
        ReaderTestSupport.settle(reader);
        ReaderTestSupport.find(glasspane.getBarByFeatureID(3).getView(), TextView.class, "Page two").get(0).performClick();
        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());
    }

    @Test
    public void thumbnailsBarShowsThePagesInOrderEachLeadingToItsPage() throws Exception {
        ReaderActivity reader = ReaderTestSupport.openWithAppBars(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        Glasspane glasspane = reader.getGlasspane();
        List<Integer> reached = new java.util.ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            // a tap on the page shows the glasspane and its thumbnails bar; a thumbnail's tap hides them
            glasspane.toggleVisibilityWithAnimation();
            ReaderTestSupport.settle(reader);
            View thumbnail = ReaderTestSupport.find(glasspane.getBarByFeatureID(2).getView(), DocumentThumbnailsBrowserView.AsyncThumbnail.class, null).get(i);
            thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            ReaderTestSupport.settle(reader);
            reached.add(reader.getReaderView().getCurrentArticleIndex());
        }
        assertEquals(java.util.Arrays.asList(0, 1, 2), reached);
    }

    @Test
    public void clippingAPageRegionSavesTheImageAndTellsTheReader() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        final List<Integer> events = new java.util.ArrayList<Integer>();
        ((EventBusService) reader.getReaderService(AVEReaderContext.SERVICE_EVENT_BUS)).addListener(new EventBusService.BusListener() {
            public void onBusEvent(AVEReaderContext context, EventBusService.ReaderEvent event) {
                events.add(event.getType());
            }
        });
        reader.getReaderView().startClippingActivity();
        Intent started = shadowOf(reader).getNextStartedActivity();
        ClippingToolActivity clipping = Robolectric.buildActivity(ClippingToolActivity.class, started).setup().get();

        File image = clipping.onTakePicture(null);

        assertTrue(image.length() > 0);
        assertTrue(events.contains(1021));
    }

    @Test
    public void noteIsWrittenListedEditedAndDeleted() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        AnnotationsManager manager = reader.getAveDocument().getAnnotationsManager();
        reader.getBookmarkController().createBookmarkNoteButton().performClick();
        ActivityController<NotesActivity> writing = Robolectric.buildActivity(NotesActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        ((EditText) writing.get().findViewById(R.id.note_title)).setText("Welds");
        ((EditText) writing.get().findViewById(R.id.note_text)).setText("check them");
        writing.pause().stop().destroy();
        assertEquals(1, notes(manager).size());

        NotesActivity.startNoteActivity(reader, manager, reader.getReaderView().getCurrentPage(), NotesActivity.LISTING_NOTES, null, null);
        ActivityController<NotesActivity> listing = Robolectric.buildActivity(NotesActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        ReaderTestSupport.settle(listing.get());
        AnnotationsFragment list = (AnnotationsFragment) listing.get().getFragmentManager().findFragmentById(R.id.annotations_fragment_container);
        View item = null;
        for (View view : ReaderTestSupport.find(listing.get().getWindow().getDecorView(), View.class, null)) {
            if (view.getClass().getSimpleName().equals("QuickAnnotationItemView")) {
                item = view;
            }
        }
        list.onContentClick(item);
        listing.get().getFragmentManager().executePendingTransactions();
        ((EditText) listing.get().findViewById(R.id.note_title)).setText("Bolts");
        listing.get().onBackPressed();
        ReaderTestSupport.idle();
        IAnnotation note = notes(manager).get(0);
        assertEquals("Bolts", note.getTitle());

        list.onDismissedBySwipeLeft(null, item);
        assertTrue(notes(manager).isEmpty());
    }

    @Test
    public void noteIsListedAsTyped() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        AnnotationsManager manager = reader.getAveDocument().getAnnotationsManager();
        manager.save(manager.createNote(reader.getReaderView().getCurrentPage().getLocations()[0], "Welds", "gap < 2 mm\nfill & grind", null));
        NotesActivity.startNoteActivity(reader, manager, reader.getReaderView().getCurrentPage(), NotesActivity.LISTING_NOTES, null, null);
        ActivityController<NotesActivity> listing = Robolectric.buildActivity(NotesActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        ReaderTestSupport.settle(listing.get());
        assertEquals(1, ReaderTestSupport.find(listing.get().getWindow().getDecorView(), TextView.class, "Welds : gap < 2 mm\nfill & grind").size());
    }

    @Test
    public void galleryOpensFromItsActionAndAnImageOpensItsDetail() throws Exception {
        // a reader left open by another test keeps its gallery controller until it is destroyed
        GalleryControler.release();
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(
                ReaderTestSupport.withGallery(ReaderTestSupport.pdfIssuePackage(folder.newFolder())))).get();
        assertEquals(2, reader.getAveDocument().getGallery().getImageCollection().size());

        reader.getReaderView().getAveActionController().onAveActionHappened(null, new AveActionStartGallery());
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        for (View view : ReaderTestSupport.find(gallery.getWindow().getDecorView(), View.class, null)) {
            if (view.getTag() != null && view.getTag().toString().equals("OPEN_DETAILS")) {
                view.performClick();
            }
        }
        ReaderTestSupport.settle(gallery);

        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
        Robolectric.buildActivity(GalleryDetailActivity.class, detail).setup();
    }

    @Test
    public void galleryTheReaderNamesIsRead() throws Exception {
        GalleryControler.release();
        File dir = ReaderTestSupport.withGallery(ReaderTestSupport.pdfIssuePackage(folder.newFolder()));
        assertTrue(new File(dir, "gallery.xml").renameTo(new File(dir, "photos.xml")));
        File info = new File(dir, "documentInfo.xml");
        ReaderTestSupport.write(info, new String(java.nio.file.Files.readAllBytes(info.toPath()), "UTF-8")
                .replace("startReader=\"true\"", "startReader=\"true\" gallery=\"photos.xml\""));

        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(dir)).get();

        assertNotNull(reader.getAveDocument().getGallery());
        assertEquals(2, reader.getAveDocument().getGallery().getImageCollection().size());
    }

    @Test
    public void aSpreadAfterASinglePageKeepsBothItsPages() throws Exception {
        File dir = ReaderTestSupport.pdfIssuePackage(folder.newFolder());
        File xml = new File(dir, "pdf.xml");
        ReaderTestSupport.write(xml, new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8")
                .replace("<page pageId=\"1\"", "<spread pageId=\"1\" width=\"1224\" height=\"792\"><page pageId=\"1\"")
                .replace("</pages>", "</spread></pages>"));

        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(dir)).get();

        assertEquals(2, reader.getAveDocument().getArticles().size());
        com.ralvavan.dp.reader.model.Spread spread = (com.ralvavan.dp.reader.model.Spread)
                reader.getAveDocument().getArticles().get(1).getLayouts().get(0).getPages().get(0);
        assertEquals(2, spread.getPages().size());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp")
    public void galleryDetailShowsTheImageOnA4By3Screen() throws Exception {
        GalleryControler.release();
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(
                ReaderTestSupport.withGallery(ReaderTestSupport.pdfIssuePackage(folder.newFolder())))).get();
        reader.getReaderView().getAveActionController().onAveActionHappened(null, new AveActionStartGallery());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();

        GalleryDetailActivity detail = Robolectric.buildActivity(GalleryDetailActivity.class,
                new Intent(gallery, GalleryDetailActivity.class)).setup().get();
        assertEquals(1, ReaderTestSupport.find(detail.getWindow().getDecorView(), LEImageListPagerView.class, null).size());
    }

    @Test
    public void guidedNavigationStartsFromTheDetectorBarGoesZoneToZoneAndQuits() throws Exception {
        // what the app sets up at its start: the screen density cache (AFramework), the image pipeline (EBApp)
        com.ralvavan.framework.utils.view.Pixels.initCache(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
        ReaderTestSupport.initImagePipeline();
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(
                ReaderTestSupport.withReadingMotions(ReaderTestSupport.pdfIssuePackage(folder.newFolder())))).get();
        ReaderTestSupport.settle(reader);
        GuidedNavigationManager guide = reader.getGuidedNavigationManager();
        Glasspane glasspane = reader.getGlasspane();

        // a pinch on the page's top left, to its end: a reading motion is in sight, the detector bar shows
        LayoutContainer page = reader.getReaderView().getCurrentLayoutContainer();
        page.setScaleFactor(2, page.getWidth() / 4d, page.getHeight() / 10d, true);
        page.endGesture(ITouchEventWell.GestureType.Scale);
        ReaderTestSupport.settle(reader);
        assertTrue(((GuidedNavigationManager.IBarManager) glasspane.getBarByFeatureID(10)).isBarVisible());

        ((DetectorView) glasspane.getBarByFeatureID(10).getView()).performGoToFirstRM();
        settle(reader, guide);
        assertTrue(guide.isRunning());
        assertTrue(shownPart(reader, page) < 0.3);

        NavigationView navigation = (NavigationView) glasspane.getBarByFeatureID(11).getView();
        navigation.performGoToNextRM();
        settle(reader, guide);
        assertTrue(shownPart(reader, page) > 0.7);

        navigation.performQuit();
        settle(reader, guide);
        assertFalse(guide.isRunning());
    }

    /**
     * Lets the page move of guided navigation run to its end.
     */
    private static void settle(final ReaderActivity reader, final GuidedNavigationManager guide) throws Exception {
        host.Await.await(() -> {
            ReaderTestSupport.settle(reader);
            return !guide.isAnimationRunning() && !guide.isAnimationRunningOnLayoutContainer();
        });
    }

    /**
     * Where the middle of the screen falls on the page, from its top (0) to its bottom (1).
     */
    private static double shownPart(ReaderActivity reader, LayoutContainer page) {
        return (reader.getReaderView().getHeight() / 2d - page.getBounds().origin.y) / page.getBounds().size.height;
    }

    private static List<IAnnotation> notes(AnnotationsManager manager) {
        List<IAnnotation> all = new java.util.ArrayList<IAnnotation>();
        for (IAnnotation annotation : manager.getAnnotations()) {
            all.add(annotation);
        }
        return all;
    }

    @Test
    public void readerUiAskedToShowWhileShownStaysShown() throws Exception {
        ReaderTestSupport.initImagePipeline();
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        UserInterfaceService ui = (UserInterfaceService) reader.getReaderService(AVEReaderContext.SERVICE_UI);
        ui.setUIState(true, true);
        ReaderTestSupport.settle(reader);
        assertEquals(View.VISIBLE, reader.getGlasspane().getVisibility());
        ui.setUIState(true, true);
        ReaderTestSupport.settle(reader);
        assertEquals(View.VISIBLE, reader.getGlasspane().getVisibility());
    }

    @Test
    public void pageLabelNamesThePageShown() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        assertEquals("1", reader.getPageLabelDisplay());
        reader.getReaderView().goToPageInArticle(0, 2);
        ReaderTestSupport.settle(reader);
        assertEquals("3", reader.getPageLabelDisplay());
    }

    @Test
    public void annotationsReadTheDateOfTheServerOnThisMachine() throws Exception {
        final com.ralvavan.dp.connection.server.CatalogueServer server = com.ralvavan.dp.connection.server.CatalogueServer.startInProcess();
        ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder())));
        host.Await.await(() -> server.requestLog.contains("HEAD /"));
    }

    @Test
    public void searchPanelSearchesTheTextLeftAfterADeletion() throws Exception {
        final List<String> asked = new java.util.ArrayList<String>();
        com.ralvavan.dp.reader.glasspane.SearchView panel = new com.ralvavan.dp.reader.glasspane.SearchView(
                Robolectric.setupActivity(android.app.Activity.class), new com.ralvavan.dp.reader.glasspane.SearchBar.SearchBarImplementation() {
            public void search(String searchedText) {
                asked.add(searchedText);
            }

            public void processSearch(com.ralvavan.dp.reader.engine.search.SearchResult sResult) {
            }

            public void setSearchView(com.ralvavan.dp.reader.glasspane.SearchView searchView) {
            }
        });
        EditText input = ReaderTestSupport.find(panel, EditText.class, null).get(0);
        input.append("g");
        input.append("i");
        input.getText().delete(1, 2);
        assertEquals("g", asked.get(asked.size() - 1));
    }

    @Test
    public void searchIndexOpenedForTheReaderIsClosedWithIt() throws Exception {
        ActivityController<ReaderActivity> reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.pdfIssuePackage(folder.newFolder())));
        int before = searchIndexHolders(reader.get());
        ((SearchService) reader.get().getReaderService(AVEReaderContext.SERVICE_SEARCH)).getSearchEngineForReader(reader.get().getReaderView().getReaderId());
        new SearchBar.SearchBarImpl(reader.get(), reader.get().getAveDocument()) {
            public void onGoToLocation(ReaderLocation location) {
            }

            public void onHighlight(SearchResult result) {
            }
        }.release();

        reader.pause().stop().destroy();
        assertEquals(before, searchIndexHolders(reader.get()));
    }

    /**
     * How many holders have the issues' central search index open.
     */
    private static int searchIndexHolders(ReaderActivity reader) throws Exception {
        java.lang.reflect.Field holders = CentralizedIndexDB.class.getDeclaredField("_openCounter");
        holders.setAccessible(true);
        String issues = new File(reader.getAveDocument().getDocumentPath()).getParent();
        return ((java.util.concurrent.atomic.AtomicInteger) holders.get(CentralizedIndexDB.getInstance(reader, issues))).get();
    }

    @Test
    public void notesListStaysWhenItsWindowIsRecreated() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        AnnotationsManager manager = reader.getAveDocument().getAnnotationsManager();
        manager.save(manager.createNote(reader.getReaderView().getCurrentPage().getLocations()[0], "Welds", "check them", null));
        NotesActivity.startNoteActivity(reader, manager, reader.getReaderView().getCurrentPage(), NotesActivity.LISTING_NOTES, null, null);
        ActivityController<NotesActivity> listing = Robolectric.buildActivity(NotesActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        // the night mode is switched on while the notes are listed
        android.content.res.Configuration night = new android.content.res.Configuration(listing.get().getResources().getConfiguration());
        night.uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES | android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
        listing.configurationChange(night).visible();
        ReaderTestSupport.settle(listing.get());
        assertEquals(1, ReaderTestSupport.find(listing.get().getWindow().getDecorView(), TextView.class, "Welds : check them").size());
    }

    @Test
    public void spreadBarOfARightToLeftIssueFollowsThePageItShows() throws Exception {
        File dir = ReaderTestSupport.pdfIssuePackage(folder.newFolder());
        File xml = new File(dir, "pdf.xml");
        ReaderTestSupport.write(xml, new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8")
                .replace("<document>", "<document rightToLeft=\"true\">"));
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(dir)).get();
        AnnotationsManager manager = reader.getAveDocument().getAnnotationsManager();
        manager.save(manager.createBookmark(reader.getPage(2, 0).getLocations()[0], "Last", null));
        SpreadBar bar = new SpreadBar(reader, reader.getAveDocument(), new SpreadBarDescription(), reader.getAveDocument().isRightToLeftMode());
        bar.setBrowseBarListener(reader);

        // the bar's start, where a right-to-left bar shows the last page
        bar.onProgressChanged(ReaderTestSupport.find(bar, SeekBar.class, null).get(0), 0, true);
        final boolean[] done = new boolean[1];
        new Task<Object, Object>(null) {
            public Object doInBackground() {
                return null;
            }

            public void postExecute(Object result) {
                done[0] = true;
            }
        }.executeOnExecutor(Executors.getShortTaskExecutor());
        host.Await.await(() -> done[0]);
        ReaderTestSupport.settle(reader);

        assertEquals(2, reader.getReaderView().getCurrentArticleIndex());
        java.lang.reflect.Field marker = SpreadBar.class.getDeclaredField("_bookmarkViewLeft");
        marker.setAccessible(true);
        assertEquals(View.VISIBLE, ((View) marker.get(bar)).getVisibility());
    }
}
