/*
 * One page of bill records plus a count, over the shared error fields.
 */
package dto;

import java.util.List;

public class BillResponse extends BaseResponse {
    public int count;
    public List<BillRecord> history;
}
