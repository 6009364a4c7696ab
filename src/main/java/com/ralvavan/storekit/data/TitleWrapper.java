/*
 * Adapts a Title to StoreElementListInterface so a title can be listed among store elements as
 * type TITLE. The id, label and reference come from the wrapped title, and the height comes from
 * the constructor. Every other getter returns a fixed null, 0 or false, except hasSeeAllButton,
 * which returns true.
 */
package com.ralvavan.storekit.data;

import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;

import java.util.List;

public class TitleWrapper implements StoreElementListInterface {

    private final Title _title;
    private final int _height;

    /**
     * The title must be non-null, because getId, getLabel and getReference dereference it.
     */
    public TitleWrapper(Title title, int height) {
        this._title = title;
        this._height = height;
    }

    @Override
    public String getBackgroundColor() {
        return null;
    }

    @Override
    public StoreElement.Content getContent() {
        return null;
    }

    @Override
    public Object getExtraFields() {
        return null;
    }

    @Override
    public int getHeight() {
        return _height;
    }

    @Override
    public String getId() {
        return _title.getId();
    }

    @Override
    public List<String> getImageIdList() {
        return null;
    }

    @Override
    public String getLabel() {
        return _title.getName();
    }

    @Override
    public int getLimit() {
        return 0;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public String getReference() {
        // The reference is the title's id, the same value getId returns.
        return _title.getId();
    }

    @Override
    public List<String> getReferences() {
        return null;
    }

    @Override
    public StoreElementRender getRender() {
        return null;
    }

    @Override
    @Nullable
    public StoreModel getStoreModel() {
        // Always null here, so callers that respect the Nullable annotation must handle the
        // missing model.
        return null;
    }

    @Override
    public StoreElementTarget getTarget() {
        return null;
    }

    @Override
    public StoreElementType getType() {
        return StoreElementType.TITLE;
    }

    @Override
    public boolean hasBackgroundColor() {
        return false;
    }

    @Override
    public boolean hasLimit() {
        return false;
    }

    /**
     * This is the only flag that reports true, so a wrapped title always offers a see-all button.
     */
    @Override
    public boolean hasSeeAllButton() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    /**
     * Incoming references are dropped, so getReferences stays null after this call.
     */
    @Override
    public void setReferences(List<String> references) {
        // Do nothing
    }
}
