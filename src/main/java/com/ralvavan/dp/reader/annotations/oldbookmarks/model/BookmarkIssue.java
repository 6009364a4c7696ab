/*
 * Maps one issue's bookmark records to an ORMLite table keyed by a string issue id. The issue's
 * bookmarks and bookmark notes are held as two eager foreign collections, which ORMLite fills when
 * the row is read from the database. An instance built with a constructor has no way here to get
 * those collections, so they stay null, and the has-methods treat that as empty.
 */
package com.ralvavan.dp.reader.annotations.oldbookmarks.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "BookmarkIssue")
public class BookmarkIssue {

    public static final String ID_FIELD_NAME = "IssueId";
    public static final String BOOKMARKS_FIELD_NAME = "bookmarks";
    public static final String BOOKMARKNOTES_FIELD_NAME = "bookmarkNotes";

    /**
     * The caller supplies the primary key; it is not generated, so two issues with the same id map
     * to the same row.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private String _issueId;

    @ForeignCollectionField(columnName = BOOKMARKS_FIELD_NAME, eager = true)
    private ForeignCollection<Bookmark> _bookmarks;

    @ForeignCollectionField(columnName = BOOKMARKNOTES_FIELD_NAME, eager = true)
    private ForeignCollection<BookmarkNote> _bookmarkNotes;

    public void add(Bookmark bookmark){

    };

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows.
     */
    public BookmarkIssue(){
    }

    public BookmarkIssue(String issueId){
        _issueId = issueId;

    }

    public ForeignCollection<BookmarkNote> getBookmarkNotes() {
        return _bookmarkNotes;
    }

    public ForeignCollection<Bookmark> getBookmarks() {
        return _bookmarks;
    }

    public String getId() {
        return _issueId;
    }

    /**
     * A null collection counts as empty here, as does one that loaded with no rows.
     */
    public boolean hasBookmarkNotes(){
        Collection collection = _bookmarkNotes;
        return collection != null && collection.size() > 0;
    }

    public boolean hasBookmarks(){
        Collection collection = _bookmarks;
        return collection != null && collection.size() > 0;
    }
}
