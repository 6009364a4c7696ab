/*
 * Plain mutable holder for one document's identifier, file name and URL, with no validation.
 */
package com.ralvavan.dp.kioskwidgets.model;

public class DocumentFileItem
{
    private String _id;
    private String _url;
    private String _fileName;

    /**
     * Arguments come as id, file name, URL, so swapping the last two strings compiles but stores
     * them in the wrong fields.
     */
    public DocumentFileItem(String id, String fileName, String url)
    {
        _id = id;
        _fileName = fileName;
        _url = url;
    }


    public String getFileName()
    {
        return _fileName;
    }

    public String getIdentifier()
    {
        return _id;
    }

    public String getURL()
    {
        return _url;
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }

    public void setIdentifier(String id)
    {
        _id = id;
    }

    public void setURL(String url)
    {
        _url = url;
    }
}
