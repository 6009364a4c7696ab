package com.ralvavan.dp.kioskwidgets.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskwidgets.monitoring.ProfiledMonitor.MonitoringProfile;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * Request packets the app sends to the catalogue server stand-in are recorded by the monitor, and
 * each profile sees only the fields it is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestMonitorJobsTest {

    private static CatalogueServer server;

    @BeforeClass
    public static void startCatalogue() throws Exception {
        server = CatalogueServer.startInProcess();
    }

    @Test
    public void packetsSentToTheCatalogueAreRecorded() throws Exception {
        EBApp app = (EBApp) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(RequestMonitor.PREF_REQUEST_MONITOR, true).commit();
        RequestMonitor.bindToDPConnection(app);
        int before = RequestMonitor.getInstance().getMonitored().size();

        app.getIssueManager().retrieveIssueKiosk(UUID.randomUUID().toString(), 2, (issue, flags, error) -> { });
        long end = System.currentTimeMillis() + 20000;
        while (RequestMonitor.getInstance().getMonitored().size() == before) {
            if (System.currentTimeMillis() > end) {
                fail("no packet recorded");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        MonitoredPacket packet = RequestMonitor.getInstance().getMonitored().get(before);
        assertTrue(packet.getUrl(), packet.getUrl().startsWith(server.getBaseUrl()));
    }

    @Test
    public void restrictedFieldsFollowTheProfile() {
        ProfiledAccess access = new ProfiledAccess(MonitoredPacket.class, MonitoringProfile.FINAL_CLIENT);
        MonitoredPacket packet = new MonitoredPacket(access);
        packet.setUrl("http://127.0.0.1/core");
        packet.setRawData("secret");
        assertEquals("http://127.0.0.1/core", packet.getUrl());
        assertEquals("", packet.getRawData());

        access.setProfile(MonitoringProfile.RALVAVAN);
        assertEquals("secret", packet.getRawData());
    }
}
