/*
 * Checks two things about MonitoredPacket: a ProfiledAccess bound to a profile decides which
 * fields read back their stored value, and the packet's "Date" info entry shows the time on a
 * 24-hour clock.
 */
package com.ralvavan.dp.kioskwidgets.monitoring;

import static org.junit.Assert.assertEquals;

import com.ralvavan.dp.kioskwidgets.monitoring.ProfiledMonitor.MonitoringProfile;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;

import org.junit.Test;

import java.util.Calendar;

/**
 * A monitored packet shows each profile only the fields it is allowed.
 */
public class MonitoredPacketProfileTest {

    @Test
    public void restrictedFieldsFollowTheProfile() {
        // The same access object is held by the packet, so switching its profile later changes
        // what this packet returns without setting any field again.
        ProfiledAccess access = new ProfiledAccess(MonitoredPacket.class, MonitoringProfile.FINAL_CLIENT);
        MonitoredPacket packet = new MonitoredPacket(access);
        packet.setUrl("http://127.0.0.1/core");
        packet.setRawData("secret");
        assertEquals("http://127.0.0.1/core", packet.getUrl());
        // Under FINAL_CLIENT the raw data was stored but reads back as an empty string, while the
        // URL is returned unchanged.
        assertEquals("", packet.getRawData());

        access.setProfile(MonitoringProfile.RALVAVAN);
        assertEquals("secret", packet.getRawData());
    }

    @Test
    public void afternoonTimeIsShownOnTheTwentyFourHourClock() {
        MonitoredPacket packet = new MonitoredPacket();
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 1, 15, 30, 5);
        packet.setTime(time.getTime());
        // Hour 15 must come out as 15, not 3, in the day/month/year hours:minutes:seconds text.
        assertEquals("01/03/2024 15:30:05", packet.getInfos().get("Date"));
    }
}
