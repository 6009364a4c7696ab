package com.ralvavan.dp.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.SnapView;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutTabEventWell;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutTabOverlayEventWell;
import com.ralvavan.dp.reader.widget.pager.pagetransformer.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The reader's page pager: a swipe turns the page with the transition the document gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PagerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A magazine issue with one single-page article per transition (typeIds; null for none), after
     * an optional layoutMode element.
     */
    private File issue(String layoutMode, String... typeIds) throws Exception {
        File dir = ReaderTestSupport.issuePackage(folder.newFolder());
        StringBuilder articles = new StringBuilder();
        for (int i = 0; i < typeIds.length; i++) {
            articles.append("<article id=\"a").append(i).append("\" title=\"A\"><layouts><layout id=\"portrait\"><page id=\"p").append(i)
                    .append("\" index=\"0\" width=\"768\" height=\"1024\">")
                    .append(typeIds[i] == null ? "" : "<transition duration=\"0.5\"><type typeId=\"" + typeIds[i] + "\"" + (i == 1 ? " useFade=\"1\"" : "") + "/></transition>")
                    .append("</page></layout></layouts></article>");
        }
        ReaderTestSupport.write(new File(dir, "magazine.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><magazine><infos>" + layoutMode
                + "<layouts><layout id=\"portrait\" width=\"768\" height=\"1024\" orientation=\"1\"/></layouts></infos><articles>" + articles + "</articles></magazine>");
        return dir;
    }

    /**
     * A finger swept across the middle of the reader by dx, released while moving (a fling).
     */
    private static void swipe(ReaderActivity reader, float dx) {
        EventWellLayout well = EventWellLayout.getInstance(reader);
        long now = SystemClock.uptimeMillis();
        float x = well.getWidth() / 2f - dx / 2, y = well.getHeight() / 2f;
        well.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            well.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        well.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void swipeTurnsToTheNextPageWithItsTransition() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(issue("", null, "local.typeFlip", null))).get();
        ReaderTestSupport.settle(reader);
        Pager pager = reader.getReaderView().getPagerArticles();
        View root = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);

        swipe(reader, -200);
        for (int i = 0; i < 2; i++) {
            ReaderTestSupport.idleFor(16);
            root.draw(new Canvas(bitmap));
        }
        // Mid-turn, the second page's flip turns the leaving page about its vertical axis.
        assertTrue(pager.getChildAt(0).getRotationY() < 0);

        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());
        assertEquals(0f, pager.getChildAt(0).getRotationY(), 0f);
        assertEquals(1f, pager.getChildAt(1).getAlpha(), 0f);
    }

    @Test
    public void eachTransitionHasItsTransformerAndRightToLeftTurnsTheOtherWay() throws Exception {
        String[] types = {null, "local.typePush", "local.typeReveal", "local.typeMoveIn", "local.typeDissolve", "local.typeCrossFade",
                "local.typeFadeThroughBlack", "local.typePageCurl", "local.typePageCurlReverse", "local.typeFlip", "none", "scroll"};
        Class<?>[] expected = {PushPageTransformer.class, PushPageTransformer.class, RevealPageTransformer.class, MoveInPageTransformer.class,
                DissolvePageTransformer.class, CrossfadePageTransformer.class, FadeThroughBlackPageTransformer.class, PageCurlPageTransformer.class,
                PageCurlReversePageTransformer.class, FlipPageTransformer.class, null, null};
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(issue("<layoutMode rightToLeft=\"1\"/>", types))).get();
        ReaderTestSupport.settle(reader);
        Pager pager = reader.getReaderView().getPagerArticles();

        for (int i = 0; i < types.length; i++) {
            AdjustablePageTransformer transformer = pager.getAdapter().getPageTransformer(reader, 0, i);
            assertEquals(types[i], expected[i], transformer == null ? null : transformer.getClass());
            if (transformer != null) {
                // Only the page that asks for it fades.
                assertEquals(types[i], i == 1, transformer.isUseFade());
            }
        }

        // Right to left, the next page lies to the left: a sweep to the right reaches it.
        swipe(reader, 200);
        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());
    }

    @Test
    public void tabNavigationOnAVerticalPagerLaysOutItsSnapView() {
        PagerLayout pager = new PagerLayout(RuntimeEnvironment.getApplication());
        pager.setOrientation(PagerLayout.VERTICAL);
        SnapView snap = (SnapView) new PagerLayoutTabEventWell(pager, false).getNewLayout();
        // As beginGesture does before it hands a scroll to the snap view.
        snap.setOrientation(pager.getOrientation());
        snap.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        snap.layout(0, 0, 768, 1024);
        assertEquals(1024, snap.getView(SnapView.SCREEN_BOTTOM).getTop());
    }

    @Test
    public void snapViewShowsTheCenterContentItIsGivenLater() {
        SnapView snap = new SnapView(RuntimeEnvironment.getApplication(), 50, 1.5f);
        View content = new View(RuntimeEnvironment.getApplication());
        snap.setView(content);
        assertEquals(snap, content.getParent());
        assertEquals(content, snap.getView(SnapView.SCREEN_CENTER));
    }

    @Test
    public void overlayTabSnapViewOfAClosedScreenNoLongerHoldsBackAFling() {
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        PagerLayoutTabOverlayEventWell closed = new PagerLayoutTabOverlayEventWell(new PagerLayout(activity));
        activity.setContentView(closed.getNewLayout());
        // Its snap view is left on a side screen, then its screen goes.
        SnapView stale = (SnapView) closed.getNewLayout().getChildAt(1);
        stale.snapToScreen(SnapView.SCREEN_LEFT);
        stale.computeScroll();
        stale.computeScroll();
        assertEquals(SnapView.SCREEN_LEFT, stale.getCurrentScreen());
        activity.setContentView(new View(activity));

        PagerLayoutTabOverlayEventWell open = new PagerLayoutTabOverlayEventWell(new PagerLayout(activity));
        assertTrue(open.fling(null, null, 1000, 0));
    }

    @Test
    public void recycledSpreadThumbnailShowsEveryPageOfALargerSpread() throws Exception {
        ReaderTestSupport.initImagePipeline();
        Class<?> itemClass = Class.forName("com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame$Item");
        java.lang.reflect.Constructor<?> item = itemClass.getDeclaredConstructor(Page.class, Spread.class);
        item.setAccessible(true);
        java.lang.reflect.Constructor<?> concat = Class.forName("com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame$AsyncConcatSpreadThumbnail")
                .getDeclaredConstructor(android.content.Context.class);
        concat.setAccessible(true);
        LinearLayout view = (LinearLayout) concat.newInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Method reuse = view.getClass().getDeclaredMethod("reuse", itemClass);
        reuse.setAccessible(true);
        Page page = new Page();
        page.setThumbnailFilePath(folder.newFile("thumb.jpg").getPath());
        Spread two = new Spread(), one = new Spread();
        two.getPages().add(page);
        two.getPages().add(page);
        one.getPages().add(page);

        // The view shows a two-page spread, then a one-page one, then a two-page one again.
        for (Spread spread : new Spread[]{two, one, two}) {
            reuse.invoke(view, item.newInstance(spread, null));
        }
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
    }
}
