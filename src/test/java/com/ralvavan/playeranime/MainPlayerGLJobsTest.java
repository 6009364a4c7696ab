package com.ralvavan.playeranime;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import static com.ralvavan.xml.ComicDocumentsTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    @Before
    public void copyComic() throws Exception {
        // Fresco's SoLoader, started by AFramework.init, needs the folder a device always has.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = folder.newFolder("lib").getPath();
        _comicDir = folder.newFolder("comic");
        for (String name : new String[] {"comicInfo.proj", "p1.png", "p2.png", "s1.png", "s2.png", "s3.png"}) {
            FileOutputStream out = new FileOutputStream(new File(_comicDir, name));
            out.write(resource("com/ralvavan/playeranime/comic/" + name));
            out.close();
        }
    }

    /** A GL that accepts every call, standing for the surface of a device. */
    private static GL10 gl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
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
        MainPlayerGL player = Robolectric.buildActivity(MainPlayerGL.class, intent).setup().get();
        System.out.println("avePath=" + player.avePath + " ext=" + android.os.Environment.getExternalStorageState()+" ctl="+player.playerController);
        for (int i = 0; i < 300 && (player._myRenderer == null || player.isLoading); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return player;
    }

    @Test
    public void playsTheAnimatedComicSceneAfterScene() throws Exception {
        MainPlayerGL player = open();
        assertNotNull(player._myRenderer);
        assertEquals(3, player._cinematic.getSceneCount());

        GL10 gl = gl();
        AFAvePlayerRenderer renderer = player._myRenderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
        for (int i = 0; i < 400; i++) {
            renderer.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("scene " + player.playerController.currentSceneNumber + " page " + player.playerController.currentPageNumber);
    }
}
