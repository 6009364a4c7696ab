package com.ralvavan.dp.reader.model.stats;

/**
 * A Flurry stat settings.
 */
public class FlurryStatSettings extends StatSettings {

    /** Serial UID. */
    private static final long serialVersionUID = -338596814672483392L;

    /** The api key. */
    private String _apiKey;

    /**
     * Creates a new Flurry stat settings.
     *
     * @param apiKey      The api key
     * @param pagePattern The page pattern
     */
    public FlurryStatSettings(String apiKey, String pagePattern) {
        super(pagePattern);
        _apiKey = apiKey;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof FlurryStatSettings) {

            FlurryStatSettings settings = (FlurryStatSettings) o;
            // Equality rests on the api key alone; the page pattern is not compared.
            return settings._apiKey.equals(_apiKey);
        }

        return false;
    }

    public String getApiKey() {
        return _apiKey;
    }

    @Override
    public int getType() {
        // Type code 5, used as the key for this stats type.
        return 5;
    }

}
