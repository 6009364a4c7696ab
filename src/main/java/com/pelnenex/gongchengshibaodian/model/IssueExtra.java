/*
 * Keeps one reading position per issue in the ObjectBox store, found by its indexed issueId
 * string. fromIssueId looks the record up with a case-sensitive match, or inserts a new one at
 * page 0 on a miss. Both static accessors go through fromIssueId, so neither ever handles a null
 * record. The setter then writes the changed record back with its own put.
 */
package com.pelnenex.gongchengshibaodian.model;

import com.pelnenex.gongchengshibaodian.EBApp_;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.query.QueryBuilder;

@Entity
public class IssueExtra {
    @Id
    private long id;
    /**
     * Indexed because each lookup in this class filters on issueId.
     */
    @Index
    private String issueId;
    private int lastPageRead;

    /**
     * Finds or inserts, so even a plain read leaves a row behind for an unknown issue. The put on
     * a miss also gives the returned object its store id, because IssueExtraCursor.put copies the
     * new id back.
     */
    public static IssueExtra fromIssueId(String issueId) {
        Box<IssueExtra> box = EBApp_.getInstance().getBoxStore().boxFor(IssueExtra.class);
        IssueExtra issueExtra = box.query().equal(IssueExtra_.issueId, issueId, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
        if (issueExtra == null) {
            issueExtra = new IssueExtra();
            issueExtra.issueId = issueId;
            issueExtra.lastPageRead = 0;
            box.put(issueExtra);
        }
        return issueExtra;
    }

    /**
     * For an issue never seen before this returns 0, the page fromIssueId stores when it creates
     * the record.
     */
    public static int getLastReadPageIndex(String issueId) {
        IssueExtra issueExtra = fromIssueId(issueId);
        int lastReadPageIndex = issueExtra.lastPageRead;
        return lastReadPageIndex;
    }

    /**
     * For a new issue the store is written twice: fromIssueId puts page 0, then this put stores
     * pageIndex. The second put updates the same row, because the first one already set the
     * object's id.
     */
    public static void setLastReadPageIndex(String issueId, int pageIndex) {
        IssueExtra extra = fromIssueId(issueId);
        extra.lastPageRead = pageIndex;
        Box<IssueExtra> box = EBApp_.getInstance().getBoxStore().boxFor(IssueExtra.class);
        box.put(extra);
    }

    public long getId() {
        return this.id;
    }

    public String getIssueId() {
        return this.issueId;
    }

    public int getLastPageRead() {
        return this.lastPageRead;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setLastPageRead(int lastPageRead) {
        this.lastPageRead = lastPageRead;
    }
}
