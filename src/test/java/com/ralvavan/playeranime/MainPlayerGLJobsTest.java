/*
 * Opens MainPlayerGL under Robolectric with the intent extras for comic path and user id, on a
 * comic copied from test resources into a temporary folder. With no GL surface present, the tests
 * call the renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame themselves with a proxy
 * GL and idle the main looper between frames so posted UI work runs. open comes first in every
 * test: it builds the activity through setup and then settle waits until the renderer exists and
 * loading has ended. The tests check the order of played scenes and the article viewer at the end,
 * that a manual-mode fling stops, and that the renderer's loader thread ends on pause and on
 * close.
 */
package com.ralvavan.playeranime;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvavan.playeranime.imageviewer.AFAveImageViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import static com.ralvavan.xml.ComicDocumentsTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainPlayerGL opened as ReaderFactory opens it (AvePath, UserID) on the animated test comic:
 * two pages, three scenes, with waits, moves and transitions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MainPlayerGLJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File _comicDir;
    private ActivityController<MainPlayerGL> _controller;

    @Before
    public void copyComic() throws Exception {
        // External storage is reported as mounted before the player starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // View animations run as on a device: only while their view is drawn.
        ShadowView.setUseRealViewAnimations(true);
        _comicDir = folder.newFolder("comic");
        // The project file and its five images are copied byte for byte into the comic folder the
        // intent points at.
        for (String name : new String[] {"comicInfo.proj", "p1.png", "p2.png", "s1.png", "s2.png", "s3.png"}) {
            FileOutputStream out = new FileOutputStream(new File(_comicDir, name));
            out.write(resource("com/ralvavan/playeranime/comic/" + name));
            out.close();
        }
    }

    @After
    public void restoreAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** A GL that accepts every call, standing for the surface of a device. */
    private static GL10 gl() {
        // The proxy implements both GL10 and GL11 so casts to either interface succeed.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
                new InvocationHandler() {
                    private int _textures;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // glGenTextures(n, textures, offset) fills n slots from offset with ids
                        // counting up from 1, so every generated texture gets a distinct non-zero
                        // name; for example a first call with n 2 and offset 0 writes 1 and 2.
                        if (method.getName().equals("glGenTextures") && args[1] instanceof int[])
                            for (int i = 0; i < (Integer) args[0]; i++)
                                ((int[]) args[1])[(Integer) args[2] + i] = ++_textures;
                        Class<?> type = method.getReturnType();
                        // Other calls do nothing: boolean methods return false, other non-void
                        // primitive returns give 0, and void or object returns give null.
                        if (type == boolean.class)
                            return false;
                        if (type.isPrimitive() && type != void.class)
                            return 0;
                        return null;
                    }
                });
    }

    private MainPlayerGL open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPlayerGL.class);
        intent.putExtra(MainPlayerGL.PLAYER_AVE_PATH, _comicDir.getPath());
        intent.putExtra(MainPlayerGL.PLAYER_USER_ID, "reader@mail.example");
        // setup takes the activity through create, start and resume.
        _controller = Robolectric.buildActivity(MainPlayerGL.class, intent).setup();
        MainPlayerGL player = _controller.get();
        settle(player);
        return player;
    }

    private static void settle(MainPlayerGL player) throws Exception {
        // Waits at most 300 rounds of 10 ms real sleep plus 20 ms of looper time; it ends quietly
        // when time runs out, so a test then fails on its own asserts.
        for (int i = 0; i < 300 && (player._myRenderer == null || player.isLoading); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void playsTheAnimatedComicSceneAfterSceneThenShowsTheTextScene() throws Exception {
        MainPlayerGL player = open();
        assertEquals(4, player._cinematic.getSceneCount());

        // The GL thread of a device: surface, then frames, 10 ms apart.
        GL10 gl = gl();
        AFAvePlayerRenderer renderer = player._myRenderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
        List<String> read = new ArrayList<String>();
        // Each round draws one frame, records the page/scene position the first time it appears,
        // runs posted UI work and sleeps 10 ms so time-based waits in the comic advance; 600
        // rounds cap the run at about 6 s plus drawing time.
        for (int i = 0; i < 600 && !player._articleViewer.isShown(); i++) {
            renderer.onDrawFrame(gl);
            String position = player.playerController.currentPageNumber + "/" + player.playerController.currentSceneNumber;
            if (!read.contains(position))
                read.add(position);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The list keeps first visits only, so it proves the order in which positions appear: page
        // 0 scenes 0 and 1, then page 1 scenes 0 and 1.
        assertEquals(Arrays.asList("0/0", "0/1", "1/0", "1/1"), read);

        // The text scene opens the text mode: its text in the page, its image in the viewer.
        assertTrue(player._articleViewer.isShown());
        assertEquals("t1", player._articleViewer.getArticleData().getIdFirstScene());
        assertFalse(player.playerController._shouldbeReading);
        // The image viewer is the first child of the article viewer's second child, and its own
        // first child is the ImageView that must hold a drawable.
        ViewGroup imageViewer = (ViewGroup) ((ViewGroup) player._articleViewer.getChildAt(1)).getChildAt(0);
        assertTrue(imageViewer instanceof AFAveImageViewer);
        assertNotNull(((ImageView) imageViewer.getChildAt(0)).getDrawable());
    }

    @Test
    public void aFlingInManualModeComesToRest() throws Exception {
        MainPlayerGL player = open();
        GL10 gl = gl();
        AFAvePlayerRenderer renderer = player._myRenderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
        renderer.onDrawFrame(gl);
        // Manual mode is switched on after one frame has been drawn on the prepared surface.
        player.playerController.modeManuelON();
        long now = SystemClock.uptimeMillis();
        // The gesture runs from y 160 up to y 110 in 50 ms with a y velocity of -1000; frames are
        // then drawn without sleeping, so the decay counts frames, and 300 frames leave room above
        // the 69 needed.
        player.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 160, 0),
                MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 110, 0), 0, -1000);
        // The speed loses 5% a frame: 1000 falls to 30 in 69 frames.
        for (int i = 0; i < 300 && player.playerController.touchFlingEvent != null; i++)
            renderer.onDrawFrame(gl);
        assertNull(player.playerController.touchFlingEvent);
    }

    @Test
    public void theLoaderThreadEndsWhenThePlayerPausesAndWhenItCloses() throws Exception {
        MainPlayerGL player = open();
        // Keeps the current renderer's loader thread so it can still be joined after the pause.
        Thread loader = player._myRenderer._mytextManager;
        _controller.pause();
        // join waits up to 2 s; a dead thread afterwards shows the pause ended it.
        loader.join(2000);
        assertFalse(loader.isAlive());

        // The resume builds a new renderer (settle waits for it), whose loader closing the player ends.
        _controller.resume();
        // Clearing the field makes settle wait for the renderer built on resume; left set, settle
        // would return at once on the old one.
        player._myRenderer = null;
        settle(player);
        loader = player._myRenderer._mytextManager;
        assertTrue(loader.isAlive());
        // The back key must finish the activity and, with it, end the new loader thread within 2
        // s.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        loader.join(2000);
        assertFalse(loader.isAlive());
    }
}
