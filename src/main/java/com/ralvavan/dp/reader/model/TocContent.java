/*
 * Models one node of a table-of-contents tree: display fields, a reader location, a preview path
 * and child nodes added in order through addChildToc. Lookups walk the tree depth first, checking
 * a node before its children, either stopping at the first node with a given id or collecting
 * every match. getLocation descends through first children to a leaf, while getDefaultLocation
 * returns the node's own location. The constructor's path is the base that preview names are
 * joined to.
 */
package com.ralvavan.dp.reader.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Toc Content
 */
public class TocContent
{
    // title of toc
    private String _title;
    // subTitle of toc
    private String _subTitle;
    // author of toc
    private String _author;
    // child
    private List<TocContent> _children;
    // location of toc
    private ReaderLocation _location;
    // preview file
    private String _preview;
    // file path
    private String _filePath;
    // Toc identifier
    private String _tocId;
    /**
     * Separate list set through setLocations and returned as is; nothing else here reads it.
     */
    private List<ReaderLocation> _locations;

    public TocContent(String tocFilePath)
    {
        _children = new ArrayList<TocContent>();
        _filePath = tocFilePath;
    }

    public void addChildToc(TocContent tocContent)
    {
        _children.add(tocContent);
    }

    public String getAuthor()
    {
        return _author;
    }

    /**
     * Give the child content
     * 
     * @param title the title of the TOC you need
     * @return this TOC if its title matches, null otherwise
     */
    public TocContent getChild(String title)
    {
        if (getTitle().equals(title))
        {
            return this;
        }

        _children.size();
        return null;
    }

    /**
     * Give the TOC with its ID
     * 
     * @param tocId the TOC Id
     * @return the found TOC, null if not found
     */
    public TocContent getChildFromId(@NonNull String tocId)
    {
        if (getTocId() != null && getTocId().equals(tocId))
        {
            return this;
        }

        TocContent tocContent = null;

        if (getChildren() != null && !getChildren().isEmpty())
        {
            // Children are searched in list order, each subtree fully before the next, so with
            // duplicate ids the first node in pre-order wins; getChildrenFromId returns all of
            // them.
            for (TocContent child : getChildren())
            {
                tocContent = child.getChildFromId(tocId);
                if (tocContent != null)
                {
                    return tocContent;
                }
            }
        }
        return tocContent;
    }

    public List<TocContent> getChildren()
    {
        return _children;
    }

    /**
     * Collect every TOC with the given ID into the list
     *
     * @param tocId the TOC Id
     * @param tocContentList the list receiving the found TOCs
     */
    public void getChildrenFromId(@NonNull String tocId, @NonNull List<TocContent> tocContentList)
    {
        if (getTocId() != null && getTocId().equals(tocId))
        {
            // Adding this node before recursing keeps the list in pre-order; the list is only
            // appended to, so entries from earlier calls remain.
            tocContentList.add(this);
        }

        if (getChildren() != null && !getChildren().isEmpty())
        {
            for (TocContent child : getChildren())
            {
                child.getChildrenFromId(tocId, tocContentList);
            }
        }
    }

    public ReaderLocation getDefaultLocation()
    {
        return _location;
    }

    public ReaderLocation getLocation()
    {
        // A leaf returns its own location; otherwise the first child's location is used
        // recursively, so for a root whose first child A has a child A1, A1's location is returned
        // even if the root has its own.
        if (_children != null && _children.size() == 0)
        {
            return _location;
        }
        return _children.get(0).getLocation();
    }

    public List<ReaderLocation> getLocations()
    {
        return _locations;
    }

    public String getPreview()
    {
        return _preview;
    }

    public String getSubTitle()
    {
        return _subTitle;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getTocId()
    {
        return _tocId;
    }

    public boolean isNull()
    {
        // A node counts as empty only when all four text fields are empty, its location type is -1
        // and it has no children; _location must be set before this is called.
        return TextUtils.isEmpty(_title) && TextUtils.isEmpty(_subTitle) && TextUtils.isEmpty(_author) && TextUtils.isEmpty(_preview)
                && (_location.getLocationType() == -1) && (_children.size() == 0);
    }

    public void setAuthor(String _autor)
    {
        this._author = _autor;
    }

    public void setLocations(List<ReaderLocation> allLocations)
    {
        this._locations = allLocations;
    }

    public void setPreview(String preview)
    {
        if (!TextUtils.isEmpty(preview))
        {
            // The preview name is joined to the TOC file path with the platform separator; an
            // empty name leaves the previous preview unchanged.
            _preview = _filePath + File.separator + preview;
        }
    }

    public void setReaderLocation(ReaderLocation location)
    {
        _location = location;
    }

    public void setReaderLocation(String location, String locationType)
    {
        // The factory first creates the location object from the type string, then the object is
        // given its value.
        _location = ReaderLocation.createReaderLocationFromInteger(locationType);
        _location.setLocation(location);
    }

    public void setSubTitle(String subTitle)
    {
        this._subTitle = subTitle;
    }

    public void setTitle(String title)
    {
        this._title = title;
    }

    public void setTocId(String tocId)
    {
        this._tocId = tocId;
    }

    @Override
    public String toString()
    {
        StringBuilder childToc = new StringBuilder();
        for (TocContent toc : _children)
        {
            // Each child's text, itself recursive, goes on a new line, so the whole subtree is
            // printed.
            childToc.append("\n" + toc.toString());
        }
        return "TocContent [title=" + _title + ", _childs=\n" + childToc + "]";
    }

}
