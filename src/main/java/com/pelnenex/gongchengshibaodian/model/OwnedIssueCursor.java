/*
 * Writes OwnedIssue objects into ObjectBox through one native collect call, and is created by its
 * nested Factory. Property ids come from OwnedIssue_. Null strings are sent with property id 0, so
 * they are left out. The boolean hidden travels in an int slot as 1 or 0. The returned id is set
 * back on the object, so later saves of that object update the same row.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class OwnedIssueCursor extends Cursor<OwnedIssue> {
    private static final OwnedIssue_.OwnedIssueIdGetter ID_GETTER = OwnedIssue_.__ID_GETTER;
    private static final int __ID_issueId = OwnedIssue_.issueId.id;
    private static final int __ID_userId = OwnedIssue_.userId.id;
    private static final int __ID_hidden = OwnedIssue_.hidden.id;

    @Internal
    static final class Factory implements CursorFactory<OwnedIssue> {
        @Override
        public Cursor<OwnedIssue> createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new OwnedIssueCursor(transaction, cursorHandle, boxStore);
        }
    }

    public OwnedIssueCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
        super(transaction, cursorHandle, OwnedIssue_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(OwnedIssue ownedIssue) {
        return ID_GETTER.getId(ownedIssue);
    }

    @Override
    public long put(OwnedIssue ownedIssue) {
        String issueId = ownedIssue.getIssueId();
        int issueIdPropertyId = issueId != null ? __ID_issueId : 0;
        String userId = ownedIssue.getUserId();
        int userIdPropertyId = userId != null ? __ID_userId : 0;
        // hidden is passed with its property id unconditionally, so false is written as 0, not
        // skipped. issueId and userId are dropped only when they are null.
        long id = Cursor.collect313311(this.cursor, ownedIssue.getId(), 3, issueIdPropertyId, issueId, userIdPropertyId, userId, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, __ID_hidden, ownedIssue.isHidden() ? 1 : 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        ownedIssue.setId(id);
        return id;
    }
}
