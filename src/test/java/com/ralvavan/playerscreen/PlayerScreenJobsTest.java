/*
 * Runs the player screen under Robolectric against a two-page comic that is copied into a new
 * temporary folder before each test. Each scenario opens the activity through an intent carrying
 * the comic folder's path and a user id, then locates the main frame and the player view inside
 * it. Simulated touches alternate with settle(), which advances the main looper and draws frames
 * until the comic is loaded, its pages are in memory and no animation runs. The assertions then
 * read the current page, scene and shot IDs, the navigation modes, the error dialog and how the
 * GIF view decodes its input.
 */
package com.ralvavan.playerscreen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.ViewGroup;

import com.ralvavan.playerscreen.screenview.AFPlayerView;
import com.ralvavan.playerscreen.screenview.information.AFPlayerInformation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;

import static com.ralvavan.xml.ComicDocumentsTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlayerScreenActivity opened as ReaderFactory opens it (AvePath, UserID) on the test comic:
 * two pages of 600x900, the first with two scenes, the second scene holding two shots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PlayerScreenJobsTest {

    /**
     * The rule gives each test an empty folder of its own and deletes it afterwards, so a test
     * that overwrites the comic's document cannot affect the others.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Folder holding the copied comic; open() passes its path as the AvePath extra.
     */
    private File _comicDir;
    private PlayerScreenActivity _activity;
    private AFPlayerMainFrame _frame;
    private AFPlayerView _view;

    /**
     * Copies the project document and both page images from the test resources into a fresh
     * "comic" folder, each file keeping its resource name.
     */
    @Before
    public void copyComic() throws Exception {
        _comicDir = folder.newFolder("comic");
        for (String name : new String[] {"comicInfo.proj", "p1.png", "p2.png"}) {
            FileOutputStream out = new FileOutputStream(new File(_comicDir, name));
            // resource() reads the bytes of the named file from the test classpath.
            out.write(resource("com/ralvavan/playerscreen/comic/" + name));
            out.close();
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The frame is then taken as the
     * first child of the content view and the player view as the frame's first child, so both
     * casts depend on that layout.
     */
    private void open(String avePath) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerScreenActivity.class);
        intent.putExtra(PlayerScreenActivity.PLAYER_AVE_PATH, avePath);
        intent.putExtra(PlayerScreenActivity.PLAYER_USER_ID, "reader@mail.example");
        _activity = Robolectric.buildActivity(PlayerScreenActivity.class, intent).setup().get();
        _frame = (AFPlayerMainFrame) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        _view = (AFPlayerView) _frame.getChildAt(0);
    }

    /** Lets the loader thread and the page decoding finish, drawing frames as a screen would. */
    private void settle() throws Exception {
        Canvas canvas = new Canvas();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            _view.draw(canvas);
            // Ready means the title is known, the page bitmaps are held and no transition is
            // moving.
            if (_frame.getCurrentComicTitle() != null && !_view.isReleasedMemoryPage() && !_view.isAnimationRunning())
                return;
            Thread.sleep(10);
        }
    }

    /**
     * Down and up are 40 ms apart at the view's vertical middle. The 400 ms of looper time let
     * delayed tap handling run before settling.
     */
    private void tap(float x) throws Exception {
        long now = SystemClock.uptimeMillis();
        float y = _view.getHeight() / 2f;
        _view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        _view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    @Test
    public void showsTheComicAndReadsSceneBySceneThenPageByPage() throws Exception {
        open(_comicDir.getPath());
        settle();
        assertEquals("Two Pages", _frame.getCurrentComicTitle());
        assertTrue(_view.isPlayerReady());
        assertFalse(_view.isReleasedMemoryPage());
        assertEquals("p1", _frame.getCurrentPageID());
        assertEquals("s1", _frame.getCurrentSceneID());

        // Five sixths of the width is on the right side, where a tap advances, and one sixth is on
        // the left, where it goes back. For a view 1200 pixels wide these are x = 1000 and x =
        // 200.
        float right = _view.getWidth() * 5 / 6f;
        tap(right);
        assertEquals("s2", _frame.getCurrentSceneID());
        // The second scene is too wide for the screen: its two shots are read one by one.
        assertTrue(_view.getComicNavigationController().isShotNavigation());
        // Inside shot navigation the first tap goes from the whole scene to its first shot, s2a,
        // and the next tap goes to s2b.
        tap(right);
        assertEquals("s2a", _view.getComicNavigationController().getCurrentShot().getShotID());
        tap(right);
        assertEquals("s2b", _view.getComicNavigationController().getCurrentShot().getShotID());
        // A tap past the last shot leaves the page and lands on p2's first scene s3.
        tap(right);
        assertEquals("p2", _frame.getCurrentPageID());
        assertEquals("s3", _frame.getCurrentSceneID());

        // Going back from p2's first scene returns to p1's scene s2 as a whole, not to its last
        // shot.
        tap(_view.getWidth() / 6f);
        assertEquals("p1", _frame.getCurrentPageID());
        assertEquals("s2", _frame.getCurrentSceneID());
    }

    @Test
    public void gesturesSwitchFreeNavigationAndPagesModeAndDismissTheInformation() throws Exception {
        open(_comicDir.getPath());
        settle();
        // The information overlay is the frame's second child, and clicking it starts its removal.
        View information = _frame.getChildAt(1);
        information.performClick();
        assertTrue(((AFPlayerInformation) information).isRemoving());
        // Two frames of its fade-out, 400 ms apart, as the screen would draw them.
        Animation fadeOut = information.getAnimation();
        // Nothing draws the overlay here, so the animation is stepped by hand. The second step,
        // 400 ms later, is past the fade's end, and by then the overlay is out of the frame.
        fadeOut.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        fadeOut.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 400, new Transformation());
        assertNull(information.getParent());

        // A drag enters free navigation, a tap goes back to the guided one.
        long now = SystemClock.uptimeMillis();
        // Drag from the centre: five moves of 20 px upward every 20 ms, 100 px in 120 ms in total.
        float x = _view.getWidth() / 2f;
        float y = _view.getHeight() / 2f;
        _view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            _view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        _view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x, y - 100, 0));
        settle();
        assertTrue(_view.isModeFreeNavigation());
        // A tap leaves free navigation and shows the guided view again, at the first scene s1.
        tap(x);
        assertFalse(_view.isModeFreeNavigation());
        assertEquals("s1", _frame.getCurrentSceneID());

        // A double tap in the centre shows the pages.
        now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at one point. idle() then runs only what is already due, so the
        // double tap is handled without advancing the clock.
        _view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        _view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
        _view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        _view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 130, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_frame.IsViewPagesActivated());
    }

    @Test
    public void anUnreadableDocumentShowsTheErrorWhoseButtonLeaves() throws Exception {
        // The document is replaced by an unterminated start tag, so parsing it fails.
        FileOutputStream out = new FileOutputStream(new File(_comicDir, "comicInfo.proj"));
        out.write("<aveComicsXML><comic title='cut short'".getBytes());
        out.close();
        open(_comicDir.getPath());
        AlertDialog dialog = null;
        // Polls up to 200 times, sleeping 10 ms and running the main looper each time, because the
        // failure comes from the loader and the dialog appears on the main thread.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertNull(_frame.getCurrentComicTitle());
        // Pressing the neutral button must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void aStillImageGivenAsAGifIsShownAsItIs() throws Exception {
        // PNG bytes are not a GIF, so decoding reports DECODE_ERROR, yet width() still gives the
        // page's 600 pixels because the image is shown as it is.
        AFGifView gif = new AFGifView();
        gif.setGif(new FileInputStream(new File(_comicDir, "p1.png")));
        assertEquals(AFGifView.GifListener.DECODE_ERROR, gif.isDecoding());
        assertEquals(600, gif.width());
    }

    @Test
    public void aSecondGifStartsAtItsFirstFrame() throws Exception {
        // Two frames of one pixel: red, then blue.
        byte[] twoFrames = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP8AAAAA/yH5BAAKAAAALAAAAAABAAEAAAICRAEAIfkEAAoAAAAsAAAAAAEAAQAAAgJMAQA7");
        // A one-element array lets the anonymous canvas record the first pixel of the last bitmap
        // drawn.
        final int[] drawn = new int[1];
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[0] = bitmap.getPixel(0, 0);
            }
        };
        AFGifView gif = new AFGifView();
        // The interval is 200 ms, and the 300 ms sleep would have carried the first GIF past its
        // first frame. Red after reloading therefore shows that the new GIF restarts instead of
        // keeping the old timing.
        gif.setInterval(200);
        gif.setGif(new ByteArrayInputStream(twoFrames));
        gif.draw(canvas, 0, 0, null);
        assertEquals(Color.RED, drawn[0]);
        Thread.sleep(300);
        gif.setGif(new ByteArrayInputStream(twoFrames));
        gif.draw(canvas, 0, 0, null);
        assertEquals(Color.RED, drawn[0]);
    }
}
