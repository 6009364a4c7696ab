/*
 * Bundles the category to fetch, the operation that selects what is fetched, and the listener that
 * receives the results, ready to hand to the request queue.
 */
package app.kiosk.catalog;

import com.pelnenex.gongchengshibaodian.cc.queue.CCRequestOp;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;

public class CatalogRequest {
    private EBCategory category;
    private CatalogListener listener;
    private CCRequestOp op;

    /**
     * Builds a request in one call; once it is queued, the op and the category must be non-null
     * because the worker reads both.
     */
    public static CatalogRequest create(EBCategory category, CCRequestOp op, CatalogListener listener){
        CatalogRequest request = new CatalogRequest();
        request.setCategory(category);
        request.setOp(op);
        request.setListener(listener);

        return request;
    }

    public EBCategory getCategory() {
        return category;
    }

    public CatalogListener getListener() {
        return listener;
    }

    public CCRequestOp getOp() {
        return op;
    }

    public void setCategory(EBCategory category) {
        this.category = category;
    }

    public void setListener(CatalogListener listener) {
        this.listener = listener;
    }

    public void setOp(CCRequestOp op) {
        this.op = op;
    }
}
