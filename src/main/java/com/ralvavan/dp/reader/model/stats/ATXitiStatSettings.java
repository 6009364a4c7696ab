package com.ralvavan.dp.reader.model.stats;

/**
 * An ATXiti stat settings.
 */
public class ATXitiStatSettings extends XitiStatSettings {

    /** Serial UID. */
    private static final long serialVersionUID = 5694168784650517247L;

    /** The launch tag. */
    private String _launchTag = "";

    /** The dowload tag. */
    private String _dowloadTag = "";

    /** The read tag. */
    private String _readTag = "";

    /**
     * Creates a new ATXiti stat settings.
     *
     * @param subDomain   The subdomain
     * @param siteId      The site id
     * @param subSiteId   The subsite id
     * @param pagePattern The page pattern
     */
    public ATXitiStatSettings(String subDomain, String siteId, String subSiteId, String pagePattern) {
        // The tags keep their empty defaults, so the tag getters of an instance built here return
        // "".
        super(subDomain, siteId, subSiteId, pagePattern);
    }

    /**
     * Creates a new ATXiti stat settings.
     *
     * @param subDomain   The subdomain
     * @param siteId      The site id
     * @param subSiteId   The subsite id
     * @param pagePattern The page pattern
     * @param launchTag   The launch tag
     * @param dowloadTag  The download tag
     * @param readTag     The read tag
     */
    public ATXitiStatSettings(String subDomain, String siteId, String subSiteId, String pagePattern, String launchTag, String dowloadTag, String readTag) {
        super(subDomain, siteId, subSiteId, pagePattern);
        // A null tag leaves the empty default in place, so the tag getters never return null.
        if (launchTag != null)
            _launchTag = launchTag;
        if (dowloadTag != null)
            _dowloadTag = dowloadTag;
        if (readTag != null)
            _readTag = readTag;
    }

    /**
     * Gets the dowload tag.
     *
     * @return The dowload tag
     */
    public String getDowloadTag() {
        return _dowloadTag;
    }

    /**
     * Gets the launch tag.
     *
     * @return The launch tag
     */
    public String getLaunchTag() {
        return _launchTag;
    }

    /**
     * Gets the read tag.
     *
     * @return The read tag
     */
    public String getReadTag() {
        return _readTag;
    }

    /**
     * Only the type code is overridden. The inherited equals compares subdomain, site and subsite
     * alone, so instances differing only in tags are equal, as is a Xiti settings with the same
     * ids.
     */
    @Override
    public int getType() {
        // Type code 3 keeps this apart from plain Xiti settings, which use 2.
        return 3;
    }

}
