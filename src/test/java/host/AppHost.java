package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host: runs the app under Robolectric as the system would (README, "Start the app"). Robolectric
 * creates the manifest's Application; the host grants the permissions the manifest asks for, starts
 * the launcher activity (or -Dhost.activity with -Dhost.data and -Dhost.extras=k=v,k=v), then starts
 * each activity the app itself starts, and saves a PNG of every resumed activity's window in
 * -Dhost.out (target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = shadowOf(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            system.grantPermissions(info.requestedPermissions);
        }
        File out = new File(System.getProperty("host.out", "target/screens"));
        out.mkdirs();
        Intent intent = firstIntent(app);
        int steps = Integer.getInteger("host.steps", 4);
        for (int i = 0; intent != null && i < steps; i++) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolve(app, intent);
            if (name == null) {
                System.out.println("host: nothing answers " + intent);
                break;
            }
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // the app's answers come back on the main looper from other threads: run it for host.wait seconds
            long end = System.currentTimeMillis() + 1000 * Long.getLong("host.wait", 10L);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            File png = new File(out, String.format("%02d-%s.png", i, type.getSimpleName()));
            save(activity, png);
            System.out.println("host: " + name + " resumed, window saved to " + png);
            intent = system.getNextStartedActivity();
        }
    }

    private static Intent firstIntent(Application app) {
        String name = System.getProperty("host.activity");
        if (name == null) {
            return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(app, name);
        String data = System.getProperty("host.data");
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        String extras = System.getProperty("host.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return intent;
    }

    private static String resolve(Application app, Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null || info.activityInfo == null ? null : info.activityInfo.name;
    }

    private static void save(Activity activity, File png) throws Exception {
        View view = activity.getWindow().getDecorView();
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
