package com.ralvavan.dp.reader.model.stats;

/**
 * A Google stat settings.
 */
public class GoogleStatSettings extends StatSettings {

    /** Serial UID. */
	private static final long serialVersionUID = -5433541437641307370L;

    /** The account ID. */
	private String _accountID;

    /**
     * Creates a new Google stat settings.
     *
     * @param accountId   The account ID
     * @param pagePattern The page pattern
     */
	public GoogleStatSettings(String accountId, String pagePattern) {
		super(pagePattern);
		_accountID = accountId;
	}

	@Override
	public boolean equals(Object o) {

		if (o instanceof GoogleStatSettings) {

			GoogleStatSettings settings = (GoogleStatSettings) o;
			// Equality rests on the account ID alone; the page pattern is not compared.
			return settings.getAccountID().equals(_accountID);
		}

		return false;
	}

	public String getAccountID() {
		return _accountID;
	}

	@Override
	public int getType() {
		// Type code 4, used as the key for this stats type.
		return 4;
	}

}
