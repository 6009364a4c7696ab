/*
 * Records which issues a signed-in user owns in ObjectBox, one row per issue id and user id, with
 * a hidden flag for issues removed from the local list. Incoming ids are passed through
 * path2IssueId before they are stored or looked up, except in withId, which matches its argument
 * exactly as given. The signed-in user id is read from the app preferences on each call, and
 * findOrCreate and withId return null when it is empty. hideOwnedIssue goes through findOrCreate,
 * so hiding an issue that has no row yet first inserts one.
 */
package com.pelnenex.gongchengshibaodian.model;

import android.text.TextUtils;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.EBApp_;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.query.QueryBuilder;

import java.util.List;

@Entity
public class OwnedIssue {
    /**
     * 0 until the first put, which assigns the store id.
     */
    @Id
    private long id;
    private String issueId;
    @Index
    private String userId;
    /** Set when the user removed this issue from the local list; it stays owned. */
    private boolean hidden;

    /**
     * Returns null when no user is signed in. Otherwise it finds the row that matches both the
     * normalized issue id and the user id, and on a miss it inserts a new row that is not hidden.
     */
    public static OwnedIssue findOrCreate(String issueId) {
        String normalizedId = path2IssueId(issueId);
        EBApp app = EBApp_.getInstance();
        String userId = app.getPrefs().getUserId().get();
        Box<OwnedIssue> box = app.getBoxStore().boxFor(OwnedIssue.class);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        OwnedIssue ownedIssue = box.query().equal(OwnedIssue_.issueId, normalizedId, QueryBuilder.StringOrder.CASE_SENSITIVE).equal(OwnedIssue_.userId, userId, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
        if (ownedIssue == null) {
            ownedIssue = new OwnedIssue();
            ownedIssue.issueId = normalizedId;
            ownedIssue.userId = userId;
            box.put(ownedIssue);
        }
        return ownedIssue;
    }

    public static List<OwnedIssue> getAll() {
        return EBApp_.getInstance().getBoxStore().boxFor(OwnedIssue.class).getAll();
    }

    /**
     * Normalizes first, because withId compares the id exactly.
     */
    public static boolean isIssueOwned(String issueId) {
        return withId(path2IssueId(issueId)) != null;
    }

    // Paths starting with "c" or "i" carry the issue id after their last "i".
    private static String path2IssueId(String path) {
        String bookId = path;
        if (bookId.startsWith("c") || bookId.startsWith("i")) {
            // For example "c12i345" keeps "345", and "i77" keeps "77", because the leading "i" is
            // the last one. "c12" has no "i", so index is -1 and the path is returned unchanged. A
            // null path throws NullPointerException at startsWith.
            int index = bookId.lastIndexOf("i");
            if (index >= 0) {
                bookId = bookId.substring(index + 1);
            }
        }
        return bookId;
    }

    /**
     * Inserts a row for each listed id that is not stored yet. The existence check matches on
     * issue id only, not on user id, so an id already recorded for any user is skipped. New rows
     * take the current user id even when it is empty, and a duplicate in the list finds the row
     * put for its first occurrence.
     */
    public static void updateOwnedIssues(List<String> list) {
        EBApp app = EBApp_.getInstance();
        String userId = app.getPrefs().getUserId().get();
        Box<OwnedIssue> box = app.getBoxStore().boxFor(OwnedIssue.class);
        for (String issueId : list) {
            String normalizedId = path2IssueId(issueId);
            if (box.query().equal(OwnedIssue_.issueId, normalizedId, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst() == null) {
                OwnedIssue ownedIssue = new OwnedIssue();
                ownedIssue.issueId = normalizedId;
                ownedIssue.userId = userId;
                box.put(ownedIssue);
            }
        }
    }

    /**
     * Exact, case-sensitive match on both fields. The id is not normalized here, so a path form
     * such as "c1i9" finds nothing unless that exact string was stored.
     */
    public static OwnedIssue withId(String issueId) {
        EBApp app = EBApp_.getInstance();
        String userId = app.getPrefs().getUserId().get();
        Box<OwnedIssue> box = app.getBoxStore().boxFor(OwnedIssue.class);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        OwnedIssue ownedIssue = box.query().equal(OwnedIssue_.issueId, issueId, QueryBuilder.StringOrder.CASE_SENSITIVE).equal(OwnedIssue_.userId, userId, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
        return ownedIssue;
    }

    public long getId() {
        return this.id;
    }

    public String getIssueId() {
        return this.issueId;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Hides the issue from this user's local list; nothing happens when no user is signed in.
     */
    public static void hideOwnedIssue(String issueId) {
        OwnedIssue ownedIssue = findOrCreate(issueId);
        if (ownedIssue != null) {
            ownedIssue.hidden = true;
            ownedIssue.save();
        }
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * A put with a nonzero id updates that row, while id 0 inserts a new one and sets the id.
     */
    public void save() {
        EBApp_.getInstance().getBoxStore().boxFor(OwnedIssue.class).put(this);
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * This setter normalizes, so "c1i9" is stored as "9".
     */
    public void setIssueId(String issueId) {
        this.issueId = path2IssueId(issueId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
