/*
 * Pairs a language key with a completion percent, as the value type of the languages map in
 * LocalesModelTitle, with no logic beyond getters and setters.
 */
package com.ralvavan.dp.reader.model.json.locales;

/**
 * The content of the {@link LocalesModelTitle#getLanguages()} map
 */
public class LocalesLanguageTitle implements java.io.Serializable
{

    private String language;
    private double percent;

    public String getLanguage()
    {
        return language;
    }

    public double getPercent()
    {
        return percent;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public void setPercent(double percent)
    {
        this.percent = percent;
    }

}
