-- Search index of one document (ZaveIndexDB, through SearchDatabaseOpenHelper). A Page row and
-- its PageContent row share a rowid.
CREATE TABLE Page (ID INTEGER PRIMARY KEY, ArticleId INTEGER, LayoutCode TEXT, SpreadId INTEGER, PageId INTEGER, PdfPath TEXT, PreviewPath TEXT, PageName TEXT, IndexInPdf INTEGER, IssueId TEXT);
CREATE VIRTUAL TABLE PageContent USING fts4(Content);
CREATE TRIGGER Page_DELETE AFTER DELETE ON Page
BEGIN
    DELETE FROM PageContent WHERE rowid = old.rowid;
END;
