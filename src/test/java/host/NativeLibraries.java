package host;

import com.facebook.soloader.SoLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part before the Application is created: the JVM cannot load the Android native
 * libraries that SoLoader unpacks on a device, so SoLoader is put in its own test mode (Fresco's
 * native code is then not used).
 */
public class NativeLibraries implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        SoLoader.setInTestMode();
    }
}
