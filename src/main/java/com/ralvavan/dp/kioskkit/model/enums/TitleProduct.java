/*
 * ORMLite entity that links a title to a product; its key joins both ids, so one row exists per
 * title and product pair.
 */
package com.ralvavan.dp.kioskkit.model.enums;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;

/**
 * Link between a title and one of its products.
 */
@DatabaseTable(tableName = "TitleProduct")
public class TitleProduct
{
    @DatabaseField(columnName = "id", id = true)
    private String id;

    /**
     * foreignAutoRefresh makes ORMLite load the full title and product when a row is read, so the
     * getters return complete objects rather than id-only ones.
     */
    @DatabaseField(columnName = "titleId", foreign = true, foreignAutoRefresh = true)
    private Title title;

    @DatabaseField(columnName = "productId", foreign = true, foreignAutoRefresh = true)
    private Product product;

    TitleProduct()
    {
        // For ORMLite.
    }

    public TitleProduct(Title title, Product product)
    {
        // The key is titleId/productId, e.g. title "t4" and product "p2" give "t4/p2".
        this.id = title.getId() + "/" + product.getId();
        this.title = title;
        this.product = product;
    }

    public Title getTitle()
    {
        return title;
    }

    public Product getProduct()
    {
        return product;
    }
}
