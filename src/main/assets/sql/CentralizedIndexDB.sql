-- Search index of all downloaded issues (CentralizedIndexDB, through KioskSearchDatabaseOpenHelper).
-- A Text row and its TextContent row share a rowid; a Text row belongs to the page
-- (Page.IssueId, Page.Path) = (Text.RootIssueId, Text.RootPath).
CREATE TABLE Indexed (IssueId TEXT, IndexComplete INTEGER DEFAULT 0);
CREATE TABLE Page (IssueId TEXT, Path TEXT, PageName TEXT, PreviewPath TEXT);
CREATE INDEX Page_Issue ON Page (IssueId, Path);
CREATE TABLE Text (IssueId TEXT, Path TEXT, PdfPath TEXT, IndexInPdf INTEGER, RootPath TEXT, RootIssueId TEXT);
CREATE INDEX Text_Issue ON Text (IssueId);
CREATE VIRTUAL TABLE TextContent USING fts4(Content);
-- Removing an issue from Indexed removes its pages and texts, and a text its content.
CREATE TRIGGER Indexed_DELETE AFTER DELETE ON Indexed
BEGIN
    DELETE FROM Page WHERE IssueId = old.IssueId;
    DELETE FROM Text WHERE IssueId = old.IssueId;
END;
CREATE TRIGGER Text_DELETE AFTER DELETE ON Text
BEGIN
    DELETE FROM TextContent WHERE rowid = old.rowid;
END;
