/*
 * Cell data that carries an IssueKiosk. It adds no equals, so the inherited comparison ignores the
 * kiosk.
 */
package com.ralvavan.storekit.data.cellviewDTO;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

public class IssueCellViewDTO extends StoreKitCellViewDTO {

    protected IssueKiosk _issueKiosk;

    public IssueCellViewDTO(String issueKioskId) {
        super(issueKioskId);
    }

    /**
     * The kiosk must be non-null, because its id is read for the super call.
     */
    public IssueCellViewDTO(IssueKiosk issueKiosk) {
        super(issueKiosk.getId());

        this._issueKiosk = issueKiosk;
        this._id = _issueKiosk.getId();
    }

    public IssueKiosk getIssueKiosk() {
        return _issueKiosk;
    }

    public void setIssueKiosk(final IssueKiosk issueKiosk) {
        this._issueKiosk = issueKiosk;
    }
}
