package com.ralvavan.dp.reader.model;

/**
 * Toc Information
 */
public class TocInformation
{
    /**
     * Reader Id
     */
    private String _readerId;
    /**
     * TOC Content
     */
    private TocContent _tocContent;

    /**
     * Constructor
     *
     * @param readerId
     * @param tocContent
     */
    public TocInformation(String readerId, TocContent tocContent)
    {
        // Both references are stored as given, with no null check or copy; the setters can replace
        // either one later.
        _readerId = readerId;
        _tocContent = tocContent;
    }

    /**
     * @return the reader id
     */
    public String getReaderId()
    {
        return _readerId;
    }

    /**
     * @return the TOC content
     */
    public TocContent getTocContent()
    {
        return _tocContent;
    }

    /**
     * setter
     *
     * @param readerId
     */
    public void setReaderId(String readerId)
    {
        this._readerId = readerId;
    }

    /**
     * setter
     *
     * @param tocContent
     */
    public void setTocContent(TocContent tocContent)
    {
        this._tocContent = tocContent;
    }


}
