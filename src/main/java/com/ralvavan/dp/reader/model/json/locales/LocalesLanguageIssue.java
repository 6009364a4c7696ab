/*
 * Holds the state of one language of an issue in plain fields with getters and setters, and serves
 * as the value type of the languages map in LocalesModelIssue. Both this class and
 * StartFreeWindow, which it references, implement Serializable, so the whole object can be written
 * with Java serialization.
 */
package com.ralvavan.dp.reader.model.json.locales;

import java.io.Serializable;

/**
 * The content of the {@link LocalesModelIssue#getLanguages()} map
 */
public class LocalesLanguageIssue implements Serializable
{

    private String language;
    private boolean lock;
    /**
     * When true, toString reports this entry as the original language instead of showing its
     * completion percent.
     */
    private boolean origin_language;
    private double percent_complete;
    /**
     * Stays null unless set, and toString never reads it.
     */
    private StartFreeWindow start_free_window;
    private int version;

    public String getLanguage()
    {
        return language;
    }

    public double getPercentComplete()
    {
        return percent_complete;
    }

    public StartFreeWindow getStartFreeWindow()
    {
        return start_free_window;
    }

    public int getVersion()
    {
        return version;
    }

    public boolean isLock()
    {
        return lock;
    }

    public boolean isOriginLanguage()
    {
        return origin_language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public void setLock(boolean lock)
    {
        this.lock = lock;
    }

    public void setOriginLanguage(boolean origin_language)
    {
        this.origin_language = origin_language;
    }

    public void setPercentComplete(double percent_complete)
    {
        this.percent_complete = percent_complete;
    }

    public void setStartFreeWindow(StartFreeWindow start_free_window)
    {
        this.start_free_window = start_free_window;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        // Object's identity hash code is used because hashCode is not overridden, so the text
        // tells instances apart in logs but changes between runs.
        String s = "LocalesLanguage" + this.hashCode();
        // Original-language entries print only that marker and others print the percent; for
        // example, 42.5 gives ':: Percent_complete(42.5)'.
        return s += (this.origin_language) ? ":: Original language." : ":: Percent_complete(" + this.percent_complete + ")";
    }
}
