package com.ralvavan.dp.reader.model.stats;

/**
 * A Xiti stat settings.
 */
public class XitiStatSettings extends StatSettings {

    /** Serial UID. */
	private static final long serialVersionUID = 2588086784408218008L;

    /** The sub domain. */
	private String _subDomain;

    /** The site ID. */
	private String _siteId;

    /** The subsite ID. */
	private String _subSiteId;

    /**
     * Creates a new Xiti stat settings.
     *
     * @param subDomain   The sub domain
     * @param siteId      The site ID
     * @param subSiteId   The subsite ID
     * @param pagePattern The page pattern
     */
	public XitiStatSettings(String subDomain, String siteId, String subSiteId, String pagePattern) {
		super(pagePattern);

		// Nulls become "", so equals can compare these fields without null checks, and the getters
		// never return null.
		siteId = siteId == null ? "" : siteId;
		subSiteId = subSiteId == null ? "" : subSiteId;
		subDomain = subDomain == null ? "" : subDomain;

		_subDomain = subDomain;
		_siteId = siteId;
		_subSiteId = subSiteId;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof XitiStatSettings) {
			XitiStatSettings settings = (XitiStatSettings) o;
			// The page pattern and issue ID are ignored. Because instanceof is used, an ATXiti
			// subclass instance can equal a plain Xiti one.
			result = settings._subDomain.equals(_subDomain) && settings._siteId.equals(_siteId) && settings._subSiteId.equals(_subSiteId);
		}

		return result;
	}

	@Override
	public int hashCode() {
		int result = _subDomain.hashCode();
		result = 31 * result + _siteId.hashCode();
		result = 31 * result + _subSiteId.hashCode();
		return result;
	}

	public String getSiteId() {
		return _siteId;
	}

	public String getSubDomain() {
		return _subDomain;
	}

	public String getSubSiteId() {
		return _subSiteId;
	}

	@Override
	public int getType() {
		// Type code 2. ATXitiStatSettings overrides it with 3.
		return 2;
	}

}
