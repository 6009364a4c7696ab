/*
 * Copies the bookmarks and notes from the old bookmark database into the annotation repositories
 * and then deletes the old database file. For each old issue, every bookmark becomes a BOOKMARK
 * annotation and every note becomes a NOTE annotation. Both kinds get a path built from the
 * article and page ids. A ReferenceCaches entry is then saved for the issue with the app's package
 * name. The old file is deleted only after every issue has been processed; when the file is
 * missing or its issues cannot be read, nothing is written and the file is left in place.
 */
package com.ralvavan.dp.reader.annotations.oldbookmarks;

import android.content.Context;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.oldbookmarks.database.DatabaseHelper;
import com.ralvavan.dp.reader.annotations.oldbookmarks.model.Bookmark;
import com.ralvavan.dp.reader.annotations.oldbookmarks.model.BookmarkIssue;
import com.ralvavan.dp.reader.annotations.oldbookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.ReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;

import java.util.List;

public class OldBookmarkMigration {

    public static void migrate(Context context) {
        List<BookmarkIssue> todoBookmarkIssues;
        // Without the old database file, the method returns at once.
        if (DatabaseHelper.exists(context)) {
            //retrieve all issues
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            todoBookmarkIssues = helper.getBookmarkIssueDao().fetchAll();
            if (todoBookmarkIssues == null) {
                // The old issues could not be read: the old file is kept for a later run.
                return;
            }
            AnnotationDataBridge bridge = AnnotationDataBridge.getInstance(context);
            IAnnotationsEntities todoAnnoEntities = new AnnotationsEntities(bridge);

            // One timestamp is shared by every migrated entry, so all of them carry the same
            // creation and modification dates.
            long timeNow = System.currentTimeMillis();

            for(BookmarkIssue issue : todoBookmarkIssues) {
                for (Bookmark bm : issue.getBookmarks()) {
                    Annotation annotation = new Annotation();
                    annotation.setType(AnnotationTypeEnum.BOOKMARK);
                    // Article id, page id and a trailing 0 joined by slashes, so article 12, page
                    // 3 gives "12/3/0".
                    annotation.setPath(String.format("%d/%d/%d", bm.getArticleId(), bm.getPageId(), 0));
                    annotation.setTitle(bm.getTitle());
                    annotation.setIssueId(issue.getId());
                    annotation.setModificationDate(timeNow);
                    annotation.setCreationDate(timeNow);
                    // Migrated entries get an empty user id.
                    annotation.setUserId("");

                    todoAnnoEntities.getAnnotationRepository().save(annotation);
                }

                // The counter restarts for each issue, so note titles run "<note label> 1", "<note
                // label> 2" and so on within each issue.
                int count = 0;
                for (BookmarkNote note : issue.getBookmarkNotes()) {
                    ++count;
                    Annotation annotation = new Annotation();
                    annotation.setType(AnnotationTypeEnum.NOTE);
                    annotation.setPath(String.format("%d/%d/%d", note.getArticleId(), note.getPageId(), 0));
                    annotation.setTitle(context.getResources().getString(R.string.afdpreaderengine_annotation_note) + " " + count);
                    annotation.setNote(note.getText());
                    annotation.setIssueId(issue.getId());
                    annotation.setModificationDate(timeNow);
                    annotation.setCreationDate(timeNow);
                    annotation.setUserId("");

                    todoAnnoEntities.getAnnotationRepository().save(annotation);
                }

                // One reference cache per issue, saved even when the issue had no bookmarks or
                // notes.
                ReferenceCaches refCaches = new ReferenceCaches();
                refCaches.setModificationDate(timeNow);
                refCaches.setAppId(context.getApplicationContext().getPackageName());
                refCaches.setRefId(issue.getId());

                todoAnnoEntities.getReferenceCachesRepository().save(refCaches);
            }
        }
        else {
            return;
        }

        // Reached only after every issue has been migrated; both early returns skip it.
        DatabaseHelper.delete(context);
    }
}
