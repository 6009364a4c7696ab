package com.ralvavan.dp.kioskwidgets.monitoring;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells which keys of a {@link Monitored} class a profile may see, from the {@link DataRestriction}
 * of its fields. A key with no restriction is open to every profile.
 */
public class ProfiledAccess {

    private final Map<String, ProfiledMonitor.MonitoringProfile> _restrictions = new HashMap<>();
    private ProfiledMonitor.MonitoringProfile _profile;

    public ProfiledAccess(Class<? extends Monitored> monitoredClass, ProfiledMonitor.MonitoringProfile profile) {
        _profile = profile;
        for (Field field : monitoredClass.getDeclaredFields()) {
            DataRestriction restriction = field.getAnnotation(DataRestriction.class);
            if (restriction != null) {
                _restrictions.put(restriction.key(), restriction.profile());
            }
        }
    }

    public boolean canAccess(String key) {
        ProfiledMonitor.MonitoringProfile required = _restrictions.get(key);
        return required == null || ProfiledMonitor.granted(_profile, required);
    }

    public void setProfile(ProfiledMonitor.MonitoringProfile profile) {
        _profile = profile;
    }
}
