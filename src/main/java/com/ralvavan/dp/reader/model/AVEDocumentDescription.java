/*
 * Holds a document's descriptive metadata as plain fields with getters and setters: title, author,
 * identifiers, languages, keywords, cover path and two page counters. toString renders all of
 * these fields in one line.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

public class AVEDocumentDescription
{
    // ==========================================================================================
    // Members
    // ==========================================================================================

    private String _title;
    private String _author;
    private String _bookID;
    private String _publisher;
    private String _creator;
    private String _freeText;
    /**
     * Both lists start empty, so getLanguages and getKeyWords return a non-null list until a
     * setter passes null.
     */
    private List<String> _languages = new ArrayList<String>();
    private List<String> _keyWords = new ArrayList<String>();
    private String _coverPath;
    /**
     * Both counters default to 0; no code here relates them or checks their range, so negative
     * values are kept as given.
     */
    private int _sumPage;
    private int _pageCount;

    // ==========================================================================================
    // Getters
    // ==========================================================================================

    public String getAuthor()
    {
        return _author;
    }

    public String getBookID()
    {
        return _bookID;
    }

    public String getCoverPath()
    {
        return _coverPath;
    }

    public String getCreator()
    {
        return _creator;
    }

    public String getFreeText()
    {
        return _freeText;
    }

    public List<String> getKeyWords()
    {
        // Returns the stored list itself, so adding to it changes this description's keywords
        // directly; getLanguages behaves the same way.
        return _keyWords;
    }

    public List<String> getLanguages()
    {
        return _languages;
    }
    
    public int getPageCount()
    {
        return _pageCount;
    }

    public String getPublisher()
    {
        return _publisher;
    }
    
    public int getSumPage()
    {
        return _sumPage;
    }

    public String getTitle()
    {
        return _title;
    }

    // ==========================================================================================
    // Setters
    // ==========================================================================================

    public void setAuthor(String author)
    {
        _author = author;
    }

    public void setBookID(String bookID)
    {
        _bookID = bookID;
    }

    public void setCoverPath(String coverPath)
    {
        _coverPath = coverPath;
    }

    public void setCreator(String creator)
    {
        _creator = creator;
    }

    public void setFreeText(String freeText)
    {
        _freeText = freeText;
    }

    public void setKeyWords(List<String> keyWords)
    {
        // Stores the caller's list by reference, so later changes the caller makes to it show up
        // here.
        _keyWords = keyWords;
    }

    public void setLanguages(List<String> languages)
    {
        // Same by-reference replacement as setKeyWords; passing null makes getLanguages return
        // null.
        _languages = languages;
    }

    public void setPageCount(int pageCount)
    {
        _pageCount = pageCount;
    }

    public void setPublisher(String publisher)
    {
        _publisher = publisher;
    }

    public void setSumPage(int sumPage)
    {
        _sumPage = sumPage;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    @Override
    public String toString()
    {
        // Concatenation prints unset strings as null and lists through their own toString, e.g. an
        // ArrayList holding fr and en appears as languages=[fr, en].
        return "AVEDocumentDescription [title=" + _title + ", author=" + _author + ", bookID=" + _bookID
                + ", publisher=" + _publisher + ", creator=" + _creator + ", freeText=" + _freeText
                + ", languages=" + _languages + ", keyWords=" + _keyWords + ", coverPath=" + _coverPath
                + ", sumPage=" + _sumPage + ", pageCount=" + _pageCount + "]";
    }

}
