package com.ralvavan.dp.kioskwidgets.monitoring;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * A class that implements {@link Monitor} and adds a {@link MonitoringProfile} notion and a clear() method.
 * 
 * @param <T>
 *            the type of {@link Monitored} described or monitored.
 */
public abstract class ProfiledMonitor<T extends Monitored> implements Monitor<T>
{
    /**
     * The lowest profile in enum order. Expired profiles also fall back to FINAL_CLIENT.
     */
    private static final MonitoringProfile DEFAULT_PROFILE = MonitoringProfile.FINAL_CLIENT;
    /**
     * Shared by every monitor in the process. Its expiration is the construction instant, so the
     * default profile is already past its expiry from the start.
     */
    private static ProfileManager _profileManager = new ProfileManager(DEFAULT_PROFILE);

    /**
     * Declaration order is the privilege order used by granted(). Reordering or inserting
     * constants changes who is granted what.
     */
    public enum MonitoringProfile
    {
        FINAL_CLIENT,
        TESTER,
        RALVAVAN,
    }

    public static MonitoringProfile getAppWiseProfile()
    {
        return _profileManager.getCurrentProfile();
    }

    /**
     * Example: granted(TESTER, FINAL_CLIENT) is true, while granted(FINAL_CLIENT, TESTER) is
     * false.
     */
    public static boolean granted(MonitoringProfile userProfile, MonitoringProfile requiredProfile)
    {
        return userProfile.compareTo(requiredProfile) >= 0;
    }

    /**
     * Configures the profile valid until the day after the given date.
     */
    public static void setProfile(String dateExpiration)
    {
        // Sets the lowest profile, so this only moves the expiration date and grants nothing
        // beyond the fallback.
        setProfile(dateExpiration, DEFAULT_PROFILE);
    }

    /**
     * Configures the profile valid until the day after the given date.
     */
    public static void setProfile(String dateExpiration, MonitoringProfile profile)
    {
        _profileManager.setProfile(dateExpiration, profile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clear(T monitored)
    {
        clear(monitored, getMonitoringProfile());
    }

    /**
     * Returns the {@link MonitoringProfile} for this monitor.
     */
    protected abstract MonitoringProfile getMonitoringProfile();

    /**
     * {@inheritDoc}
     */
    @Override
    public final Map<String, String> getInfos(T monitored)
    {
        // Clears first so the returned map reflects this monitor's profile rather than a previous
        // state of the object.
        clear(monitored);
        return monitored.getInfos();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final T monitor(Map<String, String> toBeMonitored)
    {
        return monitor(toBeMonitored, getMonitoringProfile());
    }

    /**
     * Creates a {@link Monitored} object on the base a given Map of String->String representing the data to be
     * monitored. Which data will be monitored and which wont is the responsibility of the {@link MonitoringProfile}
     * which is up to the implementation to use.
     * 
     * @param toBeMonitored
     *            the data that one wishes to monitor.
     * @param profile
     *            the {@link MonitoringProfile} that will decide how this data is annotated or whether it is annotated
     *            at all.
     * @return the Monitored version of "toBeMonitored", helped by the context provided by "this".
     */
    protected abstract T monitor(Map<String, String> toBeMonitored, MonitoringProfile profile);

    /**
     * Clears the monitored object referred to by "toBeCleared" of all its annotations if the user
     * is not allowed to see them or of those he is allowed to see if the Object has not been
     * annotated yet.
     * 
     * @param toBeCleared
     *            the monitored object to be cleared.
     * @param profile
     *            the {@link MonitoringProfile} of the user.
     */
    protected abstract void clear(T toBeCleared, MonitoringProfile profile);

    /**
     * Holds the current profile and drops it to FINAL_CLIENT once the expiration has passed. The
     * downgrade lasts until the next setProfile.
     */
    private static class ProfileManager
    {
        private MonitoringProfile _currentProfile;
        private Date _profileExpiration;

        public ProfileManager(MonitoringProfile initialProfile)
        {
            this(initialProfile, new Date());
        }

        public ProfileManager(MonitoringProfile initialProfile, Date profileExpiration)
        {
            _currentProfile = initialProfile;
            _profileExpiration = profileExpiration;
        }

        private void assertValidProfile()
        {
            Date now = new Date();
            // Uses strictly after, so the profile is still valid at the exact expiration instant.
            if (now.after(_profileExpiration))
            {
                _currentProfile = MonitoringProfile.FINAL_CLIENT;
            }
        }

        public MonitoringProfile getCurrentProfile()
        {
            assertValidProfile();
            return _currentProfile;
        }

        public void setProfile(String dateExpiration)
        {
            // This overload grants the last, highest constant of the enum.
            setProfile(dateExpiration, MonitoringProfile.RALVAVAN);
        }

        public void setProfile(String dateExpiration, MonitoringProfile profile)
        {
            try
            {
                // Parses to local midnight and adds one day so the whole given day is covered. Day
                // D expires at the midnight that starts D+1.
                Date date = new SimpleDateFormat("dd/MM/yyyy").parse(dateExpiration);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);
                _profileExpiration = calendar.getTime();
                _currentProfile = profile;
            }
            catch (ParseException e)
            {
                // On a parse failure, both the profile and the expiration keep their previous
                // values.
                e.printStackTrace();
            }

        }

    }
}
