package com.ralvavan.dp.kioskwidgets.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link Monitored} object with the key of its value and the lowest
 * {@link ProfiledMonitor.MonitoringProfile} allowed to see it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataRestriction {

    String key();

    ProfiledMonitor.MonitoringProfile profile() default ProfiledMonitor.MonitoringProfile.FINAL_CLIENT;
}
