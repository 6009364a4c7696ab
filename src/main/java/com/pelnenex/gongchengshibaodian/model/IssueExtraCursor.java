/*
 * Writes IssueExtra objects into ObjectBox through one native collect call, and is built by its
 * nested Factory from the cursor handle ObjectBox supplies. Property ids are read once from
 * IssueExtra_, so put can tag each value with its id. put returns the stored id and copies it back
 * onto the object, so later puts of that object update its row instead of adding a new one.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class IssueExtraCursor extends Cursor<IssueExtra> {
    private static final IssueExtra_.IssueExtraIdGetter ID_GETTER = IssueExtra_.__ID_GETTER;
    private static final int __ID_issueId = IssueExtra_.issueId.id;
    private static final int __ID_lastPageRead = IssueExtra_.lastPageRead.id;

    @Internal
    static final class Factory implements CursorFactory<IssueExtra> {
        @Override
        public Cursor<IssueExtra> createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new IssueExtraCursor(transaction, cursorHandle, boxStore);
        }
    }

    public IssueExtraCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
        super(transaction, cursorHandle, IssueExtra_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(IssueExtra issueExtra) {
        return ID_GETTER.getId(issueExtra);
    }

    @Override
    public long put(IssueExtra issueExtra) {
        String issueId = issueExtra.getIssueId();
        // A null issueId is sent with property id 0, which leaves that slot unused, so no string
        // is written for it.
        int issueIdPropertyId = issueId != null ? __ID_issueId : 0;
        int lastPageReadPropertyId = __ID_lastPageRead;
        int lastPageRead = issueExtra.getLastPageRead();
        // An id of 0 makes the store assign a new id, while a nonzero id overwrites that row.
        // lastPageRead is always sent, so page 0 is stored like any other value.
        long id = Cursor.collect313311(this.cursor, issueExtra.getId(), 3, issueIdPropertyId, issueId, 0, null, 0, null, 0, null, lastPageReadPropertyId, lastPageRead, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        issueExtra.setId(id);
        return id;
    }
}
