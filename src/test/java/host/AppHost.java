package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host: runs the app under Robolectric as the system would (README, "Start the app"). Robolectric
 * creates the manifest's Application; the host grants the permissions the manifest asks for, starts
 * the launcher activity (or -Dhost.activity with -Dhost.data and -Dhost.extras=k=v,k=v), then starts
 * each activity and service the app itself starts (taps a view of screen N named by -Dhost.tap.N), and saves a PNG of every resumed activity's window in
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
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
            run(system);
            File png = new File(out, String.format("%02d-%s.png", i, type.getSimpleName()));
            save(activity, png);
            System.out.println("host: " + name + " resumed, window saved to " + png);
            // -Dhost.tap.N=<view id name>: the user taps that view of screen N
            String tap = System.getProperty("host.tap." + i);
            if (tap != null) {
                activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
                System.out.println("host: tapped " + tap);
                run(system);
            }
            intent = system.getNextStartedActivity();
        }
    }

    /**
     * Runs the main looper for host.wait seconds of real time (the app's answers come back on it from
     * other threads) and, as the system does, each service the app starts.
     */
    private static void run(ShadowApplication system) throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("host.wait", 10L);
        while (System.currentTimeMillis() < end) {
            Intent service = system.getNextStartedService();
            if (service != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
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
