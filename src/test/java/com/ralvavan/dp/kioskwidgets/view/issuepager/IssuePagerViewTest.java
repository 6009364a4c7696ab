/*
 * Three Robolectric checks on kiosk views. IssuePagerView splits five issues into two ViewPager
 * pages, shows its page indicator, and hands a tapped cell's model to its listener. With no issues
 * it keeps one page and hides the indicator. A second VideoCellView bound to the same item key
 * takes over the cached VideoView, and that view is still playing after the second cell is
 * removed. An AsyncImageView still gets its drawable when another view of the same file is removed
 * while the decoding threads are busy.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.github.garlatro.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.garlatro.dwiinaar.bitmapmanager.BitmapCache;
import com.ralvavan.dp.kioskwidgets.cache.VideoViewManager;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.VideoCellView;
import com.ralvavan.kiosk.R;

import host.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The issue pager shows the covers four to a page and tells which issue the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePagerViewTest {

    /**
     * Searches the view tree depth first for the first IssueCellView that holds a model, so empty
     * cells on a partly filled page are skipped. Returns null when there is none.
     */
    private static IssueCellView firstFilledCell(View view) {
        if (view instanceof IssueCellView && ((IssueCellView) view).getModel() != null) {
            return (IssueCellView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                IssueCellView found = firstFilledCell(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void issuesArePagedByFourAndATapNamesTheIssue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IssuePagerView pager = new IssuePagerView(activity);
        activity.setContentView(pager);
        final AtomicReference<IssueKiosk> picked = new AtomicReference<>();
        pager.addRootActionListener(new IssuePagerListener() {
            @Override
            public void onIssuesSelected(IssueKiosk issue) {
                picked.set(issue);
            }
        });

        List<IssueKiosk> issues = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            IssueKiosk issue = new IssueKiosk();
            issue.setId("i" + i);
            issue.setName("Issue " + i);
            issue.setPublicationDate(new Date());
            issues.add(issue);
        }
        pager.updateModel(issues);
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pages = (ViewPager) pager.findViewById(R.id.issue_pager_viewpager);
        // Five issues at four per page make ceil(5/4) = 2 pages.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.issue_pager_pageindicator).getVisibility());

        IssueCellView cell = firstFilledCell(pages);
        assertNotNull("a cover is shown", cell);
        cell.performClick();
        // The listener receives the very model object bound to the tapped cell.
        assertSame(cell.getModel(), picked.get());

        pager.updateModel(new ArrayList<IssueKiosk>());
        // Zero issues still give one page, and the indicator becomes INVISIBLE, which keeps its
        // space, rather than GONE.
        assertEquals("no issue still gives one empty page", 1, pages.getAdapter().getCount());
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.issue_pager_pageindicator).getVisibility());
    }

    @Test
    public void aCellTakingTheCachedVideoOfAnotherKeepsItsOwnPlayingState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // The model has only a file URL, with true as its last flag; its other arguments are null
        // or false.
        VideoCellViewModel model = new VideoCellViewModel(null, null, "file:///clip.mp4", false, null, false, false, true);
        // The key "cached-video" is the one the VideoViewManager lookup at the end uses.
        CellViewItem<VideoCellViewModel> item = new CellViewItem<>("cached-video", model, null, null);
        VideoCellView first = new VideoCellView(activity);
        screen.addView(first);
        first.cellViewUpdated(item);
        // the detached cell leaves its video view in the cache, where the next cell takes it
        screen.removeView(first);
        VideoCellView second = new VideoCellView(activity);
        screen.addView(second);
        // Bound to the same item key, so the second cell can take the video view that the first
        // cell left in the cache.
        second.cellViewUpdated(item);
        ((VideoView) second.getChildAt(0)).start();
        screen.removeView(second);
        // After the second cell is removed too, the view stored under the same key must still
        // report that it is playing.
        assertTrue(VideoViewManager.getInstance().getVideoView(activity, "cached-video").isPlaying());
    }

    @Test
    public void aViewOfAFileStillShowsItWhenAnotherViewOfTheSameFileGoes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        File file = new File(activity.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 4×4 PNG so that both views have an actual file to decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AsyncImageView first = new AsyncImageView(activity);
        AsyncImageView second = new AsyncImageView(activity);
        // two images from a server that does not answer keep both decoding threads busy meanwhile
        try (ServerSocket slow = new ServerSocket(0)) {
            for (int i = 0; i < 2; i++) {
                // Port 0 lets the system pick a free port. The socket never accepts or answers, so
                // each of these decodes stays stuck until the socket closes at the end of the try
                // block.
                BitmapCache.decode(BitmapCache.keyForUrl(new URL("http://127.0.0.1:" + slow.getLocalPort() + "/" + i)), new BitmapCache.DecodeRequest());
            }
            screen.addView(first);
            screen.addView(second);
            first.setImageFile(file);
            second.setImageFile(file);
            // The first view is removed while the decode of the shared file may still be queued,
            // and the second view must still receive the image.
            screen.removeView(first);
        }
        // Polls until the second view has a drawable, which means the file was decoded for it.
        Await.await(() -> second.getDrawable() != null);
    }
}
