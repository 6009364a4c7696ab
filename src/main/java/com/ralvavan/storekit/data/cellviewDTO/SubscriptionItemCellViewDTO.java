/*
 * Row data for a subscription product, outside the cell hierarchy: a Product plus display flags
 * for a darker colour, last in family, enabled and subscribed, and a string naming the source
 * view. By default the row is enabled and the other flags are false. Equality compares all six
 * fields, and hashCode combines them in the same order.
 */
package com.ralvavan.storekit.data.cellviewDTO;

import com.ralvavan.dp.kioskkit.model.Product;

public class SubscriptionItemCellViewDTO {

    private Product _product;
    private boolean _isColorDarker;
    private boolean _isLastInFamily = false;
    private boolean _isEnabled = true;
    private boolean _isSubscribed = false;
    private String _fromView;

    public SubscriptionItemCellViewDTO(final Product product) {
        this._product = product;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SubscriptionItemCellViewDTO that = (SubscriptionItemCellViewDTO) o;

        if (this._isColorDarker != that._isColorDarker) return false;
        if (this._isLastInFamily != that._isLastInFamily) return false;
        if (this._isEnabled != that._isEnabled) return false;
        if (this._isSubscribed != that._isSubscribed) return false;
        if (this._fromView != null ? !this._fromView.equals(that._fromView) : that._fromView != null) return false;
        // Product equality is left to Product.equals; two null products are equal.
        return this._product != null ? this._product.equals(that._product) : that._product == null;
    }

    public String getFromView() {
        return _fromView;
    }

    public Product getProduct() {
        return _product;
    }

    @Override
    public int hashCode() {
        // Each boolean adds 1 or 0 after multiplying by 31. For example, a null product with
        // darker true and the other flags at their defaults gives 1, 31, 962, 29822 and finally
        // 924482 with a null fromView.
        int result = _product != null ? _product.hashCode() : 0;
        result = 31 * result + (_isColorDarker ? 1 : 0);
        result = 31 * result + (_isLastInFamily ? 1 : 0);
        result = 31 * result + (_isEnabled ? 1 : 0);
        result = 31 * result + (_isSubscribed ? 1 : 0);
        result = 31 * result + (_fromView != null ? _fromView.hashCode() : 0);
        return result;
    }

    public boolean isColorDarker() {
        return _isColorDarker;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public boolean isLastInFamily() {
        return _isLastInFamily;
    }

    public boolean isSubscribed() {
        return _isSubscribed;
    }

    public void setColorDarker(boolean colorDarker) {
        this._isColorDarker = colorDarker;
    }

    public void setEnabled(boolean enabled) {
        this._isEnabled = enabled;
    }

    public void setFromView(String fromView) {
        this._fromView = fromView;
    }

    public void setLastInFamily(boolean lastInFamily) {
        this._isLastInFamily = lastInFamily;
    }

    public void setProduct(Product product) {
        this._product = product;
    }

    public void setSubscribed(boolean subscribed) {
        this._isSubscribed = subscribed;
    }
}
