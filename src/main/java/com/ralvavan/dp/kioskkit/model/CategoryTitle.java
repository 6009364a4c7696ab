/*
 * ORMLite entity that links a category to a title with an ordering position; the id joins both
 * ids, so each category and title pair maps to a single row.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a category and one of its titles, with the title's position in the category.
 */
@DatabaseTable(tableName = "CategoryTitle")
public class CategoryTitle
{
    @DatabaseField(columnName = "id", id = true)
    private String id;

    /**
     * Without foreignAutoRefresh, ORMLite fills in only the id of the category it reads back, so
     * getCategory may return an object holding just its id.
     */
    @DatabaseField(columnName = "categoryId", foreign = true)
    private Category category;

    @DatabaseField(columnName = "titleId", foreign = true)
    private Title title;

    @DatabaseField(columnName = "titleOrder")
    private int titleOrder;

    CategoryTitle()
    {
        // For ORMLite.
    }

    public CategoryTitle(Title title, Category category, int titleOrder)
    {
        // The key is categoryId/titleId, e.g. category "c1" and title "t4" give "c1/t4"; saving
        // the same pair again hits the same primary key.
        this.id = category.getId() + "/" + title.getId();
        this.category = category;
        this.title = title;
        this.titleOrder = titleOrder;
    }

    public Category getCategory()
    {
        return category;
    }
}
